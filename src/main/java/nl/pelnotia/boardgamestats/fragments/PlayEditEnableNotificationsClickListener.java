package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click handler that forwards the clicked view, together with the fragment and two views fixed at
 * construction, to a static PlayEditFragment method.
 */
public final class PlayEditEnableNotificationsClickListener implements View.OnClickListener {
    public final PlayEditFragment fragment;
    public final View bar;
    public final View tip;

    public PlayEditEnableNotificationsClickListener(PlayEditFragment fragment, View bar, View tip) {
        this.fragment = fragment;
        this.bar = bar;
        this.tip = tip;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.enableNotifications(this.fragment, this.bar, this.tip, view);
    }
}
