package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Captures two RadioButtons and a boolean fixed at creation. On each change all of these, then the
 * button and checked state, go to GameEditFragment in constructor order.
 */
public final class GameEditNoWinnersLosersCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;
    public final RadioButton higherHigher;
    public final boolean winnersLosers;
    public final RadioButton lowerHigher;

    public GameEditNoWinnersLosersCheckedChangeListener(GameEditFragment fragment, RadioButton higherHigher, boolean winnersLosers, RadioButton lowerHigher) {
        this.fragment = fragment;
        this.higherHigher = higherHigher;
        this.winnersLosers = winnersLosers;
        this.lowerHigher = lowerHigher;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onNoWinnersLosersChanged(fragment, higherHigher, winnersLosers, lowerHigher, button, isChecked);
    }
}
