package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener holding one ChallengeEditFragment. Each toggle goes to a static method
 * on that class.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda4 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ ChallengeEditFragment f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda4(ChallengeEditFragment challengeEditFragment) {
        this.f$0 = challengeEditFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Passes the fragment, the button and its new checked state.
        ChallengeEditFragment.$r8$lambda$q3lLEBMaAruH6jF6_vW_aNub4Pg(this.f$0, compoundButton, checked);
    }
}
