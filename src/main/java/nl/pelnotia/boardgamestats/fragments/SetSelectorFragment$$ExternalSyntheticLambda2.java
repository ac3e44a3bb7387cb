package nl.pelnotia.boardgamestats.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import java.util.HashMap;
import java.util.List;

/**
 * Popup menu listener that keeps a fragment, seven lists and a map exactly as given at
 * construction, and hands them all with the chosen item to a static handler.
 */
public final /* synthetic */ class SetSelectorFragment$$ExternalSyntheticLambda2 implements PopupMenu.OnMenuItemClickListener {
    public final /* synthetic */ SetSelectorFragment f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ HashMap f$5;
    public final /* synthetic */ List f$6;
    public final /* synthetic */ List f$7;

    public /* synthetic */ SetSelectorFragment$$ExternalSyntheticLambda2(SetSelectorFragment setSelectorFragment, List list, List list2, List list3, List list4, HashMap hashMap, List list5, List list6) {
        this.f$0 = setSelectorFragment;
        this.f$1 = list;
        this.f$2 = list2;
        this.f$3 = list3;
        this.f$4 = list4;
        this.f$5 = hashMap;
        this.f$6 = list5;
        this.f$7 = list6;
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The handler's result is returned unchanged, so it alone decides whether the menu click
        // counts as consumed.
        return SetSelectorFragment.$r8$lambda$A_j6w_SPt4EuTJk6VLOncetTnTU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, menuItem);
    }
}
