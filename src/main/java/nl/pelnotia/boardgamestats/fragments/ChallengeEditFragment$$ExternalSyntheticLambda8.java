package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener holding one ChallengeEditFragment. Each toggle goes to a static method.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda8 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ ChallengeEditFragment f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda8(ChallengeEditFragment challengeEditFragment) {
        this.f$0 = challengeEditFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Passes the fragment, the button and the new state.
        ChallengeEditFragment.$r8$lambda$St__6zVHCEV5iPuFJFNB13sPcJc(this.f$0, compoundButton, z);
    }
}
