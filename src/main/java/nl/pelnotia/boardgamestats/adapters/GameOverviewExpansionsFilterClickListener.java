package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

public final class GameOverviewExpansionsFilterClickListener implements View.OnClickListener {
    public final MyGameOverviewRecyclerViewAdapter adapter;

    public GameOverviewExpansionsFilterClickListener(MyGameOverviewRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Relays a click to onExpansionsFilterClick on the adapter given at construction. The clicked view is
     * passed through unchanged.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.adapter.onExpansionsFilterClick(view);
    }
}
