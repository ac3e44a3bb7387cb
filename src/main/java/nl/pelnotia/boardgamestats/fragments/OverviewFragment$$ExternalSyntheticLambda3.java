package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

/**
 * Click listener that passes the fragment and the clicked view to OverviewFragment.
 */
public final class OverviewFragment$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final OverviewFragment f$0;

    public OverviewFragment$$ExternalSyntheticLambda3(OverviewFragment overviewFragment) {
        this.f$0 = overviewFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        OverviewFragment.$r8$lambda$sZaplQBjU2MCCHTgufPbnQmyiN4(this.f$0, view);
    }
}
