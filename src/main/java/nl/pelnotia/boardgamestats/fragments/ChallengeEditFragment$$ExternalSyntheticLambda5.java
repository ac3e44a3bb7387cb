package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.TextView;

/**
 * Click listener holding a ChallengeEditFragment and two text views. These are fixed when the
 * listener is built.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda5 implements View.OnClickListener {
    public final /* synthetic */ ChallengeEditFragment f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ TextView f$2;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda5(ChallengeEditFragment challengeEditFragment, TextView textView, TextView textView2) {
        this.f$0 = challengeEditFragment;
        this.f$1 = textView;
        this.f$2 = textView2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes the clicked view along with the fragment and both text views.
        ChallengeEditFragment.$r8$lambda$yR_DEBW8uWPjP0feg_iDFLpU72c(this.f$0, this.f$1, this.f$2, view);
    }
}
