package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that keeps a second view and passes it along with the clicked one.
 */
public final class OverviewFragment$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final OverviewFragment f$0;
    public final View f$1;

    public OverviewFragment$$ExternalSyntheticLambda6(OverviewFragment overviewFragment, View view) {
        this.f$0 = overviewFragment;
        this.f$1 = view;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        OverviewFragment.$r8$lambda$4Stifq95vMZFEBMLmIwf2EbSoj0(this.f$0, this.f$1, view);
    }
}
