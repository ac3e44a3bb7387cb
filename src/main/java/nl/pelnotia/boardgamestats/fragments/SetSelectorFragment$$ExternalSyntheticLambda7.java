package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that captures a fragment and four views when built; the handler receives those
 * four views in constructor order, then the clicked one.
 */
public final /* synthetic */ class SetSelectorFragment$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ SetSelectorFragment f$0;
    public final /* synthetic */ View f$1;
    public final /* synthetic */ View f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ View f$4;

    public /* synthetic */ SetSelectorFragment$$ExternalSyntheticLambda7(SetSelectorFragment setSelectorFragment, View view, View view2, View view3, View view4) {
        this.f$0 = setSelectorFragment;
        this.f$1 = view;
        this.f$2 = view2;
        this.f$3 = view3;
        this.f$4 = view4;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetSelectorFragment.$r8$lambda$sC2FurAOs4nOIpb8uqzQNVx_m2Y(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
