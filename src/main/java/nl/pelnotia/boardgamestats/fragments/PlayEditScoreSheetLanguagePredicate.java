package nl.pelnotia.boardgamestats.fragments;

public final class PlayEditScoreSheetLanguagePredicate implements java.util.function.Predicate {

	public final String languageCode;

	public PlayEditScoreSheetLanguagePredicate(String languageCode) {
		this.languageCode = languageCode;
	}

	@Override
	public final boolean test(Object obj) {
		// Each element is cast to Map.Entry, so any other element type throws ClassCastException.
		return PlayEditScoreSheetFragment._lambda$getBestLanguageCode$10(this.languageCode, (java.util.Map.Entry) obj);
	}
}
