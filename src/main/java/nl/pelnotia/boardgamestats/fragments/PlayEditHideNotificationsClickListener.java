package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Same shape as the other two-view click listener, but forwards to a different PlayEditFragment
 * method with its own captured views.
 */
public final class PlayEditHideNotificationsClickListener implements View.OnClickListener {
    public final PlayEditFragment fragment;
    public final View bar;
    public final View tip;

    public PlayEditHideNotificationsClickListener(PlayEditFragment fragment, View bar, View tip) {
        this.fragment = fragment;
        this.bar = bar;
        this.tip = tip;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.hideNotificationsBanner(this.fragment, this.bar, this.tip, view);
    }
}
