package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

public final class GameOverviewBoardVariantsClickListener implements View.OnClickListener {
    public final MyGameOverviewRecyclerViewAdapter adapter;
    public final BGSGameStats gameStats;

    public GameOverviewBoardVariantsClickListener(MyGameOverviewRecyclerViewAdapter adapter, BGSGameStats gameStats) {
        this.adapter = adapter;
        this.gameStats = gameStats;
    }

    /**
     * Passes the BGSGameStats held since construction, not stats read at click time, to
     * onBoardVariantsClick along with the clicked view.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.adapter.onBoardVariantsClick(this.gameStats, view);
    }
}
