package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener bound to one fragment. The button and checked state are passed through
 * untouched to GameEditFragment.
 */
public final class GameEditFragment$$ExternalSyntheticLambda9 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda9(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$ekxipxkSUPQ6eY_4n7mQB25dlOM(f$0, button, z);
    }
}
