package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;

/**
 * Passes the click to the adapter's static handler, together with the list rule, view type and position
 * fixed when the listener was created. The listener holds the adapter strongly.
 */
public final class FilterAdvancedBggListClickListener implements View.OnClickListener {
    public final MyFilterAdvancedRecyclerViewAdapter adapter;
    public final FilterRuleBggList bggList;
    public final int type;
    public final int position;

    public FilterAdvancedBggListClickListener(MyFilterAdvancedRecyclerViewAdapter adapter, FilterRuleBggList bggList, int type, int position) {
        this.adapter = adapter;
        this.bggList = bggList;
        this.type = type;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        MyFilterAdvancedRecyclerViewAdapter.showBggFilterPopup(this.adapter, this.bggList, this.type, this.position, view);
    }
}
