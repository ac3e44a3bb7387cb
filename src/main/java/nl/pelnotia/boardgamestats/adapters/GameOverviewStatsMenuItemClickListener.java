package nl.pelnotia.boardgamestats.adapters;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class GameOverviewStatsMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MyGameOverviewRecyclerViewAdapter adapter;

    public GameOverviewStatsMenuItemClickListener(MyGameOverviewRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Relays popup menu item clicks to onStatsMenuItemClick. Its boolean goes back to PopupMenu as
     * whether the click was handled.
     */
    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return this.adapter.onStatsMenuItemClick(menuItem);
    }
}
