package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener bound to one fragment. It forwards the fragment, the button and the new
 * checked state to GameEditFragment.
 */
public final class GameEditHighestWinsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;

    public GameEditHighestWinsCheckedChangeListener(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onHighestWinsChecked(fragment, button, isChecked);
    }
}
