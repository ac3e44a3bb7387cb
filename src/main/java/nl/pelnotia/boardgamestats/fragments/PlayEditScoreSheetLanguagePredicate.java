/*
 * Tests map entries against one fixed language code by delegating to the fragment's static
 * isEntryForLanguage.
 */
package nl.pelnotia.boardgamestats.fragments;

public final class PlayEditScoreSheetLanguagePredicate implements java.util.function.Predicate {

	public final String languageCode;

	public PlayEditScoreSheetLanguagePredicate(String languageCode) {
		this.languageCode = languageCode;
	}

	@Override
	public final boolean test(Object entry) {
		// The cast means any argument that is not a Map.Entry throws ClassCastException.
		return PlayEditScoreSheetFragment.isEntryForLanguage(this.languageCode, (java.util.Map.Entry) entry);
	}
}
