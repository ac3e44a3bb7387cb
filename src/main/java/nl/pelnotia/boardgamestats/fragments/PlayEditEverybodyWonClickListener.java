package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards each click, with the fragment captured at construction, to a static PlayEditFragment
 * method.
 */
public final class PlayEditEverybodyWonClickListener implements View.OnClickListener {
    public final PlayEditFragment fragment;

    public PlayEditEverybodyWonClickListener(PlayEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.setEverybodyWon(this.fragment, view);
    }
}
