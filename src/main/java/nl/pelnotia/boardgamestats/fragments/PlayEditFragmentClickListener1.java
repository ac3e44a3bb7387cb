package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Same shape as the other two-view click listener, but forwards to a different PlayEditFragment
 * method with its own captured views.
 */
public final /* synthetic */ class PlayEditFragmentClickListener1 implements View.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;
    public final /* synthetic */ View f$1;
    public final /* synthetic */ View f$2;

    public /* synthetic */ PlayEditFragmentClickListener1(PlayEditFragment playEditFragment, View view, View view2) {
        this.f$0 = playEditFragment;
        this.f$1 = view;
        this.f$2 = view2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.$r8$lambda$ACQX5Q6RdRJ2bct_biejMjXixTg(this.f$0, this.f$1, this.f$2, view);
    }
}
