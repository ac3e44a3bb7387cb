/*
 * Forwards each click on a view to the fragment's static showLanguageMenu, passing the stored
 * fragment together with the clicked view.
 */
package nl.pelnotia.boardgamestats.fragments;

public final class PlayEditScoreSheetClickListener implements android.view.View.OnClickListener {

	public final PlayEditScoreSheetFragment fragment;

	public PlayEditScoreSheetClickListener(PlayEditScoreSheetFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(android.view.View view) {
		PlayEditScoreSheetFragment.showLanguageMenu(this.fragment, view);
	}
}
