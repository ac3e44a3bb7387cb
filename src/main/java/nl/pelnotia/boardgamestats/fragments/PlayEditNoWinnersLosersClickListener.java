package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards each click, with the fragment captured at construction, to a static PlayEditFragment
 * method.
 */
public final class PlayEditNoWinnersLosersClickListener implements View.OnClickListener {
    public final PlayEditFragment fragment;

    public PlayEditNoWinnersLosersClickListener(PlayEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.setNoWinnersLosers(this.fragment, view);
    }
}
