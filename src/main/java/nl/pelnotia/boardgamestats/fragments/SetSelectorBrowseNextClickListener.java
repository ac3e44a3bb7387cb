package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that holds a SetSelectorFragment and passes it, with each clicked view, to a
 * static handler there.
 */
public final class SetSelectorBrowseNextClickListener implements View.OnClickListener {
    public final SetSelectorFragment fragment;

    public SetSelectorBrowseNextClickListener(SetSelectorFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.browseNext(this.fragment, view);
    }
}
