/*
 * Routes a view click to the static PlayOverviewFragment.updateTags, passing along the fragment
 * bound at construction and the clicked view.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

// Forwarding click listener for android.view.View.OnClickListener#onClick().
public final class PlayOverviewUpdateTagsClickListener implements View.OnClickListener {
    public final PlayOverviewFragment fragment;

    public PlayOverviewUpdateTagsClickListener(PlayOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view is passed through unchanged.
        PlayOverviewFragment.updateTags(this.fragment, view);
    }
}
