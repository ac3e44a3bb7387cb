package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener bound to one fragment. The button and checked state are passed through
 * untouched to GameEditFragment.
 */
public final class GameEditLowestWinsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;

    public GameEditLowestWinsCheckedChangeListener(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onLowestWinsChecked(fragment, button, isChecked);
    }
}
