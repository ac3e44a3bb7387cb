package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Checked-change listener capturing a fragment, an EditText and a LinearLayout. It forwards them
 * with the button and checked state, keeping constructor order.
 */
public final class GameEditFragment$$ExternalSyntheticLambda3 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;
    public final EditText f$1;
    public final LinearLayout f$2;

    public GameEditFragment$$ExternalSyntheticLambda3(GameEditFragment fragment, EditText text, LinearLayout layout) {
        f$0 = fragment;
        f$1 = text;
        f$2 = layout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$xpj8_sxhpCfZZhwnDbKGvMsQJyI(f$0, f$1, f$2, button, z);
    }
}
