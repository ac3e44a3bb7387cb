package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener bound to one fragment. It forwards the fragment, the button and the
 * checked state to a static GameEditFragment method.
 */
public final class GameEditCooperativeCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;

    public GameEditCooperativeCheckedChangeListener(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onCooperativeChanged(fragment, button, isChecked);
    }
}
