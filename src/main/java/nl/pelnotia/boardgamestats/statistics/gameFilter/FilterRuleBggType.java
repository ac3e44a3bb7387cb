/*
 * Builds an SQL WHERE fragment and display text for a classification filter that requires, allows
 * or excludes games by BGG type. Three string lists kept as rule parameters drive everything:
 * must-have, positive and negative type keys. filterWhereClause turns must-haves into separate
 * "rank column > 0" tests, the remaining positives into one OR group, and negatives into "IS NULL
 * OR = 0" tests, then joins them all with AND. The summary and label methods describe the same
 * lists, and getGameTypeTransKey maps a type key to its string resource.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;

/**
 * Filter rule to filter by type - abstract, children's, customizable, family, party, strategy,
 * thematic, wargame.
 */
public class FilterRuleBggType extends BggFilterRule<FilterRuleBggType> {
	/**
	 * BGG game type key "abstract". Case sensitive!
	 */
	public static final String bggGameTypeKeyAbstract       = "abstract";
	/**
	 * Each key is matched with equals in getGameTypeTransKey and passed to
	 * GameHelper.filterRankColumnName to pick a rank column, so changing a value changes both the
	 * label and the column used.
	 */
	public static final String bggGameTypeKeyChildren       = "children";
	public static final String bggGameTypeKeyCustomizable   = "customizable";
	public static final String bggGameTypeKeyFamily         = "family";
	public static final String bggGameTypeKeyParty          = "party";
	public static final String bggGameTypeKeyStrategy       = "strategy";
	public static final String bggGameTypeKeyThematic       = "thematic";
	public static final String bggGameTypeKeyWargame        = "wargame";

	/**
	 * The game types we support
	 */
	public static String[] allTypeKeys() {
		// A new array is built on each call, so a caller that reorders or overwrites it does not
		// affect other callers.
		return new String[]{
				bggGameTypeKeyAbstract,
				bggGameTypeKeyChildren,
				bggGameTypeKeyCustomizable,
				bggGameTypeKeyFamily,
				bggGameTypeKeyParty,
				bggGameTypeKeyStrategy,
				bggGameTypeKeyThematic,
				bggGameTypeKeyWargame
		};
	}

	/*
	 * Game types filter parameter keys
	 */
	public static final String POSITIVE_ITEMS = "positiveItems";
	/**
	 * The list setters and getters below store and read the three lists under these parameter
	 * names.
	 */
	public static final String NEGATIVE_ITEMS = "negativeItems";
	public static final String MUST_HAVE_ITEMS = "mustHaveItems";

	@Override
	public String filterWhereClause(boolean noGroupBy) {
		// A null result tells the caller to add no condition for this rule.
		if ( !this.isEnabled() ) return null;

		// A game has a type if its rank column for that type is greater than 0

		List<String> whereClauses = new ArrayList<>();

		List<String> posItems = this.getPositiveItems();
		List<String> negItems = this.getNegativeItems();
		List<String> mustHaveItems = this.getMustHaveItems();

		// Each must-have type gets its own test, so once the tests are joined with AND, every
		// must-have type is required.
		if ( !mustHaveItems.isEmpty() ) {
			for (String item : mustHaveItems) {
				String col = GameHelper.filterRankColumnName(item);
				whereClauses.add(" " + col + " > 0 ");
			}
		}

		if ( !posItems.isEmpty() ) {
			List<String> otherClauses = new ArrayList<>();

			for (String item : posItems) {
				// Must-haves are skipped here so the OR group holds only optional types; e.g.
				// positives [family, party] with must-have [family] leave a single party test
				// ANDed with the family test.
				if (mustHaveItems.contains(item)) continue; // this was already added as a must-have

				String col = GameHelper.filterRankColumnName(item);
				otherClauses.add(" " + col + " > 0 ");
			}

			// If every positive was also a must-have, otherClauses is empty and nothing is added.
			if (otherClauses.size() == 1) {
				// For one clause, just add the clause itself
				whereClauses.add(otherClauses.get(0));
			} else if (otherClauses.size() > 1) {
				// Add an OR clause. Use parenthesis around the group so it doesn't
				// affect anything else.
				StringBuilder orClause = new StringBuilder(" (");
				// The parentheses keep the ORs from mixing with the surrounding ANDs; two
				// positives give " ( <col1> > 0  OR  <col2> > 0 ) ".
				orClause.append(otherClauses.get(0));
				for (int i = 1; i < otherClauses.size(); i++) {
					orClause.append(" OR ").append(otherClauses.get(i));
				}
				orClause.append(") ");
				whereClauses.add(orClause.toString());
			}
		}

		if ( !negItems.isEmpty() ) {
			for (String item : negItems) {
				String col = GameHelper.filterRankColumnName(item);
				// A game lacks a type when its rank column for that type is NULL or 0, so both
				// cases are tested.
				whereClauses.add(" (" + col + " IS NULL OR " + col + " = 0) ");
			}
		}

		// Now decide how to combine the clauses
		if (whereClauses.isEmpty()) {
			return null;
		} else if (whereClauses.size() == 1) {
			return whereClauses.get(0);
		} else {
			// For example, one must-have, two other positives and one negative give "<must> AND
			// (<p1> OR <p2>) AND (<neg> IS NULL OR <neg> = 0)".
			StringBuilder clause = new StringBuilder(whereClauses.get(0));
			for(int i = 1; i < whereClauses.size(); i++) {
				clause.append(" AND ").append(whereClauses.get(i));
			}
			return clause.toString();
		}
	}

	@Override
	public String filterHavingClause(boolean isGroupBy) {
		return null;
	}

	@Override
	public List<String> filterWhereArgs(boolean noGroupBy) {
		// The clause holds column names and literals only, with no ? placeholders, so there are no
		// arguments to bind.
		return null;
	}

	@Override
	public String getActiveFilterText(Context context) {
		// A single positive or negative type is named, while several are only counted, keeping the
		// status text short.
		final int posCount = this.getPositiveItems().size();
		final int negCount = this.getNegativeItems().size();
		final int mustHaveCount = this.getMustHaveItems().size();

		StringBuilder sb = new StringBuilder();
		if (posCount > 0) {
			if (posCount == 1) {
				String gameTypeKey = this.getPositiveItems().get(0);
				sb.append(context.getString(getGameTypeTransKey(gameTypeKey))); // gameType
			} else {
				sb.append(String.format(context.getString(R.string.n_classifications), posCount)); // posClasses
			}
		}
		// The must-have note appears when several types are positive and any of them is a must-have.
		if (mustHaveCount > 0 && posCount > 1) {
			// Only the counts are compared: 3 positives with 3 must-haves give the plain "must
			// have" note, while 3 positives with 1 must-have give the counted form.
			if (mustHaveCount == posCount) {
				sb.append(String.format(", %1$s", context.getString(R.string.filter_status_must_have))); // "must have"
			} else {
				sb.append(String.format(", %1$s", String.format(context.getString(R.string.filter_status_of_which_n_must_have), mustHaveCount))); // ofMustHave
			}
		}
		if (negCount > 0) {
			// The comma is added only when positive text precedes it.
			if (posCount > 0) sb.append(", ");
			if (negCount == 1) {
				String gameTypeKey = this.getNegativeItems().get(0);
				String tmpType = context.getString(getGameTypeTransKey(gameTypeKey));
				sb.append(String.format(context.getString(R.string.filter_status_not_x), tmpType)); // "not <type>"
			} else {
				sb.append(String.format(context.getString(R.string.n_excluded), negCount)); // 2 excluded
			}
		}
		// An empty builder means no positive or negative type is selected.
		if (sb.length() == 0) sb.append(context.getString(R.string.any)); // "Any"
		return sb.toString();
	}

	@Override
	public SpannedString getFullActiveFilterText(Context context) {
		SpannableStringBuilder str = new SpannableStringBuilder();

		// All three lists go to the shared helper; a null is passed as its fourth argument, and
		// the helper may return an empty string.
		str.append(getFullFilterListMustPosNegType(
				this.getMustHaveItems(), this.getPositiveItems(), this.getNegativeItems(), null, context)); // could be an empty string

		if (str.length() == 0) {
			str.append(context.getString(R.string.any)); // "Any"
		}
		return new SpannedString(str);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.filter_title_classification); // "Classification"
	}

	@Override
	public String getLabel(Context context, String defaultLabel) {
		final int posCount = this.getPositiveItems().size();
		final int negCount = this.getNegativeItems().size();
		final int mustHaveCount = this.getMustHaveItems().size();
		// When no list has entries, the caller's label wins over "Any".
		if (posCount == 0 && negCount == 0 && mustHaveCount == 0) {
			// Nothing filtered for
			return (defaultLabel != null)? defaultLabel : context.getString(R.string.any); // "Any"
		} else {
			StringBuilder sb = new StringBuilder();
			// The compact form is "positives (must-haves) / negatives"; e.g. 3 positives, 1
			// must-have and 2 negatives give "3 (1) / 2", and the bracket is omitted when there
			// are no must-haves.
			sb.append(posCount);
			if (mustHaveCount > 0) {
				sb.append(" (").append(mustHaveCount).append(")");
			}
			sb.append(" / ").append(negCount);
			return sb.toString();
		}
	}

	@Override
	public String getNameForListKeyWithType(Object listKey, String text, Context context) {
		// The cast expects list keys to be type-key strings like the constants above.
		final String gameTypeKey = (String)listKey;
		return context.getString(getGameTypeTransKey(gameTypeKey));
	}

	public static int getGameTypeTransKey(String gameTypeKey) {
		final int gameTypeLabel;
		// A null key maps to the overall label, and so does any key not among the eight constants.
		if (gameTypeKey == null) {
			gameTypeLabel = R.string.rank_filter_overall; // "Overall"
		} else {
			if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyAbstract)) {
				gameTypeLabel = R.string.game_type_abstract;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyChildren)) {
				gameTypeLabel = R.string.game_type_children;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyCustomizable)) {
				gameTypeLabel = R.string.game_type_customizable;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyFamily)) {
				gameTypeLabel = R.string.game_type_family;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyParty)) {
				gameTypeLabel = R.string.game_type_party;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyStrategy)) {
				gameTypeLabel = R.string.game_type_strategy;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyThematic)) {
				gameTypeLabel = R.string.game_type_thematic;
			} else if (gameTypeKey.equals(FilterRuleBggType.bggGameTypeKeyWargame)) {
				gameTypeLabel = R.string.game_type_wargame;
			} else {
				gameTypeLabel = R.string.rank_filter_overall; // "Overall"
			}
		}
		return gameTypeLabel;
	}

	/**
	 * Indicates if a selection has been made in any field.
	 * @return true if a selection has been made, false otherwise.
	 */
	public boolean hasSelection() {
		final int posCount = this.getPositiveItems().size();
		final int negCount = this.getNegativeItems().size();
		final int mustHaveCount = this.getMustHaveItems().size();
		return (posCount != 0 || negCount != 0 || mustHaveCount != 0);
	}

	public void setPositiveItems(List<String> positiveItems) {
		// A null argument is stored as an empty list, so the stored value still reads as "no
		// selection".
		this.setParameter(POSITIVE_ITEMS, positiveItems != null? positiveItems : Collections.emptyList());
	}

	public void setNegativeItems(List<String> negativeItems) {
		this.setParameter(NEGATIVE_ITEMS, negativeItems != null? negativeItems : Collections.emptyList());
	}

	public void setMustHaveItems(List<String> mustHaveItems) {
		this.setParameter(MUST_HAVE_ITEMS, mustHaveItems != null? mustHaveItems : Collections.emptyList());
	}

	public List<String> getPositiveItems() {
		final Object value = this.getParameter(POSITIVE_ITEMS);
		// Any missing or non-List value reads as an empty list, which lets callers use size() and
		// isEmpty() without null checks.
		return (value instanceof List)? (List)value : Collections.emptyList();
	}

	public List<String> getNegativeItems() {
		final Object value = this.getParameter(NEGATIVE_ITEMS);
		return (value instanceof List)? (List)value : Collections.emptyList();
	}

	public List<String> getMustHaveItems() {
		final Object value = this.getParameter(MUST_HAVE_ITEMS);
		return (value instanceof List)? (List)value : Collections.emptyList();
	}
}
