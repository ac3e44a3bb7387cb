package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;

/**
 * Passes the click to the adapter's static handler, together with the list rule and both indices
 * fixed when the listener was created. The listener holds the adapter strongly.
 */
public final class FilterAdvancedBggListClickListener implements View.OnClickListener {
    public final MyFilterAdvancedRecyclerViewAdapter adapter;
    public final FilterRuleBggList bggList;
    public final int firstIndex;
    public final int secondIndex;

    public FilterAdvancedBggListClickListener(MyFilterAdvancedRecyclerViewAdapter adapter, FilterRuleBggList bggList, int firstIndex, int secondIndex) {
        this.adapter = adapter;
        this.bggList = bggList;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    @Override
    public final void onClick(View view) {
        MyFilterAdvancedRecyclerViewAdapter.$r8$lambda$yUzDfIb9Sgf275YYNQq8QMCZfNE(this.adapter, this.bggList, this.firstIndex, this.secondIndex, view);
    }
}
