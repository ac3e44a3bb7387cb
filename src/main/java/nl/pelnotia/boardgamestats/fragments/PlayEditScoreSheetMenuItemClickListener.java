/*
 * Routes popup menu item clicks to the fragment's static onLanguageSelected, passing the stored
 * fragment and the chosen item.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class PlayEditScoreSheetMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

	public final PlayEditScoreSheetFragment fragment;

	public PlayEditScoreSheetMenuItemClickListener(PlayEditScoreSheetFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem menuItem) {
		// Returning the fragment's result tells PopupMenu whether the click was consumed.
		return PlayEditScoreSheetFragment.onLanguageSelected(this.fragment, menuItem);
	}
}
