package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Same shape as the other single-fragment listeners, but it calls a different GameEditFragment
 * method with the fragment, button and checked state.
 */
public final class GameEditPlayInTeamsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;

    public GameEditPlayInTeamsCheckedChangeListener(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onPlayInTeamsChanged(fragment, button, isChecked);
    }
}
