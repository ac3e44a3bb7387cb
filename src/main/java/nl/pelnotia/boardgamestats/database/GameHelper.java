/*
 * Stores and loads board game records in the SQLite game table and builds the SQL pieces that game
 * filters and sorting use. createTable and the updateTable methods shape the table,
 * createContentValues turns a Game into a row, and fillData turns a cursor row back into a Game.
 * The static filter methods return column names or WHERE and HAVING fragments, some with '?'
 * placeholders whose values the caller must bind in the same order. getDetailedGamesCursor joins
 * the game table to its direct plays and to the plays where it served as an expansion, which
 * yields play counts and first and last play dates. Most loaders run a query, turn the cursor into
 * Games through the inherited dataClassesFromCursor, and close the cursor.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.SharedKeyList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;

/**
 * Database helper for the game table. Columns starting with bgg_ hold the game
 * information as returned by boardgamegeek.
 */
public class GameHelper extends DataHelper {

	// <editor-fold defaultState="collapsed" desc="Static fields">
	private static final String COLUMN_BGG_ACCESSORIES = "bgg_accessories";
	private static final String COLUMN_BGG_ALTERNATENAMES = "bgg_alternatenames";
	private static final String COLUMN_BGG_ARTISTS = "bgg_artists";
	private static final String COLUMN_BGG_CATEGORIES = "bgg_categories";
	private static final String COLUMN_BGG_CONTAINERS = "bgg_containers";
	private static final String COLUMN_BGG_CONTAINS = "bgg_contains";
	private static final String COLUMN_BGG_DESIGNERS = "bgg_designers";
	private static final String COLUMN_BGG_EXPANDS = "bgg_expands";
	private static final String COLUMN_BGG_EXPANSIONS = "bgg_expansions";
	private static final String COLUMN_BGG_FAMILIES = "bgg_families";
	/**
	 * Games count as linked to boardgamegeek when this column is above 0. The check bgg_id>0 in
	 * getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSince and getGamesWithTags drops both NULL
	 * and 0.
	 */
	private static final String COLUMN_BGG_ID = "bgg_id";
	private static final String COLUMN_BGG_INTEGRATIONS = "bgg_integrations";
	/**
	 * filterWhereClauseForLanguagePoll treats 0 in this column as having no poll result and leaves
	 * such games out.
	 */
	private static final String COLUMN_BGG_LANGUAGEPOLL = "bgg_languagepoll";
	private static final String COLUMN_BGG_LANGUAGEVOTECOUNT = "bgg_languagevotecount";
	private static final String COLUMN_BGG_LASTUPDATEDATETIME = "bgg_lastupdatedatetime";
	private static final String COLUMN_BGG_MECHANICS = "bgg_mechanics";
	private static final String COLUMN_BGG_MINAGEOFFICIAL = "bgg_minageofficial";
	private static final String COLUMN_BGG_MINAGEPOLL = "bgg_minagepoll";
	private static final String COLUMN_BGG_MINAGEVOTECOUNT = "bgg_minagevotecount";
	private static final String COLUMN_BGG_NAME = "bgg_name";
	private static final String COLUMN_BGG_OBJECTTYPE = "bgg_objecttype";
	private static final String COLUMN_BGG_PLAYERSBESTMAX = "bgg_playersbestmax";
	private static final String COLUMN_BGG_PLAYERSBESTMIN = "bgg_playersbestmin";
	private static final String COLUMN_BGG_PLAYERSNOTREC20 = "bgg_playersnotrec20";
	private static final String COLUMN_BGG_PLAYERSNOTREC30 = "bgg_playersnotrec30";
	private static final String COLUMN_BGG_PLAYERSNOTREC40 = "bgg_playersnotrec40";
	private static final String COLUMN_BGG_PLAYERSOFFICIALMAX = "bgg_playersofficialmax";
	private static final String COLUMN_BGG_PLAYERSOFFICIALMIN = "bgg_playersofficialmin";
	private static final String COLUMN_BGG_PLAYERSRECMAX = "bgg_playersrecmax";
	private static final String COLUMN_BGG_PLAYERSRECMIN = "bgg_playersrecmin";
	private static final String COLUMN_BGG_PLAYERSVOTECOUNT = "bgg_playersvotecount";
	private static final String COLUMN_BGG_PLAYTIMEMAX = "bgg_playtimemax";
	private static final String COLUMN_BGG_PLAYTIMEMIN = "bgg_playtimemin";
	private static final String COLUMN_BGG_PUBLISHERS = "bgg_publishers";
	private static final String COLUMN_BGG_PUBLISHERSPRIMARY = "bgg_publishersprimary";
	private static final String COLUMN_BGG_RANK = "bgg_rank";
	private static final String COLUMN_BGG_RANKABSTRACT = "bgg_rankabstract";
	private static final String COLUMN_BGG_RANKCHILDREN = "bgg_rankchildren";
	private static final String COLUMN_BGG_RANKCUSTOMIZABLE = "bgg_rankcustomizable";
	private static final String COLUMN_BGG_RANKFAMILY = "bgg_rankfamily";
	private static final String COLUMN_BGG_RANKPARTY = "bgg_rankparty";
	private static final String COLUMN_BGG_RANKSTRATEGY = "bgg_rankstrategy";
	private static final String COLUMN_BGG_RANKTHEMATIC = "bgg_rankthematic";
	private static final String COLUMN_BGG_RANKWARGAME = "bgg_rankwargame";
	private static final String COLUMN_BGG_RATINGAVERAGE = "bgg_ratingaverage";
	private static final String COLUMN_BGG_RATINGGEEK = "bgg_ratinggeek";
	private static final String COLUMN_BGG_RATINGVOTECOUNT = "bgg_ratingvotecount";
	private static final String COLUMN_BGG_REIMPLEMENTATIONS = "bgg_reimplementations";
	private static final String COLUMN_BGG_REIMPLEMENTS = "bgg_reimplements";
	private static final String COLUMN_BGG_WEIGHT = "bgg_weight";
	private static final String COLUMN_BGG_WEIGHTVOTECOUNT = "bgg_weightvotecount";
	private static final String COLUMN_BGG_YEAR = "bgg_year";
	private static final String COLUMN_BGG_YEAROFFICIAL = "bgg_yearofficial";
	private static final String COLUMN_COOPERATIVE = "cooperative";
	private static final String COLUMN_DESIGNERS = "designers";
	private static final String COLUMN_HIGHEST_WINS = "highest_wins";
	/**
	 * Primary key with AUTOINCREMENT. getColumnId returns it for the joins and GROUP BY in the
	 * detailed query. Filter fragments qualify it as game.game_id so they refer to the outer row.
	 */
	private static final String COLUMN_ID = "game_id";
	private static final String COLUMN_IMAGE_URL = "image_url";
	/**
	 * This column and is_expansion are read back as nullable booleans: NULL stays null, 1 is true
	 * and any other number is false.
	 */
	private static final String COLUMN_IS_BASE_GAME = "is_base_game";
	private static final String COLUMN_IS_EXPANSION = "is_expansion";
	/**
	 * Holds whole seconds, like the other date columns written by createContentValues.
	 * getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSince compares it with the newest copy
	 * modification time.
	 */
	private static final String COLUMN_LAST_BGG_SYNC = "last_bgg_sync";
	private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";
	private static final String COLUMN_LOCAL_IMAGE = "local_image";
	private static final String COLUMN_MAX_PLAYER_COUNT = "max_player_count";
	private static final String COLUMN_MAX_PLAY_TIME = "max_play_time";
	private static final String COLUMN_META_DATA = "meta_data";
	private static final String COLUMN_MIN_AGE = "min_age";
	private static final String COLUMN_MIN_PLAYER_COUNT = "min_player_count";
	private static final String COLUMN_MIN_PLAY_TIME = "min_play_time";
	private static final String COLUMN_MIN_POINTS = "min_points";
	/**
	 * Whole seconds since the epoch. createContentValues divides milliseconds by 1000, and
	 * fillData multiplies by 1000 again.
	 */
	private static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
	private static final String COLUMN_MY_AVERAGEDURATION = "my_averageduration";
	private static final String COLUMN_MY_LANGUAGES = "my_languages";
	private static final String COLUMN_MY_RATINGS = "my_ratings";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_NO_POINTS = "no_points";
	/**
	 * getGamesWithLocalImages selects rows where this column equals 2.
	 */
	private static final String COLUMN_PREFERRED_IMAGE = "preferred_image";
	/**
	 * Besides positive amounts, -1 is handled specially. filterWhereClauseForPlayCountAndPlayers
	 * counts it as one play for the "at least 1" question. filterHavingClauseForPlayCount adds its
	 * absolute value, so -1 also adds one play there.
	 */
	private static final String COLUMN_PREVIOUSLY_PLAYED_AMOUNT = "previously_played_amount";
	private static final String COLUMN_RATING = "rating";
	private static final String COLUMN_RPGG_GENRES = "rpgg_genres";
	private static final String COLUMN_RPGG_PRODUCERS = "rpgg_producers";
	private static final String COLUMN_RPGG_RPGS = "rpgg_rpgs";
	private static final String COLUMN_RPGG_SETTINGS = "rpgg_settings";
	private static final String COLUMN_RPGG_SYSTEMS = "rpgg_systems";
	private static final String COLUMN_TAGS = "tags";
	private static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
	private static final String COLUMN_USES_TEAMS = "uses_teams";
	private static final String COLUMN_UUID = "uuid";
	private static final String COLUMN_VGG_DEVELOPERS = "vgg_developers";
	private static final String COLUMN_VGG_FRANCHISES = "vgg_franchises";
	private static final String COLUMN_VGG_MODES = "vgg_modes";
	private static final String COLUMN_VGG_PLATFORMS = "vgg_platforms";
	private static final String COLUMN_VGG_RELEASEDATE = "vgg_releasedate";
	private static final String COLUMN_VGG_SERIES = "vgg_series";
	private static final String COLUMN_VGG_THEMES = "vgg_themes";
	/**
	 * Joined on game_copy.fk_game_id to find each game's copies and their modification times or
	 * collection ids.
	 */
	private static final String GAME_COPY_TABLE_NAME = "game_copy";
	/**
	 * This alias and the four after it are names of computed result columns, not table columns.
	 * fillData looks for them by name and skips any alias missing from the cursor.
	 */
	private static final String QUERY_COLUMN_ENTRY_DATE = "entry_date";
	private static final String QUERY_COLUMN_FIRST_PLAY_DATE = "first_play_date";
	private static final String QUERY_COLUMN_LAST_PLAY_DATE = "last_play_date";
	private static final String QUERY_COLUMN_MOD_DATE = "last_modification_date";
	/**
	 * Alias for the per-game play count, an aggregate. Conditions on it must go in a HAVING
	 * clause, after GROUP BY.
	 */
	private static final String QUERY_COLUMN_PLAY_COUNT = "play_count";
	private static final String TABLE_NAME = "game";
	// </editor-fold>

	public static String filterHavingClauseForPlayCount(boolean lessOrEqual, int playCount,
														boolean includePreviouslyPlayed) {
		// Adds the stored previously played amount to the counted plays, with NULL read as 0 and
		// the sign removed. Example: play_count 3 with amount -1 gives 3 + 1 = 4, so with
		// lessOrEqual false and playCount 4 the test 4 >= 4 holds. The result names the play_count
		// alias, so it belongs in the HAVING part of the detailed query.
		if (includePreviouslyPlayed) {
			return " " + QUERY_COLUMN_PLAY_COUNT + " + " + " ABS(IFNULL(" + COLUMN_PREVIOUSLY_PLAYED_AMOUNT + ", 0)) "
					+ (lessOrEqual ? "<=" : ">=") + playCount + " ";
		} else {
			// Without previously played amounts, only the plays counted by the query take part.
			// playCount is written into the SQL as a number, so this fragment needs no bind
			// argument.
			return " " + QUERY_COLUMN_PLAY_COUNT + (lessOrEqual ? "<=" : ">=") + playCount + " ";
		}
	}

	/**
	 * Picks the column holding the upper player bound for a filter type. published maps to the
	 * game's own max_player_count, best maps to the boardgamegeek best maximum, and every other
	 * type falls through to the recommended maximum, including a null type because == with null is
	 * simply false.
	 */
	public static String filterMaxPlayerCountColumnName(FilterRuleBggPlayerCount.PlayerCountFilterType type) {
		String columnMax = null;

		if (type == FilterRuleBggPlayerCount.PlayerCountFilterType.published) {
			columnMax = COLUMN_MAX_PLAYER_COUNT;
		} else if (type == FilterRuleBggPlayerCount.PlayerCountFilterType.best) {
			columnMax = COLUMN_BGG_PLAYERSBESTMAX;
		} else {
			// The fallback branch, so a new PlayerCountFilterType value quietly gets the
			// recommended column unless a branch is added above.
			columnMax = COLUMN_BGG_PLAYERSRECMAX;
		}

		return columnMax;
	}

	/**
	 * official maps to the game's own min_age column, not to bgg_minageofficial. Any other type,
	 * null included, maps to the poll column.
	 */
	public static String filterMinAgeColumnName(FilterRuleBggMinAge.MinAgeFilterType type) {
		String column = null;

		if (type == FilterRuleBggMinAge.MinAgeFilterType.official) {
			column = COLUMN_MIN_AGE;
		} else {
			column = COLUMN_BGG_MINAGEPOLL;
		}

		return column;
	}

	/**
	 * Returns the lower bound for the same filter types as filterMaxPlayerCountColumnName, so a
	 * filter using both gets a matching pair of columns.
	 */
	public static String filterMinPlayerCountColumnName(FilterRuleBggPlayerCount.PlayerCountFilterType type) {
		String columnMin = null;

		if (type == FilterRuleBggPlayerCount.PlayerCountFilterType.published) {
			columnMin = COLUMN_MIN_PLAYER_COUNT;
		} else if (type == FilterRuleBggPlayerCount.PlayerCountFilterType.best) {
			columnMin = COLUMN_BGG_PLAYERSBESTMIN;
		} else {
			columnMin = COLUMN_BGG_PLAYERSRECMIN;
		}

		return columnMin;
	}

	/**
	 * Turns a rank category string into its column. Matching uses case-sensitive equals, so
	 * "Strategy" or any unknown string falls back to the overall rank, just like null does.
	 */
	public static String filterRankColumnName(String rankType) {
		String columnName = null;

		if (rankType == null) {
			columnName = COLUMN_BGG_RANK;
		} else if (rankType.equals("abstract")) {
			columnName = COLUMN_BGG_RANKABSTRACT;
		} else if (rankType.equals("children")) {
			columnName = COLUMN_BGG_RANKCHILDREN;
		} else if (rankType.equals("customizable")) {
			columnName = COLUMN_BGG_RANKCUSTOMIZABLE;
		} else if (rankType.equals("family")) {
			columnName = COLUMN_BGG_RANKFAMILY;
		} else if (rankType.equals("party")) {
			columnName = COLUMN_BGG_RANKPARTY;
		} else if (rankType.equals("strategy")) {
			columnName = COLUMN_BGG_RANKSTRATEGY;
		} else if (rankType.equals("thematic")) {
			columnName = COLUMN_BGG_RANKTHEMATIC;
		} else if (rankType.equals("wargame")) {
			columnName = COLUMN_BGG_RANKWARGAME;
		} else {
			columnName = COLUMN_BGG_RANK;
		}

		return columnName;
	}

	public static String filterRatingColumnName() {
		return COLUMN_BGG_RATINGAVERAGE;
	}

	public static String filterWeightColumnName() {
		return COLUMN_BGG_WEIGHT;
	}

	/**
	 * Keeps games whose minimum age is unknown (0) or at most the given age. Example with age 10:
	 * min_age 12 is dropped, while 8 and 0 are kept. A NULL min_age passes neither test and is
	 * dropped too, since comparisons with NULL are not true in SQL.
	 */
	public static String filterWhereClauseForAge(int age) {
		return " (" + COLUMN_MIN_AGE + "=0 OR " + COLUMN_MIN_AGE + "<=" + age + ") ";
	}

	/**
	 * Has one '?' placeholder for the upper poll value. Rows with poll value 0 are left out before
	 * the comparison is made.
	 */
	public static String filterWhereClauseForLanguagePoll() {
		return " " + COLUMN_BGG_LANGUAGEPOLL + " != 0 AND " + COLUMN_BGG_LANGUAGEPOLL + " <= ? ";
	}

	/**
	 * Has one '?' placeholder. The caller binds the minimum number of language votes as the next
	 * string argument.
	 */
	public static String filterWhereClauseForLanguageVotes() {
		return " " + COLUMN_BGG_LANGUAGEVOTECOUNT + " >= ? ";
	}

	/**
	 * Has one '?' placeholder for the minimum number of minimum-age votes.
	 */
	public static String filterWhereClauseForMinAgeVotes() {
		return " " + COLUMN_BGG_MINAGEVOTECOUNT + " >= ? ";
	}

	/**
	 * Builds an IN or NOT IN list of game ids, computed in Java through the play helper, for
	 * filters on play count, period and players. For "at most playCount" it asks for games with at
	 * least playCount + 1 plays and excludes them. Example: playCount 2 with moreOrEqual false
	 * looks up games with 3 or more plays, and NOT IN then keeps games with 0, 1 or 2 plays.
	 * Returns null when no DataLoader can be obtained.
	 */
	public static String filterWhereClauseForPlayCountAndPlayers(boolean moreOrEqual, int playCount, Date dateFrom,
															 Date dateTo, List<Long> playerIds,
															 boolean allOfPlayers, boolean failIfOtherPlayers,
															 boolean soloPlaysOnly) {
		// The DataLoader is reached through the main activity, so this static method depends on
		// that activity being present at the time of the call.
		DataLoader dataLoader = AppUtils.getDataLoader(AppUtils.getMainActivity());
		if (dataLoader == null) {
			Log.d(GameHelper.class.getSimpleName(),
					"filterWhereClauseForPlayCount can't get dataLoader to retrieve relevant gameIds");
			return null;
		}

		CounterHashMap<Long, Counter> previouslyPlayedAmountMap = null;
		// The previously played amount is one number per game with no dates or players. It is fed
		// into the count only when no period and no players are asked for, and the map stays null
		// otherwise.
		if (dateFrom == null && dateTo == null &&
				(playerIds == null || playerIds.isEmpty())) {
			// Filter on the amount of previously played for this game.
			previouslyPlayedAmountMap = new CounterHashMap<>(new SharedKeyList<Long>());
			List<Game> previouslyPlayedGames = dataLoader.getGameHelper()
					.getGamesWithPreviouslyPlayedAmount();
			for (Game game : previouslyPlayedGames) {
				Integer previouslyPlayedAmount = game
						.getPreviouslyPlayedAmount();
				// -1 counts as exactly one play, and only for the question "played at least once".
				// With moreOrEqual true and playCount 1 the game enters the map with 1. With
				// playCount 2, or for an at-most query, a -1 game is not added at all, because -1
				// also fails the > 0 branch.
				if (previouslyPlayedAmount != null
						&& previouslyPlayedAmount == -1
						&& moreOrEqual && playCount == 1) {
					// Mark the game to have been played for
					// 1 count.
					previouslyPlayedAmountMap.put(game.getId(), 1);
				} else if (previouslyPlayedAmount != null
						&& previouslyPlayedAmount > 0) {
					// Positive amounts are passed on as they are. Zero and negative values other
					// than the -1 case above add nothing.
					previouslyPlayedAmountMap.put(game.getId(),
							previouslyPlayedAmount);
				}
			}
		}

		// The threshold passed on is playCount for at-least queries and playCount + 1 for at-most
		// queries, to match the NOT IN below. The same player, period and solo options are handed
		// on unchanged.
		List<Long> relevantGameIds =
				dataLoader.getPlayHelper().getGameIdsForMinimumPlayCountInPeriodWithPlayers(
						moreOrEqual ? playCount : playCount + 1, dateFrom, dateTo,
						playerIds, allOfPlayers, failIfOtherPlayers, soloPlaysOnly,
						previouslyPlayedAmountMap);

		// The ids are joined with commas and written into the SQL as numbers. With no ids, SQLite
		// reads game_id IN () as matching no row and NOT IN () as matching every row.
		StringBuilder gameIdSelectionStrBuilder = new StringBuilder();
		for (Long gameId : relevantGameIds) {
			if (gameIdSelectionStrBuilder.length() > 0) {
				gameIdSelectionStrBuilder.append(",");
			}
			gameIdSelectionStrBuilder.append(gameId);
		}
		// COLUMN_ID is not qualified here, so it resolves against the game table of the
		// surrounding query.
		return " " + COLUMN_ID + (moreOrEqual ? " IN (" : " NOT IN (")
				+ gameIdSelectionStrBuilder + ") ";
	}

	/**
	 * Range overlap test: the game's play time range must overlap the filter range, and 0 or NULL
	 * on either game bound counts as open-ended. Example with filter 30 to 60: a game of 45 to 90
	 * passes (45 <= 60 and 90 >= 30), while a game of 90 to 120 fails because 90 > 60.
	 */
	public static String filterWhereClauseForPlayTime(int playTimeMin, int playTimeMax) {
		return " (" + COLUMN_MIN_PLAY_TIME + "=0 OR " + COLUMN_MIN_PLAY_TIME + " IS NULL OR "
				+ COLUMN_MIN_PLAY_TIME + "<=" + playTimeMax + ")"
				+ " AND (" + COLUMN_MAX_PLAY_TIME + "=0 OR " + COLUMN_MAX_PLAY_TIME + " IS NULL OR " +
				COLUMN_MAX_PLAY_TIME + ">=" + playTimeMin + ") ";
	}

	/**
	 * Has one '?' placeholder for the minimum number of player-count votes.
	 */
	public static String filterWhereClauseForPlayerCountVotes() {
		return " " + COLUMN_BGG_PLAYERSVOTECOUNT + " >= ? ";
	}

	/**
	 * Unlike the play time test, this is containment: the game must support both ends of the
	 * filter range. Example with filter 2 to 4: a game for 1 to 5 passes, but a game for 3 to 6
	 * fails because 3 <= 2 is false, even though the ranges overlap.
	 */
	public static String filterWhereClauseForPlayerCounts(int filterPlayerMin, int filterPlayerMax) {
		// If the game doesn't have a minCount or maxCount, accept it.
		return " (" + COLUMN_MIN_PLAYER_COUNT + "=0 OR " + COLUMN_MIN_PLAYER_COUNT + " IS NULL OR "
				+ COLUMN_MIN_PLAYER_COUNT + "<=" + filterPlayerMin + ")"
				+ " AND (" + COLUMN_MAX_PLAYER_COUNT + "=0 OR " + COLUMN_MAX_PLAYER_COUNT + " IS NULL OR " +
				COLUMN_MAX_PLAYER_COUNT + ">=" + filterPlayerMax + ") ";
	}

	/**
	 * Has one '?' placeholder for the minimum number of rating votes.
	 */
	public static String filterWhereClauseForRatingVotes() {
		return " " + COLUMN_BGG_RATINGVOTECOUNT + " >= ? ";
	}

	/**
	 * Included tags combine as "any of": a game passes when at least one tag is linked. Excluded
	 * tags combine as "none of". When both lists are given, the two parts are joined with AND.
	 * Returns null when both lists are null or empty, so the caller adds no condition.
	 */
	public static String filterWhereClauseForTags(List<Tag> tagsInclude, List<Tag> tagsExclude) {
		String tagFilterClause = null;
		StringBuilder tagIdsStrBuilder;

		if (tagsInclude != null && tagsInclude.size() > 0) {
			// Get the ids for the selection.
			tagIdsStrBuilder = new StringBuilder();
			// Tag ids are written into the SQL as numbers, so this fragment adds no bind
			// arguments.
			for (Tag tag : tagsInclude) {
				if (tagIdsStrBuilder.length() > 0) {
					tagIdsStrBuilder.append(",");
				}
				tagIdsStrBuilder.append(tag.getId());
			}
			// The subquery refers to game.game_id, tying it to the current outer row. This works
			// only inside a query that exposes the game table under the name game, as
			// getDetailedGamesCursor does.
			tagFilterClause = " EXISTS ("
					+ "SELECT 1 FROM tag_links"
					+ " WHERE fk_tag_id IN (" +
					tagIdsStrBuilder + ")"
					+ " AND fk_game_id = " + TABLE_NAME +
					"." + GameHelper.COLUMN_ID + ") ";
		}

		if (tagsExclude != null && tagsExclude.size() > 0) {
			// Any include clause built above is kept in front, joined with AND.
			String currentFilterClause = tagFilterClause == null ? "" : tagFilterClause + " AND ";

			// Get the ids for the selection.
			tagIdsStrBuilder = new StringBuilder();
			for (Tag tag : tagsExclude) {
				if (tagIdsStrBuilder.length() > 0) {
					tagIdsStrBuilder.append(",");
				}
				tagIdsStrBuilder.append(tag.getId());
			}
			// A count of zero links to the excluded tags means the game has none of them. A game
			// without any tag links passes this part.
			tagFilterClause = currentFilterClause +
					" (SELECT COUNT(*) FROM tag_links"
					+ " WHERE fk_tag_id IN (" +
					tagIdsStrBuilder + ")"
					+ " AND fk_game_id = " + TABLE_NAME +
					"." + GameHelper.COLUMN_ID + ") = 0 ";
		}

		return tagFilterClause;
	}

	/**
	 * Builds a substring test with instr against one text column of boardgamegeek names, with one
	 * '?' placeholder for the searched text. Because instr matches substrings, a short value also
	 * matches longer names that contain it. When the column is NULL, instr yields NULL, so such
	 * rows match neither the plain nor the NOT form.
	 */
	public static String filterWhereClauseForType(FilterRuleBggList.BggFilterListType type, boolean exclude) {
		String filterColumn = null;
		switch (type) {
			case artist:
				filterColumn = " instr(" + COLUMN_BGG_ARTISTS + ", ?) ";
				break;
			case category:
				filterColumn = " instr(" + COLUMN_BGG_CATEGORIES + ", ?) ";
				break;
			case designer:
				filterColumn = " instr(" + COLUMN_BGG_DESIGNERS + ", ?) ";
				break;
			case family:
				filterColumn = " instr(" + COLUMN_BGG_FAMILIES + ", ?) ";
				break;
			case mechanic:
				filterColumn = " instr(" + COLUMN_BGG_MECHANICS + ", ?) ";
				break;
			case primaryPublisher:
				filterColumn = " instr(" + COLUMN_BGG_PUBLISHERSPRIMARY + ", ?) ";
				break;
			case publisher:
				filterColumn = " instr(" + COLUMN_BGG_PUBLISHERS + ", ?) ";
				break;
		}

		// exclude adds NOT in front. Example: the designer type with exclude true gives " NOT
		// instr(bgg_designers, ?) ".
		return (exclude ? " NOT " : "") + filterColumn;
	}

	public static String filterWhereClauseForWeightVotes() {
		return " " + COLUMN_BGG_WEIGHTVOTECOUNT + " >= ? ";
	}

	/**
	 * Exact year match with the number written into the SQL. A range of years has to be built from
	 * filterYearPublishedColumnName instead.
	 */
	public static String filterWhereClauseForYearPublished(int yearPublished) {
		return " " + COLUMN_BGG_YEAR + "=" + yearPublished + " ";
	}

	public static String filterYearPublishedColumnName() {
		return COLUMN_BGG_YEAR;
	}

	/**
	 * Hands the open database to DataHelper. Every query in this class runs on the inherited db
	 * field.
	 */
	protected GameHelper(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase);
	}

	/**
	 * Get a cursor to retrieve all games. Sorted by the given sort option and
	 * filtered by the given filter option. The cursor returned is detailed.
	 *
	 * @param sortOption    The sort option to sort on.
	 * @param reverse       Reverse the sort order.
	 * @param filterOptions The filter to apply. May be null.
	 * @param dateFrom      Limit the games to game which were played starting
	 *                      from this date inclusively. Set to null to ignore.
	 * @param dateTo        Limit the games to game which were played till this
	 *                      date inclusively. Set to null to ignore.
	 * @return A detailed cursor, or null if the query failed.
	 */
	private Cursor getDetailedGamesCursor(final AppUtils.SortOption sortOption, final boolean reverse,
										  FilterDefinition filterOptions, Date dateFrom, Date dateTo) {
		// Selects every game column and then appends computed columns. Each appended piece ends
		// with ", " except the play count, which is followed by FROM.
		String query = "SELECT " + TABLE_NAME + ".*" + ", ";

		// Games without plays are sorted last.
		String dateStartStr = reverse ? "4068144000000" : "0";

		// The 'CASE' statements combine the plays of the game itself with the
		// plays in which the game was used as expansion.
		String queryLastPlayDate = "CASE WHEN ifnull(max(play.play_date_time),0) > ifnull(max(play2.play_date_time),0) "
				+ " THEN max(play.play_date_time) ELSE max(play2.play_date_time) "
				+ "END as " + QUERY_COLUMN_LAST_PLAY_DATE + ", ";

		// For each date, the game's own plays (play) are compared with the plays where it served
		// as an expansion (play2), and the later or earlier value wins. Example for the last play:
		// own max 100 and no expansion plays gives 100 > 0, so 100. No own plays and expansion max
		// 200 gives 0 > 200 false, so 200. For the first play, the large constant stands in for a
		// missing minimum so that the side that exists wins the < test.
		String queryFirstPlayDate = "CASE WHEN ifnull(min(play.play_date_time), 4068144000000) < "
				+ "ifnull(min(play2.play_date_time), 4068144000000) "
				+ " THEN min(play.play_date_time) ELSE min(play2.play_date_time) "
				+ "END as " + QUERY_COLUMN_FIRST_PLAY_DATE + ", ";

		// Uses the same pattern on entry times. The result serves as the second sort key for the
		// play-date sorts.
		String queryEntryDateTime = "CASE WHEN ifnull(max(play.entry_date_time),0) > ifnull(max(play2.entry_date_time),0) "
				+ " THEN max(play.entry_date_time) ELSE max(play2.entry_date_time) "
				+ "END as " + QUERY_COLUMN_ENTRY_DATE + ", ";

		// These three pieces must come before the play count. The play count piece has no trailing
		// comma and leads straight into FROM.
		query += queryLastPlayDate;
		query += queryFirstPlayDate;
		query += queryEntryDateTime;

		// DISTINCT is needed because the two LEFT JOINs multiply rows. Example: a game with 3 own
		// plays that served as an expansion in 2 plays yields 3 x 2 = 6 joined rows, but the
		// distinct counts give 3 + 2 = 5.
		String countPlays = "count(DISTINCT play.play_id) + count(DISTINCT expansionPlay.fk_play_id)";
		query += (countPlays + " as " + QUERY_COLUMN_PLAY_COUNT + " FROM ");
		// The table is aliased to its own name so that fragments from the filter helpers, such as
		// game.game_id in the tag subqueries, resolve.
		query += getTableName() + " " + TABLE_NAME + " ";

		// LEFT JOINs keep games without any plays. Their aggregates come out NULL or 0, and
		// fillData and the sort handle those values.
		query += " LEFT JOIN play play ON " + TABLE_NAME + "." + getColumnId() + "=play.fk_game_id";
		query += " LEFT JOIN expansion_play expansionPlay ON " + TABLE_NAME + "." + getColumnId()
				+ "=expansionPlay.fk_expansion_game_id";
		// play2 is the play row in which this game was recorded as an expansion, found through
		// expansion_play.
		query += " LEFT JOIN play play2 ON expansionPlay.fk_play_id=play2.play_id";

		List<String> filterWhereArgs = new ArrayList<>();

		String queryIntro;
		// A play period is applied only when both dates are set. If only one date is given, no
		// date condition is added and the filter clause starts with WHERE.
		if (dateFrom == null || dateTo == null) {
			queryIntro = " WHERE ";
		} else {
			queryIntro = " AND ";

			// Both dates become eight-digit year-month-day strings, so comparing them as text with
			// play_date_ymd follows the calendar order. The test is on the game's own play rows,
			// so games with no own play in the period drop out of the result.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMdd", Locale.US);
			String dateYearMonthDay = simpleDateFormat.format(dateFrom);
			String dateWithTimeFrom = dateYearMonthDay;

			simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			dateYearMonthDay = simpleDateFormat.format(dateTo);
			String dateWithTimeTo = dateYearMonthDay;

			query += " WHERE "
					+ " play.play_date_ymd >= ? ";
			// Bind arguments are added in the same order as their placeholders: the two dates
			// first, then the filter arguments. Reordering the SQL pieces without reordering these
			// calls would bind values to the wrong '?'.
			filterWhereArgs.add(dateWithTimeFrom);
			query += " AND "
					+ "play.play_date_ymd <= ? ";
			filterWhereArgs.add(dateWithTimeTo);
		}

		// filterOptions supplies both the WHERE fragment and its arguments. Its arguments are
		// appended after any date arguments, matching the position of its fragment in the SQL.
		if(filterOptions != null){
			String tagFilterClause = filterOptions.filterWhereClause();
			List<String> tagFilterArgs = filterOptions.filterWhereArgs();
			if (tagFilterClause != null) {
				query += (queryIntro + tagFilterClause);
				if (tagFilterArgs != null) {
					filterWhereArgs.addAll(tagFilterArgs);
				}
			}
		}

		// Groups the joined rows back to one row per game, which makes the min, max and count
		// expressions work per game.
		query += (" group by " + getColumnId());

		// HAVING comes after GROUP BY because clauses such as the play count filter refer to the
		// aggregated play_count alias.
		if(filterOptions != null) {
			String havingClause = filterOptions.filterHavingClause();

			if (havingClause != null) {
				query += (" HAVING " + havingClause);
			}
		}

		// Dates, play counts and years are sorted opposite to the names.
		String valueOrder = reverse ? "asc" : "desc";
		// Any sort option without its own branch below, for example MODIFICATION_DATE, falls back
		// to plain name order.
		String nameOrder = reverse ? "desc" : "asc";

		// COLLATE UNICODE uses the Unicode collation that Android registers with SQLite, so names
		// are compared by that collation rather than by raw bytes.
		String sortRule = " order by " + COLUMN_NAME + " COLLATE UNICODE " + nameOrder;
		if (sortOption == AppUtils.SortOption.RECENT_PLAY) {
			// IFNULL puts games without plays at the end in both directions. Example: descending,
			// a missing date becomes 0 and sorts last. Ascending, it becomes the large constant
			// and also sorts last. Ties are broken by entry date and then by name.
			sortRule = " order by IFNULL(" + QUERY_COLUMN_LAST_PLAY_DATE + ", " + dateStartStr + ") " +
					valueOrder + ", " + QUERY_COLUMN_ENTRY_DATE + " " +
					valueOrder + ", " + COLUMN_NAME + " COLLATE UNICODE " +
					nameOrder;
		} else if (sortOption == AppUtils.SortOption.FIRST_PLAY) {
			sortRule = " order by IFNULL(" + QUERY_COLUMN_FIRST_PLAY_DATE + ", " + dateStartStr + ") " +
					valueOrder + ", " + QUERY_COLUMN_ENTRY_DATE + " " +
					valueOrder + ", " + COLUMN_NAME + " COLLATE UNICODE " +
					nameOrder;
		} else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
			// Sorts on the computed play count. Previously played amounts are not part of this
			// count.
			sortRule = " order by " + QUERY_COLUMN_PLAY_COUNT + " " +
					valueOrder + ", " +
					COLUMN_NAME + " COLLATE UNICODE " + nameOrder;
		} else if (sortOption == AppUtils.SortOption.PUBLICATION_YEAR) {
			// Games with a NULL year take SQLite's NULL ordering: first in ascending and last in
			// descending order.
			sortRule = " order by " + COLUMN_BGG_YEAR + " " +
					valueOrder + ", " + COLUMN_NAME + " COLLATE UNICODE "
					+ nameOrder;
		}

		query += sortRule;

		Cursor cursor = null;

		// Converts the collected arguments into the String array that rawQuery binds, one per '?'
		// in left-to-right order.
		String[] whereArgsAsArray = filterWhereArgs.toArray(new String[filterWhereArgs.size()]);

		// Only IllegalArgumentException is caught here, and the method then returns null. Other
		// exceptions raised while running the query reach the caller.
		try {
			cursor = db.rawQuery(query, whereArgsAsArray);
		} catch (IllegalArgumentException e) {
			// The query text and its arguments are attached as Crashlytics custom keys before the
			// exception is recorded, so the report shows the statement that failed.
			FirebaseCrashlytics.getInstance()
					.setCustomKey("query", query);
			FirebaseCrashlytics.getInstance()
					.setCustomKey("whereArgs", Arrays.toString(whereArgsAsArray));

			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Null signals that the query could not be built or run. getDetailedGames and
		// getGamesCount check for it before using the cursor.
		return cursor;
	}

	/**
	 * Maps a Game onto a row for insert or update. The argument must be a Game, or the cast throws
	 * ClassCastException. game_id is not put, and date values are stored as whole seconds.
	 */
	@Override
	protected ContentValues createContentValues(DataClass dataClass) {
		Game game = (Game) dataClass;

		ContentValues contentValues = new ContentValues();

		contentValues.put(COLUMN_BGG_ID, game.getBggId());
		contentValues.put(COLUMN_BGG_NAME, game.getBggName());
		contentValues.put(COLUMN_BGG_YEAR, game.getBggYear());
		contentValues.put(COLUMN_COOPERATIVE, game.getCooperative());
		contentValues.put(COLUMN_DESIGNERS, game.getDesigners());
		contentValues.put(COLUMN_HIGHEST_WINS, game.getHighestScoreWins());
		contentValues.put(COLUMN_IMAGE_URL, game.getImageUrl());
		contentValues.put(COLUMN_LOCAL_IMAGE, game.getLocalImageFileName());
		contentValues.put(COLUMN_MIN_POINTS, game.getMinPointsToWin());
		contentValues.put(COLUMN_NAME, game.getName());
		contentValues.put(COLUMN_NO_POINTS, game.getNoPoints());
		contentValues.put(COLUMN_RATING, game.getRating());
		contentValues.put(COLUMN_THUMBNAIL_URL, game.getThumbnailUrl());
		contentValues.put(COLUMN_USES_TEAMS, game.getUsesTeams());
		contentValues.put(COLUMN_META_DATA, game.getMetaData());
		contentValues.put(COLUMN_UUID, game.getUuid());
		// Milliseconds are divided down to whole seconds, dropping the remainder. Example: 90,500
		// ms is stored as 90. A null date stays NULL instead of becoming 0.
		contentValues.put(COLUMN_MODIFICATION_DATE_TIME, game.getModificationDateTime() == null ? null
				: game.getModificationDateTime().getTime() / 1000);
		contentValues.put(COLUMN_LAST_CLOUD_SYNC, game.getLastCloudSync() == null ? null
				: game.getLastCloudSync().getTime() / 1000);
		contentValues.put(COLUMN_IS_BASE_GAME, game.getBaseGame());
		contentValues.put(COLUMN_IS_EXPANSION, game.getExpansion());
		contentValues.put(COLUMN_LAST_BGG_SYNC, game.getLastBggSync() ==
				null ? null : game.getLastBggSync().getTime() / 1000);
		contentValues.put(COLUMN_MIN_PLAYER_COUNT, game.getMinPlayerCount());
		contentValues.put(COLUMN_MAX_PLAYER_COUNT, game.getMaxPlayerCount());
		contentValues.put(COLUMN_MIN_PLAY_TIME, game.getMinPlayTime());
		contentValues.put(COLUMN_MAX_PLAY_TIME, game.getMaxPlayTime());
		contentValues.put(COLUMN_MIN_AGE, game.getMinAge());
		contentValues.put(COLUMN_PREFERRED_IMAGE, game.getPreferredImage());
		// The amount is stored as it is, including the special value -1 that the play count
		// filters read as one play.
		contentValues.put(COLUMN_PREVIOUSLY_PLAYED_AMOUNT, game.getPreviouslyPlayedAmount());

		contentValues.put(COLUMN_BGG_OBJECTTYPE, game.getBgg_objectType());
		contentValues.put(COLUMN_BGG_LASTUPDATEDATETIME, game.getBgg_lastUpdateDateTime());
		contentValues.put(COLUMN_BGG_PLAYERSBESTMIN, game.getBgg_playersBestMin());
		contentValues.put(COLUMN_BGG_PLAYERSBESTMAX, game.getBgg_playersBestMax());
		contentValues.put(COLUMN_BGG_PLAYERSRECMIN, game.getBgg_playersRecMin());
		contentValues.put(COLUMN_BGG_PLAYERSRECMAX, game.getBgg_playersRecMax());
		contentValues.put(COLUMN_BGG_PLAYERSNOTREC20, game.getBgg_playersNotRec20());
		contentValues.put(COLUMN_BGG_PLAYERSNOTREC30, game.getBgg_playersNotRec30());
		contentValues.put(COLUMN_BGG_PLAYERSNOTREC40, game.getBgg_playersNotRec40());
		contentValues.put(COLUMN_BGG_PLAYERSVOTECOUNT, game.getBgg_playersVoteCount());
		contentValues.put(COLUMN_BGG_PLAYERSOFFICIALMIN, game.getBgg_playersOfficialMin());
		contentValues.put(COLUMN_BGG_PLAYERSOFFICIALMAX, game.getBgg_playersOfficialMax());
		contentValues.put(COLUMN_BGG_YEAROFFICIAL, game.getBgg_yearOfficial());
		contentValues.put(COLUMN_BGG_MINAGEOFFICIAL, game.getBgg_minAgeOfficial());
		contentValues.put(COLUMN_BGG_MINAGEPOLL, game.getBgg_minAgePoll());
		contentValues.put(COLUMN_BGG_MINAGEVOTECOUNT, game.getBgg_minAgeVoteCount());
		contentValues.put(COLUMN_BGG_WEIGHT, game.getBgg_weight());
		contentValues.put(COLUMN_BGG_WEIGHTVOTECOUNT, game.getBgg_weightVoteCount());
		contentValues.put(COLUMN_BGG_LANGUAGEPOLL, game.getBgg_languagePoll());
		contentValues.put(COLUMN_BGG_LANGUAGEVOTECOUNT, game.getBgg_languageVoteCount());
		contentValues.put(COLUMN_BGG_PLAYTIMEMIN, game.getBgg_playTimeMin());
		contentValues.put(COLUMN_BGG_PLAYTIMEMAX, game.getBgg_playTimeMax());
		contentValues.put(COLUMN_BGG_RATINGAVERAGE, game.getBgg_ratingAverage());
		contentValues.put(COLUMN_BGG_RATINGVOTECOUNT, game.getBgg_ratingVoteCount());
		contentValues.put(COLUMN_BGG_RATINGGEEK, game.getBgg_ratingGeek());
		contentValues.put(COLUMN_BGG_RANK, game.getBgg_rank());
		contentValues.put(COLUMN_BGG_RANKSTRATEGY, game.getBgg_rankStrategy());
		contentValues.put(COLUMN_BGG_RANKABSTRACT, game.getBgg_rankAbstract());
		contentValues.put(COLUMN_BGG_RANKCHILDREN, game.getBgg_rankChildren());
		contentValues.put(COLUMN_BGG_RANKCUSTOMIZABLE, game.getBgg_rankCustomizable());
		contentValues.put(COLUMN_BGG_RANKFAMILY, game.getBgg_rankFamily());
		contentValues.put(COLUMN_BGG_RANKPARTY, game.getBgg_rankParty());
		contentValues.put(COLUMN_BGG_RANKTHEMATIC, game.getBgg_rankThematic());
		contentValues.put(COLUMN_BGG_RANKWARGAME, game.getBgg_rankWargame());
		contentValues.put(COLUMN_BGG_DESIGNERS, game.getBgg_designers());
		contentValues.put(COLUMN_BGG_ARTISTS, game.getBgg_artists());
		contentValues.put(COLUMN_BGG_PUBLISHERSPRIMARY, game.getBgg_publishersPrimary());
		contentValues.put(COLUMN_BGG_PUBLISHERS, game.getBgg_publishers());
		contentValues.put(COLUMN_BGG_FAMILIES, game.getBgg_families());
		contentValues.put(COLUMN_BGG_MECHANICS, game.getBgg_mechanics());
		contentValues.put(COLUMN_BGG_CATEGORIES, game.getBgg_categories());
		contentValues.put(COLUMN_BGG_EXPANDS, game.getBgg_expands());
		contentValues.put(COLUMN_BGG_EXPANSIONS, game.getBgg_expansions());
		contentValues.put(COLUMN_BGG_INTEGRATIONS, game.getBgg_integrations());
		contentValues.put(COLUMN_BGG_REIMPLEMENTS, game.getBgg_reimplements());
		contentValues.put(COLUMN_BGG_REIMPLEMENTATIONS, game.getBgg_reimplementations());
		contentValues.put(COLUMN_BGG_CONTAINS, game.getBgg_contains());
		contentValues.put(COLUMN_BGG_CONTAINERS, game.getBgg_containers());
		contentValues.put(COLUMN_BGG_ALTERNATENAMES, game.getBgg_alternateNames());
		contentValues.put(COLUMN_BGG_ACCESSORIES, game.getBgg_accessories());
		contentValues.put(COLUMN_RPGG_SETTINGS, game.getRpgg_settings());
		contentValues.put(COLUMN_RPGG_GENRES, game.getRpgg_genres());
		contentValues.put(COLUMN_RPGG_PRODUCERS, game.getRpgg_producers());
		contentValues.put(COLUMN_RPGG_SYSTEMS, game.getRpgg_systems());
		contentValues.put(COLUMN_RPGG_RPGS, game.getRpgg_rpgs());
		contentValues.put(COLUMN_VGG_PLATFORMS, game.getVgg_platforms());
		contentValues.put(COLUMN_VGG_THEMES, game.getVgg_themes());
		contentValues.put(COLUMN_VGG_SERIES, game.getVgg_series());
		contentValues.put(COLUMN_VGG_FRANCHISES, game.getVgg_franchises());
		contentValues.put(COLUMN_VGG_MODES, game.getVgg_modes());
		contentValues.put(COLUMN_VGG_DEVELOPERS, game.getVgg_developers());
		contentValues.put(COLUMN_VGG_RELEASEDATE, game.getVgg_releaseDate());
		contentValues.put(COLUMN_MY_AVERAGEDURATION, game.getMy_averageDuration());
		contentValues.put(COLUMN_MY_RATINGS, game.getMy_ratings());
		contentValues.put(COLUMN_MY_LANGUAGES, game.getMy_languages());

		return contentValues;
	}

	/**
	 * Gives the base class an empty Game to fill. fillData casts its argument to Game, so the two
	 * methods must stay in step.
	 */
	@Override
	protected DataClass createDataClassInstance() {
		return new Game();
	}

	/**
	 * Creates the game table in one statement. name and uuid are NOT NULL, so an insert without
	 * them fails. cooperative, no_points and uses_teams default to 0, and highest_wins defaults to
	 * 1.
	 */
	@Override
	protected void createTable() {
		db.execSQL("create table " + TABLE_NAME + "("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_BGG_ID + " INTEGER, "
				+ COLUMN_BGG_NAME + " TEXT, "
				+ COLUMN_BGG_YEAR + " INTEGER, "
				+ COLUMN_COOPERATIVE + " INTEGER DEFAULT 0, "
				+ COLUMN_DESIGNERS + " TEXT, "
				+ COLUMN_HIGHEST_WINS + " INTEGER DEFAULT 1, "
				+ COLUMN_IMAGE_URL + " TEXT, "
				+ COLUMN_LOCAL_IMAGE + " TEXT, "
				+ COLUMN_MIN_POINTS + " INTEGER, "
				+ COLUMN_NAME + " TEXT NOT NULL, "
				+ COLUMN_NO_POINTS + " INTEGER DEFAULT 0, "
				+ COLUMN_RATING + " INTEGER, "
				+ COLUMN_THUMBNAIL_URL + " TEXT, "
				+ COLUMN_USES_TEAMS + " INTEGER DEFAULT 0, "
				+ COLUMN_UUID + " TEXT NOT NULL, "
				+ COLUMN_MODIFICATION_DATE_TIME + " INTEGER, "
				+ COLUMN_LAST_CLOUD_SYNC + " INTEGER, "
				/* Property added in version 1 */
				+ COLUMN_TAGS + " TEXT, "
				+ COLUMN_META_DATA + " TEXT, "
				/* Properties added in version 3 */
				+ COLUMN_BGG_OBJECTTYPE + " TEXT, "
				+ COLUMN_BGG_LASTUPDATEDATETIME + " INTEGER, "
				+ COLUMN_BGG_PLAYERSBESTMIN + " INTEGER, "
				+ COLUMN_BGG_PLAYERSBESTMAX + " INTEGER, "
				+ COLUMN_BGG_PLAYERSRECMIN + " INTEGER, "
				+ COLUMN_BGG_PLAYERSRECMAX + " INTEGER, "
				+ COLUMN_BGG_PLAYERSNOTREC20 + " TEXT, "
				+ COLUMN_BGG_PLAYERSNOTREC30 + " TEXT, "
				+ COLUMN_BGG_PLAYERSNOTREC40 + " TEXT, "
				+ COLUMN_BGG_PLAYERSVOTECOUNT + " INTEGER, "
				+ COLUMN_BGG_PLAYERSOFFICIALMIN + " INTEGER, "
				+ COLUMN_BGG_PLAYERSOFFICIALMAX + " INTEGER, "
				+ COLUMN_BGG_YEAROFFICIAL + " INTEGER, "
				+ COLUMN_BGG_MINAGEOFFICIAL + " INTEGER, "
				+ COLUMN_BGG_MINAGEPOLL + " INTEGER, "
				+ COLUMN_BGG_MINAGEVOTECOUNT + " INTEGER, "
				+ COLUMN_BGG_WEIGHT + " INTEGER, "
				+ COLUMN_BGG_WEIGHTVOTECOUNT + " INTEGER, "
				+ COLUMN_BGG_LANGUAGEPOLL + " INTEGER, "
				+ COLUMN_BGG_LANGUAGEVOTECOUNT + " INTEGER, "
				+ COLUMN_BGG_PLAYTIMEMIN + " INTEGER, "
				+ COLUMN_BGG_PLAYTIMEMAX + " INTEGER, "
				+ COLUMN_BGG_RATINGAVERAGE + " INTEGER, "
				+ COLUMN_BGG_RATINGVOTECOUNT + " INTEGER, "
				+ COLUMN_BGG_RATINGGEEK + " INTEGER, "
				+ COLUMN_BGG_RANK + " INTEGER, "
				+ COLUMN_BGG_RANKSTRATEGY + " INTEGER, "
				+ COLUMN_BGG_RANKABSTRACT + " INTEGER, "
				+ COLUMN_BGG_RANKCHILDREN + " INTEGER, "
				+ COLUMN_BGG_RANKCUSTOMIZABLE + " INTEGER, "
				+ COLUMN_BGG_RANKFAMILY + " INTEGER, "
				+ COLUMN_BGG_RANKPARTY + " INTEGER, "
				+ COLUMN_BGG_RANKTHEMATIC + " INTEGER, "
				+ COLUMN_BGG_RANKWARGAME + " INTEGER, "
				+ COLUMN_BGG_DESIGNERS + " TEXT, "
				+ COLUMN_BGG_ARTISTS + " TEXT, "
				+ COLUMN_BGG_PUBLISHERSPRIMARY + " TEXT, "
				+ COLUMN_BGG_PUBLISHERS + " TEXT, "
				+ COLUMN_BGG_FAMILIES + " TEXT, "
				+ COLUMN_BGG_MECHANICS + " TEXT, "
				+ COLUMN_BGG_CATEGORIES + " TEXT, "
				+ COLUMN_BGG_EXPANDS + " TEXT, "
				+ COLUMN_BGG_EXPANSIONS + " TEXT, "
				+ COLUMN_BGG_INTEGRATIONS + " TEXT, "
				+ COLUMN_BGG_REIMPLEMENTS + " TEXT, "
				+ COLUMN_BGG_REIMPLEMENTATIONS + " TEXT, "
				+ COLUMN_BGG_CONTAINS + " TEXT, "
				+ COLUMN_BGG_CONTAINERS + " TEXT, "
				+ COLUMN_BGG_ALTERNATENAMES + " TEXT, "
				+ COLUMN_BGG_ACCESSORIES + " TEXT, "
				+ COLUMN_RPGG_SETTINGS + " TEXT, "
				+ COLUMN_RPGG_GENRES + " TEXT, "
				+ COLUMN_RPGG_PRODUCERS + " TEXT, "
				+ COLUMN_RPGG_SYSTEMS + " TEXT, "
				+ COLUMN_RPGG_RPGS + " TEXT, "
				+ COLUMN_VGG_PLATFORMS + " TEXT, "
				+ COLUMN_VGG_THEMES + " TEXT, "
				+ COLUMN_VGG_SERIES + " TEXT, "
				+ COLUMN_VGG_FRANCHISES + " TEXT, "
				+ COLUMN_VGG_MODES + " TEXT, "
				+ COLUMN_VGG_DEVELOPERS + " TEXT, "
				+ COLUMN_VGG_RELEASEDATE + " TEXT, "
				+ COLUMN_MY_AVERAGEDURATION + " INTEGER, "
				+ COLUMN_MY_RATINGS + " TEXT, "
				+ COLUMN_MY_LANGUAGES + " TEXT, "
				/* Properties added version 4 */
				+ COLUMN_PREVIOUSLY_PLAYED_AMOUNT + " INTEGER "
				/* The ending parenthesis */
				+ ");");
	}

	/**
	 * Sets every boardgamegeek, RPG and video game derived column to NULL in all rows, since there
	 * is no WHERE clause. bgg_id, bgg_name, bgg_year, last_bgg_sync, the my_ columns and the
	 * user's own columns keep their values.
	 */
	protected void deleteBggProperties() {
		String query = "UPDATE " + TABLE_NAME + " SET "
				+ COLUMN_BGG_OBJECTTYPE + " = null, "
				+ COLUMN_BGG_LASTUPDATEDATETIME + " = null, "
				+ COLUMN_BGG_PLAYERSBESTMIN + " = null, "
				+ COLUMN_BGG_PLAYERSBESTMAX + " = null, "
				+ COLUMN_BGG_PLAYERSRECMIN + " = null, "
				+ COLUMN_BGG_PLAYERSRECMAX + " = null, "
				+ COLUMN_BGG_PLAYERSNOTREC20 + " = null, "
				+ COLUMN_BGG_PLAYERSNOTREC30 + " = null, "
				+ COLUMN_BGG_PLAYERSNOTREC40 + " = null, "
				+ COLUMN_BGG_PLAYERSVOTECOUNT + " = null, "
				+ COLUMN_BGG_PLAYERSOFFICIALMIN + " = null, "
				+ COLUMN_BGG_PLAYERSOFFICIALMAX + " = null, "
				+ COLUMN_BGG_YEAROFFICIAL + " = null, "
				+ COLUMN_BGG_MINAGEOFFICIAL + " = null, "
				+ COLUMN_BGG_MINAGEPOLL + " = null, "
				+ COLUMN_BGG_MINAGEVOTECOUNT + " = null, "
				+ COLUMN_BGG_WEIGHT + " = null, "
				+ COLUMN_BGG_WEIGHTVOTECOUNT + " = null, "
				+ COLUMN_BGG_LANGUAGEPOLL + " = null, "
				+ COLUMN_BGG_LANGUAGEVOTECOUNT + " = null, "
				+ COLUMN_BGG_PLAYTIMEMIN + " = null, "
				+ COLUMN_BGG_PLAYTIMEMAX + " = null, "
				+ COLUMN_BGG_RATINGAVERAGE + " = null, "
				+ COLUMN_BGG_RATINGVOTECOUNT + " = null, "
				+ COLUMN_BGG_RATINGGEEK + " = null, "
				+ COLUMN_BGG_RANK + " = null, "
				+ COLUMN_BGG_RANKSTRATEGY + " = null, "
				+ COLUMN_BGG_RANKABSTRACT + " = null, "
				+ COLUMN_BGG_RANKCHILDREN + " = null, "
				+ COLUMN_BGG_RANKCUSTOMIZABLE + " = null, "
				+ COLUMN_BGG_RANKFAMILY + " = null, "
				+ COLUMN_BGG_RANKPARTY + " = null, "
				+ COLUMN_BGG_RANKTHEMATIC + " = null, "
				+ COLUMN_BGG_RANKWARGAME + " = null, "
				+ COLUMN_BGG_DESIGNERS + " = null, "
				+ COLUMN_BGG_ARTISTS + " = null, "
				+ COLUMN_BGG_PUBLISHERSPRIMARY + " = null, "
				+ COLUMN_BGG_PUBLISHERS + " = null, "
				+ COLUMN_BGG_FAMILIES + " = null, "
				+ COLUMN_BGG_MECHANICS + " = null, "
				+ COLUMN_BGG_CATEGORIES + " = null, "
				+ COLUMN_BGG_EXPANDS + " = null, "
				+ COLUMN_BGG_EXPANSIONS + " = null, "
				+ COLUMN_BGG_INTEGRATIONS + " = null, "
				+ COLUMN_BGG_REIMPLEMENTS + " = null, "
				+ COLUMN_BGG_REIMPLEMENTATIONS + " = null, "
				+ COLUMN_BGG_CONTAINS + " = null, "
				+ COLUMN_BGG_CONTAINERS + " = null, "
				+ COLUMN_BGG_ALTERNATENAMES + " = null, "
				+ COLUMN_BGG_ACCESSORIES + " = null, "
				+ COLUMN_RPGG_SETTINGS + " = null, "
				+ COLUMN_RPGG_GENRES + " = null, "
				+ COLUMN_RPGG_PRODUCERS + " = null, "
				+ COLUMN_RPGG_SYSTEMS + " = null, "
				+ COLUMN_RPGG_RPGS + " = null, "
				+ COLUMN_VGG_PLATFORMS + " = null, "
				+ COLUMN_VGG_THEMES + " = null, "
				+ COLUMN_VGG_SERIES + " = null, "
				+ COLUMN_VGG_FRANCHISES + " = null, "
				+ COLUMN_VGG_MODES + " = null, "
				+ COLUMN_VGG_DEVELOPERS + " = null, "
				+ COLUMN_VGG_RELEASEDATE + " = null"
				;

		// Runs as a single UPDATE statement, so all listed columns are cleared together for every
		// game.
		db.execSQL(query);
	}

	/**
	 * Copies a cursor row into the given Game, looking up each column by name through the shared
	 * cache. Only the four query aliases are checked for absence, so the other columns are
	 * expected in the cursor, as they are with SELECT game.* and the table queries here. On
	 * Android's SQLite cursor, a NULL read with getInt or getLong comes back as 0.
	 */
	@Override
	protected void fillData(DataClass dataClass, Cursor cursor,
							DataHelper.ColumnIndexCache columnIndexCache) {
		Game game = (Game) dataClass;

		game.setId(cursor.getLong(
				columnIndexCache.getColumnIndex(cursor, COLUMN_ID)));
		// bgg_id is one of the few integers checked with isNull first, so an unlinked game gets
		// null rather than 0.
		game.setBggId(cursor.isNull(columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_ID)) ? null :
				cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_ID)));
		game.setBggName(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_NAME)));
		game.setBggYear(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_YEAR)));
		// Flags are stored as integers. Only 1 reads as true, and NULL reads as 0 and therefore
		// false.
		game.setCooperative(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_COOPERATIVE)) == 1);
		game.setDesigners(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_DESIGNERS)));
		game.setHighestScoreWins(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_HIGHEST_WINS)) == 1);
		game.setImageUrl(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_IMAGE_URL)));
		game.setLocalImageFileName(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_LOCAL_IMAGE)));
		game.setMinPointsToWin(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MIN_POINTS)));
		game.setName(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_NAME)));
		game.setNoPoints(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_NO_POINTS)) == 1);
		game.setRating(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_RATING)));
		game.setThumbnailUrl(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_THUMBNAIL_URL)));
		game.setUsesTeams(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_USES_TEAMS)) == 1);
		game.setMetaData(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_META_DATA)));
		game.setUuid(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_UUID)));
		// Seconds are turned back into milliseconds. A NULL reads as 0, which gives a Date at
		// epoch zero rather than null. The same applies to lastCloudSync and lastBggSync.
		game.setModificationDateTime(new Date(cursor.getLong(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME)) * 1000));
		game.setLastCloudSync(new Date(cursor.getLong(
				columnIndexCache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC)) * 1000));
		// The play count alias exists only in the detailed query, so a missing column (index -1)
		// leaves the value unset. The count covers plays found through the joins, without
		// previously played amounts.
		int indexQueryColumn = columnIndexCache.getColumnIndex(cursor,
				QUERY_COLUMN_PLAY_COUNT);
		if (indexQueryColumn != -1) {
			game.setRealPlaysCount(cursor.getInt(indexQueryColumn));
		}

		indexQueryColumn = columnIndexCache.getColumnIndex(cursor,
				QUERY_COLUMN_LAST_PLAY_DATE);
		if (indexQueryColumn != -1) {
			// A missing date aggregate is NULL, which reads as 0 and leaves lastPlay unset.
			// Example: 1000 seconds becomes a Date of 1,000,000 ms.
			long time = cursor.getLong(indexQueryColumn);
			if (time != 0) {
				game.setLastPlay(new Date(time * 1000));
			}
		}

		indexQueryColumn = columnIndexCache.getColumnIndex(cursor,
				QUERY_COLUMN_FIRST_PLAY_DATE);
		if (indexQueryColumn != -1) {
			long time = cursor.getLong(indexQueryColumn);
			if (time != 0) {
				game.setFirstPlay(new Date(time * 1000));
			}
		}

		indexQueryColumn = columnIndexCache.getColumnIndex(cursor,
				QUERY_COLUMN_MOD_DATE);
		// This alias is filled only when a query selects a column of this name. Otherwise
		// lastCollectionModification keeps its previous value.
		if (indexQueryColumn != -1) {
			long time = cursor.getLong(indexQueryColumn);
			if (time != 0) {
				game.setLastCollectionModification(new Date(time * 1000));
			}
		}

		// Nullable booleans: NULL means unknown and becomes null, while 1 or any other number
		// becomes true or false.
		game.setBaseGame(cursor.isNull(
				columnIndexCache.getColumnIndex(cursor, COLUMN_IS_BASE_GAME)) ? null :
				cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_IS_BASE_GAME)) == 1
		);
		game.setExpansion(cursor.isNull(
				columnIndexCache.getColumnIndex(cursor, COLUMN_IS_EXPANSION)) ? null :
				cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_IS_EXPANSION)) == 1
		);
		// last_bgg_sync is stored in seconds like the other dates, and NULL turns into a Date at
		// epoch zero.
		game.setLastBggSync(new Date(cursor.getLong(
				columnIndexCache.getColumnIndex(cursor, COLUMN_LAST_BGG_SYNC)) * 1000));
		game.setMinPlayerCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MIN_PLAYER_COUNT)));
		game.setMaxPlayerCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MAX_PLAYER_COUNT)));
		game.setMinPlayTime(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MIN_PLAY_TIME)));
		game.setMaxPlayTime(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MAX_PLAY_TIME)));
		game.setMinAge(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MIN_AGE)));
		// The preferred image code is read as a plain integer. getGamesWithLocalImages selects the
		// value 2.
		game.setPreferredImage(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_PREFERRED_IMAGE)));

		game.setBgg_objectType(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_OBJECTTYPE)));
		// bgg_lastupdatedatetime is read as a long and passed on as it is, without the
		// seconds-to-milliseconds conversion used for the other dates.
		game.setBgg_lastUpdateDateTime(cursor.getLong(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_LASTUPDATEDATETIME)));
		game.setBgg_playersBestMin(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSBESTMIN)));
		game.setBgg_playersBestMax(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSBESTMAX)));
		game.setBgg_playersRecMin(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSRECMIN)));
		game.setBgg_playersRecMax(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSRECMAX)));
		game.setBgg_playersNotRec20(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSNOTREC20)));
		game.setBgg_playersNotRec30(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSNOTREC30)));
		game.setBgg_playersNotRec40(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSNOTREC40)));
		game.setBgg_playersVoteCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSVOTECOUNT)));
		game.setBgg_playersOfficialMin(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSOFFICIALMIN)));
		game.setBgg_playersOfficialMax(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYERSOFFICIALMAX)));
		game.setBgg_yearOfficial(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_YEAROFFICIAL)));
		game.setBgg_minAgeOfficial(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_MINAGEOFFICIAL)));
		game.setBgg_minAgePoll(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_MINAGEPOLL)));
		game.setBgg_minAgeVoteCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_MINAGEVOTECOUNT)));
		game.setBgg_weight(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_WEIGHT)));
		game.setBgg_weightVoteCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_WEIGHTVOTECOUNT)));
		game.setBgg_languagePoll(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_LANGUAGEPOLL)));
		game.setBgg_languageVoteCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_LANGUAGEVOTECOUNT)));
		game.setBgg_playTimeMin(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYTIMEMIN)));
		game.setBgg_playTimeMax(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PLAYTIMEMAX)));
		game.setBgg_ratingAverage(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RATINGAVERAGE)));
		game.setBgg_ratingVoteCount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RATINGVOTECOUNT)));
		game.setBgg_ratingGeek(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RATINGGEEK)));
		game.setBgg_rank(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANK)));
		game.setBgg_rankStrategy(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKSTRATEGY)));
		game.setBgg_rankAbstract(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKABSTRACT)));
		game.setBgg_rankChildren(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKCHILDREN)));
		game.setBgg_rankCustomizable(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKCUSTOMIZABLE)));
		game.setBgg_rankFamily(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKFAMILY)));
		game.setBgg_rankParty(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKPARTY)));
		game.setBgg_rankThematic(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKTHEMATIC)));
		game.setBgg_rankWargame(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_RANKWARGAME)));
		game.setBgg_designers(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_DESIGNERS)));
		game.setBgg_artists(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_ARTISTS)));
		game.setBgg_publishersPrimary(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PUBLISHERSPRIMARY)));
		game.setBgg_publishers(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_PUBLISHERS)));
		game.setBgg_families(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_FAMILIES)));
		game.setBgg_mechanics(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_MECHANICS)));
		game.setBgg_categories(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_CATEGORIES)));
		game.setBgg_expands(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_EXPANDS)));
		game.setBgg_expansions(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_EXPANSIONS)));
		game.setBgg_integrations(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_INTEGRATIONS)));
		game.setBgg_reimplements(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_REIMPLEMENTS)));
		game.setBgg_reimplementations(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_REIMPLEMENTATIONS)));
		game.setBgg_contains(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_CONTAINS)));
		game.setBgg_containers(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_CONTAINERS)));
		game.setBgg_alternateNames(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_ALTERNATENAMES)));
		game.setBgg_accessories(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_BGG_ACCESSORIES)));
		game.setRpgg_settings(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_RPGG_SETTINGS)));
		game.setRpgg_genres(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_RPGG_GENRES)));
		game.setRpgg_producers(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_RPGG_PRODUCERS)));
		game.setRpgg_systems(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_RPGG_SYSTEMS)));
		game.setRpgg_rpgs(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_RPGG_RPGS)));
		game.setVgg_platforms(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_PLATFORMS)));
		game.setVgg_themes(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_THEMES)));
		game.setVgg_series(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_SERIES)));
		game.setVgg_franchises(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_FRANCHISES)));
		game.setVgg_modes(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_MODES)));
		game.setVgg_developers(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_DEVELOPERS)));
		game.setVgg_releaseDate(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_VGG_RELEASEDATE)));
		game.setMy_averageDuration(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MY_AVERAGEDURATION)));
		game.setMy_ratings(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MY_RATINGS)));
		game.setMy_languages(cursor.getString(
				columnIndexCache.getColumnIndex(cursor, COLUMN_MY_LANGUAGES)));

		// A NULL previously played amount reads as 0, so loaded games never carry null here even
		// though the column allows it.
		game.setPreviouslyPlayedAmount(cursor.getInt(
				columnIndexCache.getColumnIndex(cursor, COLUMN_PREVIOUSLY_PLAYED_AMOUNT)));
	}

	/**
	 * Get all {@link Game}s, sorted by name.
	 *
	 * @param sortOption The sort option; not used.
	 * @return A list of all {@link Game}s.
	 */
	protected ArrayList<Game> getAllGames(AppUtils.SortOption sortOption) {
		// sortOption is ignored. Games come back ordered by the name column with SQLite's default
		// collation, not the UNICODE collation used in the detailed query.
		return getGames(null, null, COLUMN_NAME);
	}

	/**
	 * Get the base games which have a previously played amount other than 0.
	 *
	 * @return The base games with a previously played amount other than 0.
	 */
	protected ArrayList<Game> getBaseGamesWithPreviouslyPlayedAmount() {
		// Selects base games with any non-zero amount, so negative amounts such as -1 are
		// included. Only rows with is_base_game exactly 1 qualify, and NULL there is left out.
		String whereClause = " NOT " + COLUMN_PREVIOUSLY_PLAYED_AMOUNT + " IS NULL"
				+ " AND " + COLUMN_PREVIOUSLY_PLAYED_AMOUNT + " != 0 AND " + COLUMN_IS_BASE_GAME + "=1";
		String order = null;
		return getGames(whereClause, null, order);
	}

	/**
	 * Retrieve the boardgamegeek linked {@link Game}s with copies that have
	 * never been synced or which copies were modified after the last sync.
	 *
	 * @param bggSyncDateTime If non-null, the games whose copies were modified
	 *                        after this date are retrieved. Set this to null to
	 *                        compare with the last boardgamegeek sync of each game.
	 * @return The games which have not been synced or which had their copies
	 * changed since.
	 */
	protected ArrayList<Game> getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSince(Date bggSyncDateTime) {
		// Collects linked games whose copies have changes that have not yet been synced to
		// boardgamegeek. The newest modification time among each game's copies is compared with
		// either the game's own last sync or the given date.
		StringBuilder querySB = new StringBuilder();

		querySB.append("SELECT ");

		querySB.append(GameHelper.TABLE_NAME + "." + "*, ");

		// The alias maxCopyModDate is used in the HAVING clause below. It is NULL when the game
		// has no copy or no copy has a modification time.
		querySB.append("max(copy" + ". " + COLUMN_MODIFICATION_DATE_TIME + ") as maxCopyModDate ");

		querySB.append(" FROM " + GameHelper.TABLE_NAME + " " + GameHelper.TABLE_NAME + " ");

		// The LEFT JOIN keeps games without copies, but the HAVING test then drops them because
		// their maxCopyModDate is NULL.
		querySB.append(" LEFT JOIN " + GAME_COPY_TABLE_NAME + " copy ON "
				+ GameHelper.TABLE_NAME + "." + GameHelper.COLUMN_ID + "=copy.fk_game_id"
				+ " ");

		querySB.append("WHERE ");

		// Retrieve all games connected to boardgamegeek
		querySB.append(COLUMN_BGG_ID + ">0 ");

		querySB.append(" GROUP BY " + GameHelper.COLUMN_ID + " ");

		querySB.append("HAVING maxCopyModDate IS NOT NULL ");

		// A game passes when it was never synced, or when its newest copy change is later than the
		// reference. With no argument, the reference is each game's own last_bgg_sync. Otherwise
		// it is the bound value, cast to INTEGER because rawQuery binds strings, and SQLite orders
		// any integer below any text.
		querySB.append(" AND (" + COLUMN_LAST_BGG_SYNC + " IS NULL OR maxCopyModDate > "
				+ (bggSyncDateTime == null ? COLUMN_LAST_BGG_SYNC : "CAST(? AS INTEGER)") + ") ");

		String query = querySB.toString();
		// The date goes in as whole seconds, matching the stored values. Example: 5,000,999 ms is
		// bound as "5000".
		String[] queryWhereArgs = bggSyncDateTime == null ? null : new String[]{
				"" + (bggSyncDateTime.getTime() / 1000)};

		// Every column of game plus maxCopyModDate is returned. fillData reads only the columns it
		// knows, and the cursor is closed once the Games are built.
		Cursor cursor = db.rawQuery(query, queryWhereArgs);
		ArrayList<Game> games = (ArrayList<Game>) dataClassesFromCursor(cursor);
		cursor.close();
		return games;
	}

	/**
	 * The column id in the database for the id.
	 *
	 * @return The String value of the column's id.
	 */
	@Override
	protected String getColumnId() {
		// Used in the joins and the GROUP BY of the detailed query. Because it is unqualified
		// there, it must stay a name that only the game table has among the joined tables.
		return COLUMN_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getColumnLastCloudSync() {
		return COLUMN_LAST_CLOUD_SYNC;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getColumnModificationDateTime() {
		return COLUMN_MODIFICATION_DATE_TIME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getColumnUuid() {
		return COLUMN_UUID;
	}

	/**
	 * Get all {@link Game}s and populate its data points with plays and derived
	 * counts. Sorted by the given sort option.
	 *
	 * @param sortOption The sort option to sort on.
	 * @return A list of {@link Game}s.
	 */
	protected ArrayList<Game> getDetailedGames(AppUtils.SortOption sortOption) {
		// Shortcut with normal order, no filter and no play period.
		return getDetailedGames(sortOption, false, null, null, null);
	}

	/**
	 * Get all {@link Game}s and populate its data points with plays and derived
	 * counts. Sorted by the given sort option and filtered by the given filter
	 * option.
	 *
	 * @param sortOption    The sort option to sort on.
	 * @param reverse       Reverse the sort order.
	 * @param filterOptions The filter to apply. May be null.
	 * @param dateFrom      Limit the games to game which were played starting from
	 *                      this date inclusively. Set to null to ignore.
	 * @param dateTo        Limit the games to game which were played till this date
	 *                      inclusively. Set to null to ignore.
	 * @return A list of {@link Game}s.
	 */
	protected ArrayList<Game> getDetailedGames(AppUtils.SortOption sortOption, boolean reverse, FilterDefinition filterOptions, Date dateFrom, Date dateTo) {
		// Builds and runs the detailed query, which gives each Game its play count and play dates.
		Cursor cursor = getDetailedGamesCursor(sortOption, reverse, filterOptions, dateFrom, dateTo);

		// A failed query, already recorded in Crashlytics, comes back as an empty list, so callers
		// cannot tell it apart from having no games.
		if (cursor == null) {
			return new ArrayList<>();
		}

		// Filter rules that the SQL does not cover are applied afterwards in Java on the loaded
		// list, which can shrink it further.
		ArrayList<Game> gamesList = (ArrayList<Game>) dataClassesFromCursor(cursor);
		if(filterOptions != null && filterOptions.hasPostFilter()) {
			gamesList = filterOptions.applyPostFilter(gamesList);
		}

		// Only these three sort options get a per-game sort value. The list order itself was
		// already set by the SQL ORDER BY, or is plain name order for options without a branch
		// there.
		if (sortOption == AppUtils.SortOption.MOST_PLAYS
				|| sortOption == AppUtils.SortOption.MODIFICATION_DATE
				|| sortOption == AppUtils.SortOption.PUBLICATION_YEAR) {
			for (Game game : gamesList) {
				if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
					game.setSortValue(game.getPlayCount());
				} else if (sortOption == AppUtils.SortOption.MODIFICATION_DATE) {
					game.setSortValue(game.getLastCollectionModification());
				} else if (sortOption == AppUtils.SortOption.PUBLICATION_YEAR) {
					game.setSortValue(game.getBggYear());
				}
			}
		}

		// The cursor is closed only after the games were built and post-filtered. The early null
		// return above has no cursor to close.
		cursor.close();

		return gamesList;
	}

	/**
	 * Retrieve the bgg ids of the games for which the copies are connected to a collection id.
	 *
	 * @return The distinct bgg ids of the games for which the copies are connected to a collection id.
	 */
	protected ArrayList<Integer> getGameBggIdsHavingCollectionId() {
		// Finds the boardgamegeek ids of games with at least one copy whose bgg_collection_id is
		// set and above 0. DISTINCT keeps one entry per id even when several games share it.
		StringBuilder querySB = new StringBuilder();
		querySB.append("SELECT DISTINCT ");
		querySB.append(GameHelper.COLUMN_BGG_ID);
		querySB.append(" ");

		querySB.append("FROM ");
		querySB.append(GameHelper.TABLE_NAME);
		querySB.append(" ");

		querySB.append("WHERE ");
		querySB.append("EXISTS (");

		querySB.append("SELECT 1 FROM ");
		querySB.append(GAME_COPY_TABLE_NAME);
		querySB.append("   WHERE ");
		// Correlated condition: the copy must belong to the game row being tested in the outer
		// query.
		querySB.append("fk_game_id=" + GameHelper.COLUMN_ID);
		querySB.append("   AND ");
		querySB.append("bgg_collection_id IS NOT NULL ");
		querySB.append("   AND ");
		querySB.append("bgg_collection_id>0 ");

		querySB.append(" ) ");

		Cursor cursor = db.rawQuery(querySB.toString(), null);
		ArrayList<Integer> bggIds = new ArrayList<>();
		// Reads the only selected column by position. A game with a NULL bgg_id would read as 0
		// here.
		while (cursor.moveToNext()) {
			bggIds.add(cursor.getInt(0));
		}
		cursor.close();
		return bggIds;
	}

	/**
	 * Retrieve a Game with it's data to match with the given bggId.
	 *
	 * @param bggId The boardgamegeek id to match on.
	 * @return The Game matching the given bggId, or null if no such game was
	 * found.
	 */
	protected Game getGameByBggId(int bggId) {
		// Returns the first match or null. The query has no ORDER BY, so which game is first among
		// duplicates is not defined.
		List<Game> games = getGamesByBggId(bggId);
		Game game = null;
		if (games.size() > 0) {
			game = games.get(0);
		}
		return game;
	}

	/**
	 * Looks up a game by exact name using the UNICODE collation and fills the Game passed in
	 * instead of creating one. Returns null both when no game matches and when more than one does,
	 * so an ambiguous name yields nothing.
	 */
	protected Game getGameByName(Game game, String gameName) {
		String selection = COLUMN_NAME + "=? COLLATE UNICODE";
		String[] selectionArgs = new String[]{gameName};
		String orderBy = null;

		Cursor cursor = db.query(getTableName(),
				null, selection, selectionArgs, null, null, orderBy);
		if (!cursor.moveToFirst() || cursor.getCount() > 1) {
			cursor.close();
			return null;
		}

		// A fresh index cache is used for this single row and cleared right after.
		DataHelper.ColumnIndexCache cache = new DataHelper.ColumnIndexCache(true);
		fillData(game, cursor, cache);
		cache.clear();
		cursor.close();
		return game;
	}

	/**
	 * General loader on the game table. A null whereClause selects all rows, and the whereArgs
	 * must match its '?' placeholders in order. The cursor is closed before the list is returned.
	 */
	protected ArrayList<Game> getGames(String whereClause, String[] whereArgs, String orderBy) {
		Cursor cursor = db.query(getTableName(),
				null, whereClause, whereArgs, null, null, orderBy);
		ArrayList<Game> gamesList = (ArrayList<Game>) dataClassesFromCursor(cursor);
		cursor.close();

		return gamesList;
	}

	/**
	 * Retrieve a list of {@link Game}s matching the given bggId. Preferably the list should contain only 1 Game.
	 *
	 * @param bggId The boardgamegeek id to match on.
	 * @return The {@link Game}s matching the given bggId.
	 */
	protected List<Game> getGamesByBggId(int bggId) {
		// The id is bound as text. Because bgg_id is declared INTEGER, SQLite applies that
		// affinity to the text and compares it as a number.
		String selection = COLUMN_BGG_ID + "=?";
		String[] selectionArgs = new String[]{"" + bggId};
		String orderBy = null;

		Cursor cursor = db.query(getTableName(),
				null, selection, selectionArgs, null, null, orderBy);
		ArrayList<Game> gamesList = (ArrayList<Game>) dataClassesFromCursor(cursor);

		cursor.close();
		return gamesList;
	}

	/**
	 * Get the amount of {@link Game}s that match the given
	 * {@link FilterDefinition}.
	 *
	 * @param filterOptions The Filters on Game. May be null to include all
	 *                      games.
	 * @return The amount of {@link Game}s that match the given
	 * {@link FilterDefinition}.
	 */
	protected int getGamesCount(FilterDefinition filterOptions) {
		// Reuses the detailed query in name order, with no play period, so counts follow the same
		// SQL filters as the game lists.
		Cursor cursor = getDetailedGamesCursor(
				AppUtils.SortOption.ALPHABETICAL, false, filterOptions, null, null);

		if (cursor == null) {
			return 0;
		}

		// When post-filters exist, the games must be loaded in full, because the count is known
		// only after the Java rules ran.
		if(filterOptions != null && filterOptions.hasPostFilter()) {
			// Query-able filters have now been applied.
			// Apply post-filters and return the count based
			// on the remaining games afterwards.

			ArrayList<Game> games = (ArrayList<Game>) dataClassesFromCursor(cursor);
			cursor.close();

			// Counts the games left after the post-filters were applied in memory.
			return filterOptions.applyPostFilter(games).size();
		} else {

			// No post-filtering needed, just return the count of the cursor.

			int amountGames = cursor.getCount();
			// Without post-filters, the number of cursor rows equals the number of games, since
			// GROUP BY gives one row per game.
			cursor.close();

			return amountGames;
		}
	}

	/**
	 * Get a list of {@link Game} which were modified after the given date. Does
	 * not retrieve the plays of the related game.
	 *
	 * @param dateTime The date and time to determine what games to populate.
	 *                 Only games modified after this date and time are included
	 *                 in the results.
	 * @return A list of games.
	 */
	protected ArrayList<Game> getGamesModifiedSince(Date dateTime) {
		// Strictly greater, on whole seconds with the milliseconds dropped. Example: 12,999 ms
		// becomes "12", so a row stored as 12 is left out and 13 is included. A null dateTime
		// throws when getTime is called.
		String selection = COLUMN_MODIFICATION_DATE_TIME + ">?";
		String[] selectionArgs = new String[]{"" + (dateTime.getTime() / 1000)};

		return getGames(selection, selectionArgs, null);
	}

	protected List<Game> getGamesWithLocalImages() {
		// The code 2 is bound as a text argument, and the column's INTEGER affinity turns it back
		// into a number for the comparison.
		String selection = COLUMN_PREFERRED_IMAGE + "=?";
		String[] selectionArgs = new String[]{"2"};

		Cursor cursor = db.query(getTableName(),
				null, selection, selectionArgs, null, null, null);
		ArrayList<Game> gamesList = (ArrayList<Game>) dataClassesFromCursor(cursor);
		cursor.close();

		return gamesList;
	}

	/**
	 * Get the {@link Game}s which have a previously played amount other than 0.
	 *
	 * @return The {@link Game}s with a previously played amount other than 0.
	 */
	protected ArrayList<Game> getGamesWithPreviouslyPlayedAmount() {
		// Non-zero includes negative amounts such as -1. filterWhereClauseForPlayCountAndPlayers
		// depends on this when it treats -1 as one play.
		String whereClause = " NOT " + COLUMN_PREVIOUSLY_PLAYED_AMOUNT + " IS NULL"
				+ " AND " + COLUMN_PREVIOUSLY_PLAYED_AMOUNT + " != 0";
		String order = null;
		return getGames(whereClause, null, order);
	}

	/**
	 * Retrieve the boardgamegeek linked {@link Game}s which are linked to at
	 * least 1 public tag.
	 *
	 * @return The games which are linked to at least 1 public tag.
	 */
	protected List<Game> getGamesWithTags() {
		// Returns linked games that have at least one tag not marked internal.
		StringBuilder querySB = new StringBuilder();

		querySB.append("SELECT ");

		querySB.append(GameHelper.TABLE_NAME + "." + "*, ");

		querySB.append("count(tag" + ". " + "tag_id) as countTags ");

		querySB.append(" FROM " + GameHelper.TABLE_NAME + " " + GameHelper.TABLE_NAME + " ");

		querySB.append(" LEFT JOIN tag_links tagLink ON "
				+ GameHelper.TABLE_NAME + "." + GameHelper.COLUMN_ID + "=tagLink.fk_game_id ");

		// The LEFT JOINs would keep untagged games, but the WHERE test on tag.is_internal turns
		// NULL tag rows into non-matches. So only links to public tags remain to be counted.
		querySB.append("LEFT JOIN tags tag ON tagLink.fk_tag_id=tag.tag_id ");

		querySB.append("WHERE ");

		// Retrieve all games connected to boardgamegeek
		querySB.append(GameHelper.TABLE_NAME + "." + GameHelper.COLUMN_BGG_ID + ">0 ");

		querySB.append(" AND ");

		querySB.append("tag" + "." + "is_internal=0 ");

		// Groups per game so that countTags holds that game's number of public tag links.
		querySB.append(" GROUP BY " + GameHelper.COLUMN_ID + " ");

		// Each game still in the result after grouping has at least one matching tag row, so this
		// test keeps every one of them.
		querySB.append("HAVING countTags > 0 ");

		Cursor cursor = db.rawQuery(querySB.toString(), null);
		ArrayList<Game> games = (ArrayList<Game>) dataClassesFromCursor(cursor);
		cursor.close();
		return games;
	}

	/**
	 * Retrieve the total amount of {@link Game}s known to this DataHelper.
	 *
	 * @return The total known amount of {@link Game}s.
	 */
	protected int getNumberOfGames() {
		// Counts every row of the table, ignoring filters, play data and whether a game is linked.
		String query = "SELECT COUNT(*) FROM " + this.getTableName();
		Cursor cursor = db.rawQuery(query, null);
		int total = 0;
		// COUNT(*) returns exactly one row, so moveToNext succeeds and the initial 0 is only a
		// safeguard.
		if (cursor.moveToNext()) {
			total = cursor.getInt(0);
		}
		cursor.close();
		return total;
	}

	/**
	 * The table name for this DataHelper.
	 *
	 * @return The database table's name as String.
	 */
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Changes created for version 1.
	 */
	protected void updateTable_1() {
		// Adds the tags and meta_data columns with separate ALTER TABLE statements. SQLite rejects
		// adding a column name that already exists, so this step must run only once for a
		// database.
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_TAGS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_META_DATA + " TEXT;");
	}

	/**
	 * Changes created for version 2.
	 */
	protected void updateTable_2() {
		// Adds the base game and expansion flags, the boardgamegeek sync time, player counts, play
		// times, minimum age and preferred image. These columns are what the player count, play
		// time and age filters and getGamesWithLocalImages query.
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_IS_BASE_GAME + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_IS_EXPANSION + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_LAST_BGG_SYNC + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MIN_PLAYER_COUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MAX_PLAYER_COUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MIN_PLAY_TIME + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MAX_PLAY_TIME + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MIN_AGE + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_PREFERRED_IMAGE + " INTEGER;");
	}

	/**
	 * Changes created for version 3.
	 */
	protected void updateTable_3() {
		// Adds the boardgamegeek, RPG and video game detail columns with the same names and types
		// as createTable. Because they are added one statement at a time, a failure partway
		// through leaves the earlier columns in place.
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_OBJECTTYPE + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_LASTUPDATEDATETIME + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSBESTMIN + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSBESTMAX + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSRECMIN + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSRECMAX + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSNOTREC20 + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSNOTREC30 + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSNOTREC40 + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSVOTECOUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSOFFICIALMIN + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYERSOFFICIALMAX + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_YEAROFFICIAL + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_MINAGEOFFICIAL + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_MINAGEPOLL + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_MINAGEVOTECOUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_WEIGHT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_WEIGHTVOTECOUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_LANGUAGEPOLL + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_LANGUAGEVOTECOUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYTIMEMIN + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PLAYTIMEMAX + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RATINGAVERAGE + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RATINGVOTECOUNT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RATINGGEEK + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANK + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKSTRATEGY + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKABSTRACT + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKCHILDREN + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKCUSTOMIZABLE + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKFAMILY + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKPARTY + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKTHEMATIC + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_RANKWARGAME + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_DESIGNERS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_ARTISTS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PUBLISHERSPRIMARY + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_PUBLISHERS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_FAMILIES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_MECHANICS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_CATEGORIES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_EXPANDS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_EXPANSIONS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_INTEGRATIONS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_REIMPLEMENTS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_REIMPLEMENTATIONS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_CONTAINS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_CONTAINERS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_ALTERNATENAMES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_BGG_ACCESSORIES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_RPGG_SETTINGS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_RPGG_GENRES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_RPGG_PRODUCERS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_RPGG_SYSTEMS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_RPGG_RPGS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_PLATFORMS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_THEMES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_SERIES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_FRANCHISES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_MODES + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_DEVELOPERS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_VGG_RELEASEDATE + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MY_AVERAGEDURATION + " INTEGER;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MY_RATINGS + " TEXT;");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_MY_LANGUAGES + " TEXT;");
	}

	/**
	 * Changes created for version 4.
	 */
	protected void updateTable_4() {
		// Adds previously_played_amount without a default, so existing rows hold NULL. The readers
		// treat that as no previously played games: fillData reads 0, and the query helpers test
		// for IS NULL or use IFNULL.
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ COLUMN_PREVIOUSLY_PLAYED_AMOUNT + " INTEGER;");
	}
}
