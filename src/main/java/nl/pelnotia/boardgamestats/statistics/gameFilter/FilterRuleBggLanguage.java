/*
 * Filters games by language in two stages: filterWhereClause builds an SQL condition from the
 * dependence level (atMost) and minimum vote count, and postFilterMatchFunction checks each game's
 * languages against positive, must-have and negative lists. The languages come from the
 * "VersionLanguages" metadata of the game's copies. filterWhereClause refills currentWhereArgs as
 * a side effect, so filterWhereArgs only matches the clause when called after it for the same
 * settings. All settings are stored as parameters under the string keys, and the text methods turn
 * them into labels and summaries.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleBggLanguage extends BggFilterRule<FilterRuleBggLanguage> {
	/**
	 * Arguments for the clause last built by filterWhereClause, in the same order as its clause
	 * parts; cleared and refilled on every enabled call.
	 */
	private List<String> currentWhereArgs = new ArrayList<>();

	public static final String POSITIVE_ITEMS = "positiveItems";
	public static final String NEGATIVE_ITEMS = "negativeItems";
	public static final String MUST_HAVE_ITEMS = "mustHaveItems";
	public static final String MIN_VOTES = "minVotes";
	public static final String AT_MOST = "atMost";

	/**
	 * Returns true when the rule is disabled, or when the positive and negative lists are both
	 * empty, even if must-have items are set. Otherwise it collects every copy's languages into
	 * one set, then rejects on any negative, requires every must-have, and requires at least one
	 * positive that is not also a must-have. Example: positives [English, German], must-have
	 * [English], copy "English, French" gives {English, French}; the must-have passes, only German
	 * counts as a positive, itemCount 1 and matchCount 0, so false.
	 */
	@Override
	public boolean postFilterMatchFunction(Game game) {
		if (!isEnabled()) {
			return true;
		}
		List<String> posItems = getPositiveItems();
		List<String> negItems = getNegativeItems();
		List<String> bothItems = getMustHaveItems();

		if (posItems.isEmpty() && negItems.isEmpty()) {
			return true;
		}
		HashSet<String> allLanguages = new HashSet<>();
		for (GameCopy copy : game.getCopies()) {
			String metaString = (String) copy.getMeta("VersionLanguages");
			if (metaString != null && !metaString.isEmpty()) {
				// Splitting on commas and trimming turns "English, German" into two entries; later
				// matching is exact and case-sensitive.
				String[] items = metaString.split(",");
				for (String item : items) {
					item = item.trim();
					allLanguages.add(item);
				}
			}
		}
		// Check for any negatives present
		if (!negItems.isEmpty()) {
			for (String label : negItems) {
				if (allLanguages.contains(label)) {
					return false;
				}
			}
		}
		// Check for all in boths also present
		if (!bothItems.isEmpty()) {
			// A game with no recorded languages cannot satisfy any must-have.
			if (allLanguages.isEmpty()) {
				return false;
			}
			for (String label : bothItems) {
				if (!allLanguages.contains(label)) {
					return false;
				}
			}
		}
		// If any items in positive, require one
		if (!posItems.isEmpty()) {
			if (allLanguages.isEmpty()) {
				return false;
			}
			// When every positive is also a must-have, itemCount stays 0 and this check passes,
			// since those items were already required above.
			int itemCount = 0, matchCount= 0;
			for (String label : posItems) {

				// Only check non-both items (otherwise they'd be double)
				if (!bothItems.contains(label)) {
					itemCount++;
					if (allLanguages.contains(label)) {
						matchCount++;
					}
				}
			}
			if (itemCount > 0 && matchCount == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * No HAVING clause; the result is null whatever inverted is.
	 */
	public String filterHavingClause(boolean inverted) {
		return null;
	}

	@Override
	public String getNameForListKeyWithType(Object key, String listType, Context context) {
		return (String) key;
	}

	/**
	 * inverted is ignored. Only an atMost of 1 to 4 adds the poll condition, with atMost as its
	 * argument; minVotes adds a second condition only then. Example: atMost 3 and minVotes 10 give
	 * the two parts joined by " AND " and arguments ["3", "10"]. The language lists play no part
	 * here; they are applied in postFilterMatchFunction.
	 */
	@Override
	public String filterWhereClause(boolean inverted) {
		if (!isEnabled()) {
			return null;
		}
		List<String> whereClauseParts = new ArrayList<>();
		currentWhereArgs.clear();

		// Perform the simple (non-positive/negative options)
		Integer atMost = getAtMost();
		Integer minVotes = getMinimumVotes();
		// The same 1 to 4 range is checked in the text methods and hasSelection, so values outside
		// it act as "no dependence limit" everywhere.
		if (atMost != null && atMost > 0 && atMost < 5) {
			String clause = GameHelper.filterWhereClauseForLanguagePoll();
			whereClauseParts.add(clause);
			currentWhereArgs.add("" + atMost);
			// minVotes adds a condition only alongside a valid atMost, as the filter texts show it.
			if (minVotes != null && minVotes > 0) {
				clause = GameHelper.filterWhereClauseForLanguageVotes();
				whereClauseParts.add(clause);
				currentWhereArgs.add("" + minVotes);
			}
		}

		if (whereClauseParts.isEmpty()) {
			return null;
		} else if (whereClauseParts.size() == 1) {
			return whereClauseParts.get(0);
		} else {
			StringBuilder clause = new StringBuilder(whereClauseParts.get(0));
			for (int i = 1; i < whereClauseParts.size(); i++) {
				clause.append(" AND ").append(whereClauseParts.get(i));
			}
			return clause.toString();
		}
	}

	/**
	 * Returns the list filterWhereClause filled, so filterWhereClause must run first for the
	 * arguments to fit the clause.
	 */
	@Override
	public List<String> filterWhereArgs(boolean inverted) {
		return currentWhereArgs;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.settings_title_language);
	}

	/**
	 * Format is "positives (must-haves) / negatives", e.g. 3 positives, 1 must-have and 2
	 * negatives give "3 (1) / 2". The dependence level is not counted here.
	 */
	@Override
	public String getLabel(Context context, String emptyText) {
		int posItemCount = getPositiveItems().size();
		int negItemCount = getNegativeItems().size();
		int matchCount = getMustHaveItems().size();
		if (posItemCount == 0 && negItemCount == 0 && matchCount == 0) {
			if (emptyText != null) {
				return emptyText;
			}
			return context.getString(R.string.any);
		}
		StringBuilder label = new StringBuilder();
		label.append(posItemCount);
		if (matchCount > 0) {
			label.append(" (").append(matchCount).append(")");
		}
		label.append(" / ").append(negItemCount);
		return label.toString();
	}

	/**
	 * A single positive is shown by name, otherwise as a count. The must-have note appears only
	 * with more than one positive. Exclusions come after a comma, and a valid atMost adds ". "
	 * plus the dependence text and an optional vote count. With nothing set the result is the
	 * "any" string.
	 */
	@Override
	public String getActiveFilterText(Context context) {
		int posItemCount = getPositiveItems().size();
		int negItemCount = getNegativeItems().size();
		int bothItemCount = getMustHaveItems().size();
		Integer atMost = getAtMost();
		Integer minVotes = getMinimumVotes();

		StringBuilder activeFilterText = new StringBuilder();
		if (posItemCount > 0) {
			activeFilterText.append(posItemCount == 1 ? getPositiveItems().get(0) : String.format(context.getString(R.string.n_languages), posItemCount));
		}
		// Add a description for bothItems
		if (bothItemCount > 0 && posItemCount > 1) {
			if (bothItemCount == posItemCount) {
				activeFilterText.append(String.format(", %1$s", context.getString(R.string.filter_status_must_have)));
			} else {
				String mustHaveDescr = String.format(context.getString(R.string.filter_status_of_which_n_must_have), bothItemCount);
				activeFilterText.append(String.format(", %1$s", mustHaveDescr));
			}
		}

		if (negItemCount > 0) {
			if (posItemCount > 0) {
				activeFilterText.append(", ");
			}
			activeFilterText.append(negItemCount == 1 ? String.format(context.getString(R.string.filter_status_not_x), getNegativeItems().get(0)) : String.format(context.getString(R.string.n_excluded), negItemCount));
		}
		if (atMost != null && atMost > 0 && atMost < 5) {
			if (activeFilterText.length() > 0) {
				activeFilterText.append(". ");
			}
			activeFilterText.append(getDependenceString(context, atMost));


			if (minVotes != null && minVotes > 0) {
				activeFilterText.append(", ");
				activeFilterText.append(String.format(context.getString(R.string.filter_status_n_plus_votes), minVotes));
			}
		}

		if (activeFilterText.length() == 0) {
			return context.getString(R.string.any);
		}
		return activeFilterText.toString();
	}

	/**
	 * Maps 1, 2, 3 and 4 to no, low, medium and high dependence; anything else, including null, to
	 * the "any dependence" text.
	 */
	private String getDependenceString(Context context, Integer atMost) {
		if (atMost == null || atMost < 1 || atMost > 4) {
			return context.getString(R.string.language_any_dependence);
		}
		if (atMost == 1) {
			return context.getString(R.string.language_no_dependence);
		} else if (atMost == 2) {
			return context.getString(R.string.language_low_dependence);
		} else if (atMost == 3) {
			return context.getString(R.string.language_medium_dependence);
		} else {
			return context.getString(R.string.language_high_dependence);
		}

	}


	/**
	 * Lists the languages through the shared must/positive/negative helper with a null list type,
	 * then adds the dependence line on a new line when atMost is valid.
	 */
	@Override
	public SpannedString getFullActiveFilterText(Context context) {
		List<String> positives = getPositiveItems();
		List<String> mustHaves = getMustHaveItems();
		List<String> negatives = getNegativeItems();
		Integer atMost = getAtMost();
		Integer minVotes = getMinimumVotes();

		SpannableStringBuilder fullText = new SpannableStringBuilder();
		SpannedString fullList = getFullFilterListMustPosNegType(mustHaves, positives, negatives, null, context);
		fullText.append(fullList);
		if (atMost != null && atMost > 0 && atMost < 5) {
			if (fullText.length() > 0) {
				fullText.append(new SpannedString("\n"));
			}
			fullText.append(new SpannedString(getDependenceString(context, atMost)));
			if (minVotes != null && minVotes > 0) {
				fullText.append(new SpannedString(", "));
				SpannedString minVotesText = new SpannedString(String.format(context.getString(R.string.filter_status_n_plus_votes), minVotes));
				fullText.append(minVotesText);
			}
		}
		if (fullText.length() == 0) {
			return new SpannedString(context.getString(R.string.any));
		}

		return new SpannedString(fullText);
	}

	/**
	 * Unlike getLabel, a valid atMost alone counts as a selection; minVotes alone does not.
	 */
	public boolean hasSelection() {
		int posItemCount = getPositiveItems().size();
		int negItemCount = getNegativeItems().size();
		int matchCount = getMustHaveItems().size();
		Integer atMost = getAtMost();
		return posItemCount != 0 || negItemCount != 0 || matchCount != 0 || (atMost != null && (atMost > 0 && atMost < 5));
	}


    /**
     * Returns the stored list as it is when the parameter is a List, else an empty list; element
     * types are not checked.
     */
    @SuppressWarnings("unchecked")
	public List<String> getPositiveItems() {
        Object value = getParameter(POSITIVE_ITEMS);
        if (value instanceof List) {
            return (List<String>) value;
        }
        return Collections.emptyList();
    }

    /**
     * Null is stored as an empty list, so the getters never see a null list here.
     */
    public void setPositiveItems(List<String> items) {
        setParameter(POSITIVE_ITEMS, items == null ? Collections.EMPTY_LIST : items);
    }

    @SuppressWarnings("unchecked")
	public List<String> getNegativeItems() {
        Object value = getParameter(NEGATIVE_ITEMS);
        if (value instanceof List) {
            return (List<String>) value;
        }
        return Collections.emptyList();
    }

    public void setNegativeItems(List<String> items) {
    	setParameter(NEGATIVE_ITEMS, items == null ? Collections.EMPTY_LIST : items);
    }

    @SuppressWarnings("unchecked")
	public List<String> getMustHaveItems() {
        Object value = getParameter(MUST_HAVE_ITEMS);
        if (value instanceof List) {
            return (List<String>) value;
        }
        return Collections.emptyList();
    }

    public void setMustHaveItems(List<String> items) {
        setParameter(MUST_HAVE_ITEMS, items == null ? Collections.EMPTY_LIST : items);
    }

    /**
     * Null when unset or not an Integer, which the callers treat as "no minimum".
     */
    public Integer getMinimumVotes() {
    	Object value = getParameter(MIN_VOTES);
    	if (value instanceof Integer) {
    		return (Integer) value;
    	}
    	return null;
    }

    public void setMinimumVotes(Integer minVotes) {
        setParameter(MIN_VOTES, minVotes);
    }

    /**
     * Null when unset or not an Integer; callers only act on values 1 to 4.
     */
    public Integer getAtMost() {
    	Object value = getParameter(AT_MOST);
    	if (value instanceof Integer) {
    		return (Integer) value;
    	}
    	return null;
    }

    public void setAtMost(Integer atMost) {
        setParameter(AT_MOST, atMost);
    }
}
