package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener holding one ChallengeEditFragment. Each toggle goes to a static method
 * on that class.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda1 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ ChallengeEditFragment f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda1(ChallengeEditFragment challengeEditFragment) {
        this.f$0 = challengeEditFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Passes the fragment, the button and its new checked state.
        ChallengeEditFragment.$r8$lambda$uxeBSI2M74XbftiSP9DR_RcCmmI(this.f$0, compoundButton, checked);
    }
}
