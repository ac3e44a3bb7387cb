package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

/* D8 desugaring */
public final /* synthetic */ class MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ MyGameOverviewRecyclerViewAdapter f$0;
    public final /* synthetic */ BGSGameStats f$1;

    public /* synthetic */ MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda2(MyGameOverviewRecyclerViewAdapter myGameOverviewRecyclerViewAdapter, BGSGameStats bGSGameStats) {
        this.f$0 = myGameOverviewRecyclerViewAdapter;
        this.f$1 = bGSGameStats;
    }

    /**
     * Passes the BGSGameStats held since construction, not stats read at click time, to
     * m288xe30053a5 along with the clicked view.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.m288xe30053a5(this.f$1, view);
    }
}
