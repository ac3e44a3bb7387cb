package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that passes the fragment and the clicked view to OverviewFragment.
 */
public final class OverviewRatingsUpdateClickListener implements View.OnClickListener {
    public final OverviewFragment fragment;

    public OverviewRatingsUpdateClickListener(OverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        OverviewFragment.showRatingsUpdate(this.fragment, view);
    }
}
