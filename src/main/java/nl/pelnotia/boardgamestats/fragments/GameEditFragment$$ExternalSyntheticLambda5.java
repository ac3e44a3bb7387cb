package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Captures two RadioButtons and a boolean fixed at creation. On each change all of these, then the
 * button and checked state, go to GameEditFragment in constructor order.
 */
public final class GameEditFragment$$ExternalSyntheticLambda5 implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment f$0;
    public final RadioButton f$1;
    public final boolean f$2;
    public final RadioButton f$3;

    public GameEditFragment$$ExternalSyntheticLambda5(GameEditFragment fragment, RadioButton button, boolean z,
            RadioButton button1) {
        f$0 = fragment;
        f$1 = button;
        f$2 = z;
        f$3 = button1;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean z) {
        GameEditFragment.$r8$lambda$0_Anlp37KpqhMYLYkJW27OBuLEg(f$0, f$1, f$2, f$3, button, z);
    }
}
