package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.Switch;

/**
 * Click listener tied to a single Switch. It does not hold the fragment.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ Switch f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda3(Switch switchView) {
        this.f$0 = switchView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes the switch and the clicked view.
        ChallengeEditFragment._lambda$onResume$10(this.f$0, view);
    }
}
