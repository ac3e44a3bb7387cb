package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener holding only the fragment. Every change forwards the fragment, the
 * button and the new state unchanged.
 */
public final class GameEditNoScoresCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;

    public GameEditNoScoresCheckedChangeListener(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onNoScoresChecked(fragment, button, isChecked);
    }
}
