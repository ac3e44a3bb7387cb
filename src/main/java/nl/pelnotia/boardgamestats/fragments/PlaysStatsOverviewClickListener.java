package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards clicks to PlaysFragment.handlePlaysClick for the captured fragment.
 */
public final class PlaysClickListener implements View.OnClickListener {
    public final PlaysFragment fragment;

    public PlaysClickListener(PlaysFragment playsFragment) {
        this.fragment = playsFragment;
    }

    @Override
    public final void onClick(View view) {
        PlaysFragment.handlePlaysClick(this.fragment, view);
    }
}
