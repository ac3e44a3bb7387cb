/*
 * Bundles every view and object the random start-player dialog needs, so that one Timer task can
 * pass them on together. run is called on the Timer's thread and only posts a
 * RandomPlayerUpdateRunnable to the handler. That runnable reads these fields back to wire up the
 * dialog's buttons. The same timer is used again later to schedule the RandomPlayerStartTask.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Handler;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class RandomPlayerTimerTask extends TimerTask {
    final PlayEditFragment fragment;
    final Button tryAnotherButton;
    final Button okButton;
    /**
     * The runnables that read this list treat element 0 as the player currently picked.
     */
    final List choices;
    final AlertDialog alert;
    final FrameLayout avatarContainer;
    final ShapeableImageView imageView;
    final TextView textView;
    /**
     * Kept so that the OK listener can schedule the start-player task on it after the dialog
     * closes.
     */
    final Timer timer;
    final Handler mainHandler;

    RandomPlayerTimerTask(PlayEditFragment fragment, Button tryAnotherButton, Button okButton, List choices, AlertDialog alert, FrameLayout avatarContainer, ShapeableImageView imageView, TextView textView, Timer timer, Handler mainHandler) {
        this.fragment = fragment;
        this.tryAnotherButton = tryAnotherButton;
        this.okButton = okButton;
        this.choices = choices;
        this.alert = alert;
        this.avatarContainer = avatarContainer;
        this.imageView = imageView;
        this.textView = textView;
        this.timer = timer;
        this.mainHandler = mainHandler;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        this.mainHandler.post(new RandomPlayerUpdateRunnable(this));
    }
}
