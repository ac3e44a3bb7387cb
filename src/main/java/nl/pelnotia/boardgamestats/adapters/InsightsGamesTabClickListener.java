/*
 * Forwards a click on the games tab view to a static method on the insights adapter, passing along
 * the adapter instance and the clicked view.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

public final class InsightsGamesTabClickListener implements View.OnClickListener {
    public final MyInsightsRecyclerViewAdapter adapter;

    public InsightsGamesTabClickListener(MyInsightsRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MyInsightsRecyclerViewAdapter.activateGamesTab(this.adapter, view);
    }
}
