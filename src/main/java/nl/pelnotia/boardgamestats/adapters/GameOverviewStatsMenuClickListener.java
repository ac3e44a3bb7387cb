package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

public final class GameOverviewStatsMenuClickListener implements View.OnClickListener {
    public final MyGameOverviewRecyclerViewAdapter adapter;
    public final View parent;

    public GameOverviewStatsMenuClickListener(MyGameOverviewRecyclerViewAdapter adapter, View parent) {
        this.adapter = adapter;
        this.parent = parent;
    }

    /**
     * Calls onStatsMenuClick with the view captured at construction first and then the view actually
     * clicked.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.adapter.onStatsMenuClick(this.parent, view);
    }
}
