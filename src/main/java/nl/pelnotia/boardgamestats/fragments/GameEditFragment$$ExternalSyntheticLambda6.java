package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener bound to one fragment. It forwards the fragment, the button and the
 * checked state to a static GameEditFragment method.
 */
public final class GameEditFragment$$ExternalSyntheticLambda6 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda6(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$C2kjbx7BRX0q429XrJDncpkERds(f$0, button, z);
    }
}
