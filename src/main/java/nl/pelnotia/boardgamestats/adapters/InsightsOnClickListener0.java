package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

/**
 * Forwards each click, with its view, to a static handler on the insights adapter.
 */
public final class InsightsOnClickListener0 implements View.OnClickListener {
    public final MyInsightsRecyclerViewAdapter adapter;

    public InsightsOnClickListener0(MyInsightsRecyclerViewAdapter myInsightsRecyclerViewAdapter) {
        this.adapter = myInsightsRecyclerViewAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MyInsightsRecyclerViewAdapter.$r8$lambda$org9kEceWDbNwwnaZyuEvmwfbcg(this.adapter, view);
    }
}
