/*
 * Runs on the Timer's thread when the delay after OK ends. It only posts a StartPlayerRunnable to
 * the handler, so that the scores and the list are changed on that handler's thread rather than
 * here.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Handler;

import java.util.List;
import java.util.TimerTask;

class RandomPlayerStartTask extends TimerTask {
    final RandomPlayerUpdateRunnable updateRunnable;
    final List choices;
    final Handler mainHandler;

    RandomPlayerStartTask(RandomPlayerUpdateRunnable updateRunnable, List choices, Handler mainHandler) {
        this.updateRunnable = updateRunnable;
        this.choices = choices;
        this.mainHandler = mainHandler;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        mainHandler.post(new StartPlayerRunnable(this));
    }
}
