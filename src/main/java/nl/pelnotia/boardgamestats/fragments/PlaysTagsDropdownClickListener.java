package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards clicks to PlaysFragment.handleSecondPlaysClick for the fragment given at construction.
 */
public final class PlaysClickListener2 implements View.OnClickListener {
    public final PlaysFragment fragment;

    public PlaysClickListener2(PlaysFragment playsFragment) {
        this.fragment = playsFragment;
    }

    @Override
    public final void onClick(View view) {
        PlaysFragment.handleSecondPlaysClick(this.fragment, view);
    }
}
