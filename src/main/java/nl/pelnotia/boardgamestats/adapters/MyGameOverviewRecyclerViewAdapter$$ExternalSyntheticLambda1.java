package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

/* D8 desugaring */
public final /* synthetic */ class MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ MyGameOverviewRecyclerViewAdapter f$0;

    public /* synthetic */ MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda1(MyGameOverviewRecyclerViewAdapter myGameOverviewRecyclerViewAdapter) {
        this.f$0 = myGameOverviewRecyclerViewAdapter;
    }

    /**
     * Relays a click to m287x4bbc214d on the adapter given at construction. The clicked view is
     * passed through unchanged.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.m287x4bbc214d(view);
    }
}
