package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click handler that forwards the clicked view, together with the fragment and two views fixed at
 * construction, to a static PlayEditFragment method.
 */
public final /* synthetic */ class PlayEditFragmentClickListener0 implements View.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;
    public final /* synthetic */ View f$1;
    public final /* synthetic */ View f$2;

    public /* synthetic */ PlayEditFragmentClickListener0(PlayEditFragment playEditFragment, View view, View view2) {
        this.f$0 = playEditFragment;
        this.f$1 = view;
        this.f$2 = view2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.$r8$lambda$yV21T0NKZDo3klrkCJ8jfKf3QaY(this.f$0, this.f$1, this.f$2, view);
    }
}
