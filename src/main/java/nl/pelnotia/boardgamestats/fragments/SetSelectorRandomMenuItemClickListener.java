package nl.pelnotia.boardgamestats.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import java.util.HashMap;
import java.util.List;

/**
 * Popup menu listener that keeps a fragment, seven lists and a map exactly as given at
 * construction, and hands them all with the chosen item to a static handler.
 */
public final class SetSelectorRandomMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final SetSelectorFragment fragment;
    public final List allBoards;
    public final List selectedBoards;
    public final List unselectedBoards;
    public final List unassignedRoles;
    public final HashMap boardsDict;
    public final List boardDictGroups;
    public final List assignedRoles;

    public SetSelectorRandomMenuItemClickListener(SetSelectorFragment fragment, List allBoards, List selectedBoards, List unselectedBoards, List unassignedRoles, HashMap boardsDict, List boardDictGroups, List assignedRoles) {
        this.fragment = fragment;
        this.allBoards = allBoards;
        this.selectedBoards = selectedBoards;
        this.unselectedBoards = unselectedBoards;
        this.unassignedRoles = unassignedRoles;
        this.boardsDict = boardsDict;
        this.boardDictGroups = boardDictGroups;
        this.assignedRoles = assignedRoles;
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The handler's result is returned unchanged, so it alone decides whether the menu click
        // counts as consumed.
        return SetSelectorFragment.onRandomMenuItemClicked(this.fragment, this.allBoards, this.selectedBoards, this.unselectedBoards, this.unassignedRoles, this.boardsDict, this.boardDictGroups, this.assignedRoles, menuItem);
    }
}
