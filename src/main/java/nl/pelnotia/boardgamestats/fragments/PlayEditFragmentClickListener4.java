package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Forwards each click, with the fragment captured at construction, to a static PlayEditFragment
 * method.
 */
public final /* synthetic */ class PlayEditFragmentClickListener4 implements View.OnClickListener {
    public final /* synthetic */ PlayEditFragment f$0;

    public /* synthetic */ PlayEditFragmentClickListener4(PlayEditFragment playEditFragment) {
        this.f$0 = playEditFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayEditFragment.$r8$lambda$lQJfyvfOW6uc8rpLl7_le0Dww00(this.f$0, view);
    }
}
