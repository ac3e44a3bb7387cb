/*
 * Forwards a click on a view to MyFilterAdvancedRecyclerViewAdapter.showMoreInfo, together with
 * the adapter given at construction, which the listener keeps strongly.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

public final class FilterAdvancedAdapterClickListener implements View.OnClickListener {
    public final MyFilterAdvancedRecyclerViewAdapter adapter;

    public FilterAdvancedAdapterClickListener(MyFilterAdvancedRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        MyFilterAdvancedRecyclerViewAdapter.showMoreInfo(this.adapter, view);
    }
}
