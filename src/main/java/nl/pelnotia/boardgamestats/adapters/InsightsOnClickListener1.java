package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

/**
 * Forwards each click, with its view, to a different static handler on the insights adapter.
 */
public final class InsightsOnClickListener1 implements View.OnClickListener {
    public final MyInsightsRecyclerViewAdapter adapter;

    public InsightsOnClickListener1(MyInsightsRecyclerViewAdapter myInsightsRecyclerViewAdapter) {
        this.adapter = myInsightsRecyclerViewAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MyInsightsRecyclerViewAdapter.$r8$lambda$vPvpwJk1NObsIStW_WcJRbLI9RQ(this.adapter, view);
    }
}
