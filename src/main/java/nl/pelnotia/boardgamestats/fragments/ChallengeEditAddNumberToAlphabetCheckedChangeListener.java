/*
 * Relays a change of the add-number-to-alphabet button to ChallengeEditFragment's static
 * onAddNumberToAlphabetChanged, passing the fragment given at construction, the button and its new
 * checked state.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

public final class ChallengeEditAddNumberToAlphabetCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final ChallengeEditFragment fragment;

    public ChallengeEditAddNumberToAlphabetCheckedChangeListener(ChallengeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        ChallengeEditFragment.onAddNumberToAlphabetChanged(this.fragment, compoundButton, checked);
    }
}
