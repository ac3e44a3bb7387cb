package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that holds a SetSelectorFragment and passes it, with each clicked view, to a
 * static handler there.
 */
public final class SetSelectorRandomizeClickListener implements View.OnClickListener {
    public final SetSelectorFragment fragment;

    public SetSelectorRandomizeClickListener(SetSelectorFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.onRandomizeClicked(this.fragment, view);
    }
}
