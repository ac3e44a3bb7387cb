package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that keeps the rating update view and passes it along with the clicked one.
 */
public final class OverviewConfirmRatingUpdateClickListener implements View.OnClickListener {
    public final OverviewFragment fragment;
    public final View ratingUpdateView;

    public OverviewConfirmRatingUpdateClickListener(OverviewFragment fragment, View ratingUpdateView) {
        this.fragment = fragment;
        this.ratingUpdateView = ratingUpdateView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        OverviewFragment.confirmRatingUpdate(this.fragment, this.ratingUpdateView, view);
    }
}
