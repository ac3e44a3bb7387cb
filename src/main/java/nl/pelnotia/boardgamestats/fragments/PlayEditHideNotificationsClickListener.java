package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Same shape as the other two-view click listener, but forwards to a different PlayEditFragment
 * method with its own captured views.
 */
public final /* synthetic */ class PlayEditHideNotificationsClickListener implements View.OnClickListener {
    public final /* synthetic */ PlayEditFragment fragment;
    public final /* synthetic */ View bar;
    public final /* synthetic */ View tip;

    public /* synthetic */ PlayEditHideNotificationsClickListener(PlayEditFragment fragment, View bar, View tip) {
        this.fragment = fragment;
        this.bar = bar;
        this.tip = tip;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.hideNotificationsBanner(this.fragment, this.bar, this.tip, view);
    }
}
