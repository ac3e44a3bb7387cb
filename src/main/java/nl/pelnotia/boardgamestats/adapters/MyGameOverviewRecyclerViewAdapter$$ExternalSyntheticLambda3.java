package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

/* D8 desugaring */
public final /* synthetic */ class MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ MyGameOverviewRecyclerViewAdapter f$0;
    public final /* synthetic */ View f$1;

    public /* synthetic */ MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda3(MyGameOverviewRecyclerViewAdapter myGameOverviewRecyclerViewAdapter, View view) {
        this.f$0 = myGameOverviewRecyclerViewAdapter;
        this.f$1 = view;
    }

    /**
     * Calls m289x88438f47 with the view captured at construction first and then the view actually
     * clicked.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.m289x88438f47(this.f$1, view);
    }
}
