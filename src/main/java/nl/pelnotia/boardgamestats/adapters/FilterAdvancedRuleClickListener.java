package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;

/**
 * Passes the click to the adapter's static handler, together with the rule, view type and position fixed
 * when the listener was created. The listener holds the adapter strongly.
 */
public final class FilterAdvancedRuleClickListener implements View.OnClickListener {

    public final MyFilterAdvancedRecyclerViewAdapter adapter;
    public final BggFilterRule rule;
    public final int type;
    public final int position;

    public FilterAdvancedRuleClickListener(MyFilterAdvancedRecyclerViewAdapter adapter, BggFilterRule rule, int type, int position) {
        this.adapter = adapter;
        this.rule = rule;
        this.type = type;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        MyFilterAdvancedRecyclerViewAdapter.showBggFilterPopup(this.adapter, this.rule, this.type, this.position, view);
    }
}
