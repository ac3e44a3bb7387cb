/*
 * Lets a click open the play statistics overview of one fixed PlaysFragment. The clicked view is
 * passed along with the fragment.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards clicks to PlaysFragment.showPlayStatsOverview for the captured fragment.
 */
public final class PlaysStatsOverviewClickListener implements View.OnClickListener {
    public final PlaysFragment fragment;

    public PlaysStatsOverviewClickListener(PlaysFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        PlaysFragment.showPlayStatsOverview(this.fragment, view);
    }
}
