package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener holding only a ChallengeEditFragment.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ ChallengeEditFragment f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda2(ChallengeEditFragment challengeEditFragment) {
        this.f$0 = challengeEditFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes the fragment and the clicked view to a static method.
        ChallengeEditFragment.$r8$lambda$5H2HiFcI_AQWsUvnauTjW0asepc(this.f$0, view);
    }
}
