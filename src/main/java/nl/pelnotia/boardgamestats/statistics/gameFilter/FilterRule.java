/*
 * Contract for game filter rules. Each rule yields WHERE and HAVING clause fragments and the
 * arguments for the WHERE clause, each method taking a negate flag. A rule round-trips through
 * JSON via jsonObject and fillInstance. The FilterType enum names the kinds of filter, and two
 * static helpers tell which kinds are list filters and map them onto FilterRuleBggList list types.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface FilterRule<T> {


	public static enum FilterType {
    STD_FILTER_COLLECTION,
    STD_FILTER_PLAYS,
    STD_FILTER_PLAYING_TIME,
    STD_FILTER_TAGS,

    BGG_FILTER_PLAYER_COUNT_COMBINED,
    BGG_FILTER_MIN_AGE,
    BGG_FILTER_YEAR,
    BGG_FILTER_WEIGHT,
    BGG_FILTER_BGG_RATING,
    BGG_FILTER_DESIGNER,
    BGG_FILTER_ARTIST,
    BGG_FILTER_PUBLISHER,
    BGG_FILTER_CATEGORY,
    BGG_FILTER_MECHANIC,
    BGG_FILTER_FAMILY,
    BGG_FILTER_PRIMARY_PUBLISHER,
    BGG_FILTER_LANGUAGE,
    BGG_FILTER_GAME_TYPE,

    ADV_FILTER_TYPE,
    ADV_FILTER_ACQUISITION_DATE,
    ADV_FILTER_PRIMARY_PUBLISHER,
    
    NONE,
	}

	/**
	 * True for exactly the seven BGG list kinds: designer, artist, publisher, category, mechanic,
	 * family and primary publisher.
	 */
	public static boolean isListFilter(FilterType type) {
		if (type == FilterType.BGG_FILTER_DESIGNER
				|| type == FilterType.BGG_FILTER_ARTIST
				|| type == FilterType.BGG_FILTER_PUBLISHER
				|| type == FilterType.BGG_FILTER_CATEGORY
				|| type == FilterType.BGG_FILTER_MECHANIC
				|| type == FilterType.BGG_FILTER_FAMILY
				|| type == FilterType.BGG_FILTER_PRIMARY_PUBLISHER) {
			return true;
		}
		return false;
	}

	/**
	 * Any kind without a list type, NONE included, falls back to designer, so call isListFilter
	 * first when the difference matters.
	 */
	public static FilterRuleBggList.BggFilterListType filterListTypeForFilterType(
			FilterType type) {
		if (type == FilterType.BGG_FILTER_DESIGNER) {
			return FilterRuleBggList.BggFilterListType.designer;
		} else if (type == FilterType.BGG_FILTER_ARTIST) {
			return FilterRuleBggList.BggFilterListType.artist;
		} else if (type == FilterType.BGG_FILTER_PUBLISHER) {
			return FilterRuleBggList.BggFilterListType.publisher;
		} else if (type == FilterType.BGG_FILTER_CATEGORY) {
			return FilterRuleBggList.BggFilterListType.category;
		} else if (type == FilterType.BGG_FILTER_MECHANIC) {
			return FilterRuleBggList.BggFilterListType.mechanic;
		} else if (type == FilterType.BGG_FILTER_FAMILY) {
			return FilterRuleBggList.BggFilterListType.family;
		} else if (type == FilterType.BGG_FILTER_PRIMARY_PUBLISHER) {
			return FilterRuleBggList.BggFilterListType.primaryPublisher;
		} else {
			return FilterRuleBggList.BggFilterListType.designer;
		}
	}

	/**
	 * Reads the rule settings from a JSON object; the result is typed as the concrete rule.
	 */
	public T fillInstance(JSONObject filterObject) throws JSONException;

	public String filterHavingClause(boolean negate);

	public String filterWhereClause(boolean negate);

	// Arguments to give to the above where clause
	public List<String> filterWhereArgs(boolean negate);

	public JSONObject jsonObject() throws JSONException;
	
}
