package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that holds a SetSelectorFragment and passes it, with each clicked view, to a
 * static handler there.
 */
public final /* synthetic */ class SetSelectorFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ SetSelectorFragment f$0;

    public /* synthetic */ SetSelectorFragment$$ExternalSyntheticLambda1(SetSelectorFragment setSelectorFragment) {
        this.f$0 = setSelectorFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.$r8$lambda$v6RBNZvctrVqFVfChf8NaHiCqj4(this.f$0, view);
    }
}
