package nl.pelnotia.boardgamestats.adapters;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/* D8 desugaring */
public final /* synthetic */ class MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda0 implements PopupMenu.OnMenuItemClickListener {
    public final /* synthetic */ MyGameOverviewRecyclerViewAdapter f$0;

    public /* synthetic */ MyGameOverviewRecyclerViewAdapter$$ExternalSyntheticLambda0(MyGameOverviewRecyclerViewAdapter myGameOverviewRecyclerViewAdapter) {
        this.f$0 = myGameOverviewRecyclerViewAdapter;
    }

    /**
     * Relays popup menu item clicks to m286x864908c7. Its boolean goes back to PopupMenu as
     * whether the click was handled.
     */
    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return this.f$0.m286x864908c7(menuItem);
    }
}
