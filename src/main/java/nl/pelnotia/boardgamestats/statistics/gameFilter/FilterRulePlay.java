/*
 * Represents one play-based game filter rule. The rule asks whether, and how often, a game has
 * been played, and it can be narrowed by a date range or period, by a set of players, and by
 * leaving out expansion plays. Rules are read from JSON through fillInstance and written back
 * through jsonObject, and labelForRules sums up a list of them in a short label. A rule with no
 * players, no dates and expansions included counts as simple. Outside advanced mode a simple rule
 * yields only a HAVING clause on the play count; every other case is left to filterWhereClause.
 * That method may overwrite the stored dates from a period selection, which can change whether the
 * rule is simple on later calls.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterRulePlay implements FilterRule<FilterRulePlay>, Serializable {

	private static final String RULE_TYPE = "ruleType";
	private static final String COUNT_PLAYS = "countPlays";
	private static final String FROM_DATE = "fromDate";
	private static final String TO_DATE = "toDate";
	private static final String PERIOD_SELECTION = "periodSelection";
	private static final String FILTER_PERIOD_TITLE = "filterPeriodTitle";
	private static final String WITH_PLAYER_UUIDS = "withPlayerUuids";
	private static final String WITH_PLAYER_AND = "withPlayerAnd";
	private static final String WITH_PLAYER_EXACT = "withPlayerExact";
	private static final String EXCLUDE_EXPANSION_PLAYS = "excludeExpansionPlays";

	public static final int PLAY_RULE_DEFAULT_AT_LEAST_COUNT = 5;
	public static final int PLAY_RULE_DEFAULT_AT_MOST_COUNT = 25;

	public static final int PLAY_RULE_TYPE_ANY = 0;
	public static final int PLAY_RULE_TYPE_NONE = 1;
	public static final int PLAY_RULE_TYPE_AT_LEAST = 2;
	public static final int PLAY_RULE_TYPE_AT_MOST = 3;

	/**
	 * Dates are stored in JSON as text in this pattern, using US locale digits and the device's
	 * default time zone; fillInstance and jsonObject share it so dates round-trip.
	 */
	private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * One of the PLAY_RULE_TYPE_ constants; when SQL is built, ANY becomes at-least-1 and NONE
	 * becomes at-most-0.
	 */
	private int ruleType = PLAY_RULE_TYPE_ANY;
	/**
	 * Null means the type's default is used when SQL is built: 5 for at least, 25 for at most.
	 */
	private Integer countPlays;
	private Date fromDate;
	private Date toDate;
	/**
	 * Ordinal of a FilterDateFragment period; any value other than the special-period ordinal
	 * makes filterWhereClause recompute fromDate and toDate from it.
	 */
	private Integer periodSelection;
	private String filterPeriodTitle;
	private List<String> withPlayerUuids = new ArrayList<String>();
	private Boolean withPlayerAnd = Boolean.FALSE;
	private Boolean withPlayerExact = Boolean.FALSE;
	private Boolean excludeExpansionPlays = Boolean.FALSE;

	/**
	 * Fills a fresh instance for each array element; an element that is not a JSON object makes
	 * the whole call throw JSONException.
	 */
	static List<FilterRulePlay> createInstances(JSONArray array) throws JSONException {
		List<FilterRulePlay> list = new ArrayList<FilterRulePlay>();
		for (int i = 0; i < array.length(); ++i) {
			list.add(new FilterRulePlay().fillInstance(array.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * Return a short label describing the given rules
	 */
	public static String labelForRules(Context context, List<FilterRulePlay> rules) {
		// Only a lone ANY or NONE rule gets these fixed labels; in a longer list those types are
		// ignored by the loop below.
		if (rules.size() == 1 && rules.get(0).getRuleType() == PLAY_RULE_TYPE_ANY) {
			return String.format(context.getString(R.string.nplus_plays), 1);
		}

		if (rules.size() == 1 && rules.get(0).getRuleType() == PLAY_RULE_TYPE_NONE) {
			return context.getString(R.string.plays_none_cap);
		}

		FilterRulePlay atLeastRule = null;
		FilterRulePlay atMostRule = null;
		// Only simple rules are considered, and when several share a type the last one wins.
		for (FilterRulePlay r : rules) {
			if (r.isSimplePlayCountRule()) {
				if (r.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST) {
					atLeastRule = r;
				}
				else if (r.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_MOST) {
					atMostRule = r;
				}
			}
		}

		// Example: at least 3 and at most 10 gives the x_y_plays label with 3 and 10, and 1 and 1
		// gives "once". Both counts are unboxed here, so each rule in the pair needs a non-null
		// count.
		if (atLeastRule != null && atMostRule != null) {
			int atLeast = atLeastRule.getCountPlays();
			int atMost = atMostRule.getCountPlays();

			if (atLeast == 0 && atMost == 0) {
				return context.getString(R.string.plays_none_cap);
			}
			else if (atLeast == 1 && atMost == 1) {
				return context.getString(R.string.once);
			}
			else if (atMost == 100000) {
				return String.format(context.getString(R.string.nplus_plays), atLeast);
			}
			else {
				return String.format(context.getString(R.string.x_y_plays), atLeast, atMost);
			}
		}

		// advanced
		return context.getString(R.string.advanced);
	}

	public FilterRulePlay countPlays(Integer countPlays) {
		setCountPlays(countPlays);
		return this;
	}

	public FilterRulePlay excludeExpansionPlays(Boolean excludeExpansionPlays) {
		setExcludeExpansionPlays(excludeExpansionPlays);
		return this;
	}

	@Override
	public FilterRulePlay fillInstance(JSONObject jsonObject) throws JSONException {

		// Every key is optional; a missing key leaves the field's current value, so the field
		// initialisers act as defaults for partial JSON.
		if (jsonObject.has(RULE_TYPE)) {
			this.ruleType = jsonObject.getInt(RULE_TYPE);
		}

		if (jsonObject.has(COUNT_PLAYS)) {
			this.countPlays = jsonObject.getInt(COUNT_PLAYS);
		}

		if (jsonObject.has(WITH_PLAYER_AND)) {
			this.withPlayerAnd = FilterDefinition.toBool(jsonObject.get(WITH_PLAYER_AND));
		}

		if (jsonObject.has(WITH_PLAYER_EXACT)) {
			this.withPlayerExact = FilterDefinition.toBool(jsonObject.get(WITH_PLAYER_EXACT));
		}

		if (jsonObject.has(PERIOD_SELECTION)) {
			this.periodSelection = jsonObject.getInt(PERIOD_SELECTION);
		}

		if (jsonObject.has(FILTER_PERIOD_TITLE)) {
			this.filterPeriodTitle = jsonObject.getString(FILTER_PERIOD_TITLE);
		}

		if (jsonObject.has(EXCLUDE_EXPANSION_PLAYS)) {
			this.excludeExpansionPlays = FilterDefinition.toBool(jsonObject.get(EXCLUDE_EXPANSION_PLAYS));
		}

		if (jsonObject.has(WITH_PLAYER_UUIDS)) {
			// The list is replaced only when the key is present, and it is cleared first so
			// reading into an existing instance does not append to old UUIDs.
			this.withPlayerUuids.clear();

			JSONArray array = jsonObject.getJSONArray(WITH_PLAYER_UUIDS);
			for (int i = 0; i < array.length(); ++i) {
				this.withPlayerUuids.add(array.getString(i));
			}
		}

		// A malformed date is logged and skipped rather than failing the load. If fromDate fails,
		// toDate is not read either, and the rest of the rule is still returned.
		try {
			if (jsonObject.has(FROM_DATE)) {
				fromDate = jsonDateTimeFormat.parse(jsonObject.getString(FROM_DATE));
			}

			if (jsonObject.has(TO_DATE)) {
				toDate = jsonDateTimeFormat.parse(jsonObject.getString(TO_DATE));
			}
		}
		catch (Exception e) {
			Log.w(getClass().getName(), "Could not parse fromDate or toDate from FilterRulePlay json");
		}

		return this;
	}

	@Override
	public String filterHavingClause(boolean advanced) {
		// Only simple rules outside advanced mode produce a HAVING clause; every other case
		// returns null here and is handled by filterWhereClause.
		if (isSimplePlayCountRule() && !advanced) {
			int ruleType = this.ruleType;
			Integer countPlays = this.countPlays;

			// Only locals are rewritten, so the stored rule is unchanged; a NONE rule, for
			// example, reaches GameHelper as an at-most comparison with 0.
			if (this.ruleType == PLAY_RULE_TYPE_ANY) {
				ruleType = PLAY_RULE_TYPE_AT_LEAST; // at least one play
				countPlays = 1;
			}
			if (this.ruleType == PLAY_RULE_TYPE_NONE) {
				ruleType = PLAY_RULE_TYPE_AT_MOST; // no plays
				countPlays = 0;
			}

			// A null count falls back to the type default, so an at-least rule without a count
			// filters on at least 5 plays.
			if (countPlays == null) {
				if (ruleType == PLAY_RULE_TYPE_AT_LEAST) {
					countPlays = PLAY_RULE_DEFAULT_AT_LEAST_COUNT;
				}
				else if (ruleType == PLAY_RULE_TYPE_AT_MOST) {
					countPlays = PLAY_RULE_DEFAULT_AT_MOST_COUNT;
				}
			}

			if (fromDate != null || toDate != null || !withPlayerUuids.isEmpty()) {
				Log.w(getClass().getName(), "FilterRulePlay ignores set fromDate, toDate or players in this version");
			}

			boolean noAdditionalParameters = fromDate == null
					&& toDate == null
					&& withPlayerUuids.isEmpty();

			// The first argument selects the comparison: false for at least, true for at most. A
			// rule type outside the four constants reaches the final null return.
			if (ruleType == PLAY_RULE_TYPE_AT_LEAST) {
				return GameHelper.filterHavingClauseForPlayCount(false, countPlays, noAdditionalParameters);
			}

			if (ruleType == PLAY_RULE_TYPE_AT_MOST) {
				return GameHelper.filterHavingClauseForPlayCount(true, countPlays, noAdditionalParameters);
			}
		}

		return null;
	}

	@Override
	public List<String> filterWhereArgs(boolean forAdvanced) {
		return null;
	}

	@Override
	public String filterWhereClause(boolean advanced) {
		// Mirrors filterHavingClause: simple rules outside advanced mode are covered by the HAVING
		// clause instead.
		if (isSimplePlayCountRule() && !advanced) {
			return null;
		}

		// A preset period overwrites the stored dates each time this runs, so jsonObject writes
		// those dates afterwards, and non-null dates make isSimplePlayCountRule return false.
		if (periodSelection != null && periodSelection != FilterDateFragment.TimePeriodSelection.kSpecialPeriod
				.ordinal()) {
			Date[] dates = FilterDateFragment.getFromToDateForPeriodSetting(periodSelection);
			fromDate = dates[0];
			toDate = dates[1];
		}

		int ruleType = this.ruleType;
		Integer countPlays = this.countPlays;

		if (this.ruleType == PLAY_RULE_TYPE_ANY) {
			ruleType = PLAY_RULE_TYPE_AT_LEAST; // at least one play
			countPlays = 1;
		}
		if (this.ruleType == PLAY_RULE_TYPE_NONE) {
			ruleType = PLAY_RULE_TYPE_AT_MOST; // no plays
			countPlays = 0;
		}

		// Unlike filterHavingClause, a null count with any other rule type still gets a value, 1.
		if (countPlays == null) {
			if (ruleType == PLAY_RULE_TYPE_AT_LEAST) {
				countPlays = PLAY_RULE_DEFAULT_AT_LEAST_COUNT;
			}
			else if (ruleType == PLAY_RULE_TYPE_AT_MOST) {
				countPlays = PLAY_RULE_DEFAULT_AT_MOST_COUNT;
			}
			else {
				countPlays = 1;
			}
		}

		// Player filtering stays off (null ids, both flags false) unless UUIDs are set and a main
		// activity is available for the lookup.
		List<Long> playerIds = null;
		boolean playerAnd = false;
		boolean playerExact = false;

		if (!withPlayerUuids.isEmpty() && AppUtils.getMainActivity() != null) {
			playerIds = new ArrayList<Long>();
			playerAnd = withPlayerAnd;
			playerExact = withPlayerExact;

			// UUIDs that do not resolve to a player are skipped, so if none resolve, an empty id
			// list is passed rather than null.
			for (String uuid : withPlayerUuids) {
				Player player = Player.getInstance(AppUtils.getMainActivity(), uuid);
				if (player != null) {
					playerIds.add(player.getId());
				}
			}
		}

		// Only AT_LEAST selects the at-least comparison; after the rewrites above, every other
		// type is passed as at-most.
		return GameHelper.filterWhereClauseForPlayCountAndPlayers(
				ruleType == PLAY_RULE_TYPE_AT_LEAST,
				countPlays,
				fromDate,
				toDate,
				playerIds,
				playerAnd,
				playerExact,
				excludeExpansionPlays);
	}

	public Integer getCountPlays() {
		return countPlays;
	}

	public Boolean getExcludeExpansionPlays() {
		return excludeExpansionPlays;
	}

	public String getFilterPeriodTitle() {
		return filterPeriodTitle;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public Integer getPeriodSelection() {
		return periodSelection;
	}

	public int getRuleType() {
		return ruleType;
	}

	public Date getToDate() {
		return toDate;
	}

	public Boolean getWithPlayerAnd() {
		return withPlayerAnd;
	}

	public Boolean getWithPlayerExact() {
		return withPlayerExact;
	}

	public List<String> getWithPlayerUuids() {
		return withPlayerUuids;
	}

	/**
	 * A rule is simple only with no players, no dates and expansion plays included;
	 * excludeExpansionPlays is unboxed, so it must not be null.
	 */
	public boolean isSimplePlayCountRule() {
		return withPlayerUuids.size() == 0
				&& fromDate == null
				&& toDate == null
				&& !excludeExpansionPlays;
	}

	@Override
	public JSONObject jsonObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put(RULE_TYPE, ruleType);
		// putOpt skips null values, so an unset count, period, title or date is omitted and
		// fillInstance keeps its default on reload; the booleans are written as 1 or 0.
		jsonObject.putOpt(COUNT_PLAYS, countPlays);
		jsonObject.put(WITH_PLAYER_AND, withPlayerAnd ? 1 : 0);
		jsonObject.put(WITH_PLAYER_EXACT, withPlayerExact ? 1 : 0);
		jsonObject.putOpt(PERIOD_SELECTION, periodSelection);
		jsonObject.putOpt(FILTER_PERIOD_TITLE, filterPeriodTitle);
		jsonObject.put(EXCLUDE_EXPANSION_PLAYS, excludeExpansionPlays ? 1 : 0);

		JSONArray playerUuids = new JSONArray();
		for (String uuid : withPlayerUuids) {
			playerUuids.put(uuid);
		}
		jsonObject.put(WITH_PLAYER_UUIDS, playerUuids);

		jsonObject.putOpt(FROM_DATE, fromDate == null ? null : jsonDateTimeFormat.format(fromDate));
		jsonObject.putOpt(TO_DATE, toDate == null ? null : jsonDateTimeFormat.format(toDate));

		return jsonObject;
	}

	/**
	 * The Integer is unboxed into setRuleType, so a null argument throws NullPointerException.
	 */
	public FilterRulePlay ruleType(Integer ruleType) {
		setRuleType(ruleType);
		return this;
	}

	public void setCountPlays(Integer countPlays) {
		this.countPlays = countPlays;
	}

	public void setExcludeExpansionPlays(Boolean excludeExpansionPlays) {
		this.excludeExpansionPlays = excludeExpansionPlays;
	}

	public void setFilterPeriodTitle(String filterPeriodTitle) {
		this.filterPeriodTitle = filterPeriodTitle;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public void setPeriodSelection(Integer periodSelection) {
		this.periodSelection = periodSelection;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public void setWithPlayerAnd(Boolean withPlayerAnd) {
		this.withPlayerAnd = withPlayerAnd;
	}

	public void setWithPlayerExact(Boolean withPlayerExact) {
		this.withPlayerExact = withPlayerExact;
	}

	/**
	 * Keeps a reference to the caller's list, so later changes to that list change this rule.
	 */
	public void setWithPlayerUuids(List<String> withPlayerUuids) {
		this.withPlayerUuids = withPlayerUuids;
	}

}
