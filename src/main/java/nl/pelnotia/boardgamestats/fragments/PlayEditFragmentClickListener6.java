package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards each click, with the fragment captured at construction, to a static PlayEditFragment
 * method.
 */
public final /* synthetic */ class PlayEditFragmentClickListener6 implements View.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;

    public /* synthetic */ PlayEditFragmentClickListener6(PlayEditFragment playEditFragment) {
        this.f$0 = playEditFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.$r8$lambda$fveRoAMfkSYOyj3luWFyf517hMc(this.f$0, view);
    }
}
