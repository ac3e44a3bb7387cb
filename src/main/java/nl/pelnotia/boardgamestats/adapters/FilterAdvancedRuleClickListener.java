package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;

/**
 * Passes the click to the adapter's static handler, together with the rule and both indices fixed
 * when the listener was created. The listener holds the adapter strongly.
 */
public final class FilterAdvancedRuleClickListener implements View.OnClickListener {

    public final MyFilterAdvancedRecyclerViewAdapter adapter;
    public final BggFilterRule rule;
    public final int firstIndex;
    public final int secondIndex;

    public FilterAdvancedRuleClickListener(MyFilterAdvancedRecyclerViewAdapter adapter, BggFilterRule rule, int firstIndex, int secondIndex) {
        this.adapter = adapter;
        this.rule = rule;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    @Override
    public final void onClick(View view) {
        MyFilterAdvancedRecyclerViewAdapter.$r8$lambda$au6aES7YuTwLhzETze_GCtNsY40(this.adapter, this.rule, this.firstIndex, this.secondIndex, view);
    }
}
