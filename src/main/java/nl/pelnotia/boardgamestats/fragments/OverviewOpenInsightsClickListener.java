package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that passes the fragment and the clicked view to OverviewFragment.
 */
public final class OverviewOpenInsightsClickListener implements View.OnClickListener {
    public final OverviewFragment fragment;

    public OverviewOpenInsightsClickListener(OverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        OverviewFragment.openInsights(this.fragment, view);
    }
}
