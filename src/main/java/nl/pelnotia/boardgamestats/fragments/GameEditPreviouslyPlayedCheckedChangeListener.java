package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Checked-change listener capturing a fragment, an EditText and a LinearLayout. It forwards them
 * with the button and checked state, keeping constructor order.
 */
public final class GameEditPreviouslyPlayedCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GameEditFragment fragment;
    public final EditText previouslyPlayedAmountField;
    public final LinearLayout previouslyPlayedAmountLayout;

    public GameEditPreviouslyPlayedCheckedChangeListener(GameEditFragment fragment, EditText previouslyPlayedAmountField, LinearLayout previouslyPlayedAmountLayout) {
        this.fragment = fragment;
        this.previouslyPlayedAmountField = previouslyPlayedAmountField;
        this.previouslyPlayedAmountLayout = previouslyPlayedAmountLayout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GameEditFragment.onPreviouslyPlayedToggled(fragment, previouslyPlayedAmountField, previouslyPlayedAmountLayout, button, isChecked);
    }
}
