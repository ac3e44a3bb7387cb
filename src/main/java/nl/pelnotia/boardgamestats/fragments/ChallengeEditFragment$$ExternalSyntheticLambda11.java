package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.CheckBox;

/**
 * Click listener tied to a single check box. It does not hold the fragment.
 */
public final /* synthetic */ class ChallengeEditFragment$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final /* synthetic */ CheckBox f$0;

    public /* synthetic */ ChallengeEditFragment$$ExternalSyntheticLambda11(CheckBox checkBox) {
        this.f$0 = checkBox;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes the check box and the clicked view.
        ChallengeEditFragment._lambda$onResume$7(this.f$0, view);
    }
}
