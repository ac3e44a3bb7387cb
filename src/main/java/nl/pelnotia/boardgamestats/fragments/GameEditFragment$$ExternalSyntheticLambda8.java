package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener holding only the fragment. Every change forwards the fragment, the
 * button and the new state unchanged.
 */
public final class GameEditFragment$$ExternalSyntheticLambda8 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda8(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$RBwD2E2LN8GOk1zTC18e_XQ8EHA(f$0, button, z);
    }
}
