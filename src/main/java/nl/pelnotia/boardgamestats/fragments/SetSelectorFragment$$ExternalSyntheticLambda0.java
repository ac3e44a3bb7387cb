package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that holds a SetSelectorFragment and passes it, with each clicked view, to a
 * static handler there.
 */
public final /* synthetic */ class SetSelectorFragment$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ SetSelectorFragment f$0;

    public /* synthetic */ SetSelectorFragment$$ExternalSyntheticLambda0(SetSelectorFragment setSelectorFragment) {
        this.f$0 = setSelectorFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.$r8$lambda$F1_MpQuqYgGQ2eEFHQ7Ssg4DJ_g(this.f$0, view);
    }
}
