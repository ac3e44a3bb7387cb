/*
 * Runs on the handler's thread after the timer delay and turns the dialog from showing a pick into
 * asking for a choice. It shows both buttons and attaches their click listeners. Try another
 * excludes the current pick, asks the fragment for a new list and hands it to
 * updateRandomPlayerInAlert. OK closes the dialog and schedules the step that sets the start
 * player.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.List;
import java.util.Timer;

import nl.pelnotia.boardgamestats.database.Play;

class RandomPlayerUpdateRunnable implements Runnable {
    final RandomPlayerTimerTask timerTask;

    RandomPlayerUpdateRunnable(RandomPlayerTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The buttons appear only once this has run on the main thread.
        this.timerTask.tryAnotherButton.setVisibility(View.VISIBLE);
        final Button tryAnotherButton = this.timerTask.tryAnotherButton;
        final Button okButton = this.timerTask.okButton;
        final List choices = this.timerTask.choices;
        final AlertDialog alert = this.timerTask.alert;
        final FrameLayout avatarContainer = this.timerTask.avatarContainer;
        final ShapeableImageView imageView = this.timerTask.imageView;
        final TextView textView = this.timerTask.textView;
        final Timer timer = this.timerTask.timer;
        final Handler mainHandler = this.timerTask.mainHandler;
        tryAnotherButton.setOnClickListener(view -> {
            // Both buttons stay hidden while updateRandomPlayerInAlert shows a new pick.
            tryAnotherButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            // choices.get(0) is the player shown now. Adding it to the fragment's exclusion set
            // keeps it out of the list that getRandomPlayerChoices builds next. An empty list
            // would throw IndexOutOfBoundsException here.
            this.timerTask.fragment.scoresExcludedFromRandomizing.add((Play.PlayerScore) choices.get(0));
            List newChoices = this.timerTask.fragment.getRandomPlayerChoices();
            this.timerTask.fragment.updateRandomPlayerInAlert(alert, avatarContainer, imageView, textView, okButton, tryAnotherButton, newChoices);
        });
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(view -> {
            alert.dismiss();
            // Waits 200 ms on the Timer thread, and the start task then posts back to the handler.
            // Passing this runnable lets the start step reach the fragment through timerTask.
            timer.schedule(new RandomPlayerStartTask(this, choices, mainHandler), 200L);
        });
    }
}
