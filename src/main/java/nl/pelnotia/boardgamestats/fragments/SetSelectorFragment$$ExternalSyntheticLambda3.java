package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that holds a SetSelectorFragment and passes it, with each clicked view, to a
 * static handler there.
 */
public final /* synthetic */ class SetSelectorFragment$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ SetSelectorFragment f$0;

    public /* synthetic */ SetSelectorFragment$$ExternalSyntheticLambda3(SetSelectorFragment setSelectorFragment) {
        this.f$0 = setSelectorFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.$r8$lambda$8pPb68y6Wvww9o7x_2lt_PR1Lww(this.f$0, view);
    }
}
