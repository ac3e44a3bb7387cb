package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that keeps the year stats banner view and passes it along with the clicked one.
 */
public final class OverviewCloseYearStatsClickListener implements View.OnClickListener {
    public final OverviewFragment fragment;
    public final View viewAndShareYearStats;

    public OverviewCloseYearStatsClickListener(OverviewFragment fragment, View viewAndShareYearStats) {
        this.fragment = fragment;
        this.viewAndShareYearStats = viewAndShareYearStats;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        OverviewFragment.closeYearStatsBanner(this.fragment, this.viewAndShareYearStats, view);
    }
}
