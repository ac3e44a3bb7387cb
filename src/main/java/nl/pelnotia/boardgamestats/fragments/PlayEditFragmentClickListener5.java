package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards each click, with the fragment captured at construction, to a static PlayEditFragment
 * method.
 */
public final /* synthetic */ class PlayEditFragmentClickListener5 implements View.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;

    public /* synthetic */ PlayEditFragmentClickListener5(PlayEditFragment playEditFragment) {
        this.f$0 = playEditFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.$r8$lambda$UlGNg9TNu6LhOBbjvvJJIpM_6jI(this.f$0, view);
    }
}
