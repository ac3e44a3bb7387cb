package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener bound to one fragment. It forwards the fragment, the button and the new
 * checked state to GameEditFragment.
 */
public final class GameEditFragment$$ExternalSyntheticLambda10 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda10(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$UPrf4rleKlLHObrTZrAl3Aul4rk(f$0, button, z);
    }
}
