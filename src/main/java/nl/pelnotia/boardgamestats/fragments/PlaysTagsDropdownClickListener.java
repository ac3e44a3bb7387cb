package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards clicks to PlaysFragment.showTagsDropdown for the fragment given at construction.
 */
public final class PlaysTagsDropdownClickListener implements View.OnClickListener {
    public final PlaysFragment fragment;

    public PlaysTagsDropdownClickListener(PlaysFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        PlaysFragment.showTagsDropdown(this.fragment, view);
    }
}
