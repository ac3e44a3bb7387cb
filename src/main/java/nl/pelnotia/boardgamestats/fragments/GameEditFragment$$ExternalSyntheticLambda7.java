package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Same shape as the other single-fragment listeners, but it calls a different GameEditFragment
 * method with the fragment, button and checked state.
 */
public final class GameEditFragment$$ExternalSyntheticLambda7 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda7(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$xe6cf8ZlilNdPhd5A79W3BAILi8(f$0, button, z);
    }
}
