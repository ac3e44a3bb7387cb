/*
 * Relays a check change to ChallengeEditFragment.onLimitPlayRulesToggled with the fragment given
 * at construction, the button and its state; it is a separate route from onLimitPlayRulesChecked.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

public final class ChallengeEditLimitPlayRulesToggledListener implements CompoundButton.OnCheckedChangeListener {
    public final ChallengeEditFragment fragment;

    public ChallengeEditLimitPlayRulesToggledListener(ChallengeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ChallengeEditFragment.onLimitPlayRulesToggled(this.fragment, compoundButton, isChecked);
    }
}
