package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

// Synthetic forwarding lambda for android.view.View.OnClickListener#onClick().
public final /* synthetic */ class PlayOverviewFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final PlayOverviewFragment fragment;

    public /* synthetic */ PlayOverviewFragment$$ExternalSyntheticLambda1(PlayOverviewFragment playOverviewFragment) {
        this.fragment = playOverviewFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click is passed, together with the fragment given at construction and the clicked
        // view, to a static method of PlayOverviewFragment.
        PlayOverviewFragment.$r8$lambda$z5X5nQu2UqDQNLOoCa50MCpAovI(this.fragment, view);
    }
}
