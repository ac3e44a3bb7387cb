package nl.pelnotia.boardgamestats.fragments;

import android.widget.CompoundButton;

/**
 * Checked-change listener holding one ChallengeEditFragment. Each toggle goes to a static method.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda6 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ ChallengeEditFragment f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda6(ChallengeEditFragment challengeEditFragment) {
        this.f$0 = challengeEditFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Passes the fragment, the button and the new state.
        ChallengeEditFragment.$r8$lambda$UfsakhKmhJVZsV1jDFPY_DxAQ3g(this.f$0, compoundButton, z);
    }
}
