/*
 * Filters games by player count against columns that GameHelper picks from the filter type
 * (published, recommended or best). It supports three range modes, an optional vote threshold and
 * a cap on how often counts are voted not recommended. filterWhereClause builds a SQL WHERE
 * fragment and fills currentWhereArgs in placeholder order, so filterWhereArgs is meaningful only
 * after that call. The not-recommended cap is not part of that SQL; postFilterMatchFunction
 * applies it to each game after the query. Settings are kept in the parent's parameter store under
 * the string keys below, where a bound of 0 or null means no bound.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleBggPlayerCount extends BggFilterRule<FilterRuleBggPlayerCount> {
    public static final String MIN_PLAYER_COUNT = "minPlayerCount";
    public static final String MAX_PLAYER_COUNT = "maxPlayerCount";
    public static final String FILTER_TYPE = "filterType"; // Int for PlayerCountFilterType enum
    public static final String RANGE_TYPE = "rangeType"; // Int for PlayerCountRangeType enum
    public static final String MIN_VOTES = "minVotes";
    public static final String MAX_NOT_RECOMMENDED = "maxNotRecommended";

    public enum PlayerCountFilterType {
        published,
        recommended,
        best
    }

    public enum PlayerCountRangeType {
        partly, // Any of the listed player counts must match.
        entirely, // All of the listed player counts must match.
        exactly // Only exactly the listed player counts must match.
    }

    /**
     * Arguments for the last built clause, in placeholder order. They are rebuilt on each
     * filterWhereClause call and returned as this same list.
     */
    private List<String> currentWhereArgs = new ArrayList<>();


    @Override
    public List<String> filterWhereArgs(boolean inclusionRule) {
        return currentWhereArgs;
    }

    @Override
    public String filterHavingClause(boolean inclusionRule) {
        return null;
    }

    @Override
    public String filterWhereClause(boolean inclusionRule) {
        if (!isEnabled()) return null;
        // When both bounds are 0 or unset, no clause is produced even if the rule is enabled.
        if (!isActive()) return null;


        List<String> allClauses = new ArrayList<>();
        currentWhereArgs.clear();

        // Null bounds read as 0, which every branch below treats as "no bound".
        int min = getMinPlayerCount() == null ? 0 : getMinPlayerCount();
        int max = getMaxPlayerCount() == null ? 0 : getMaxPlayerCount();
        int minVotes = getMinimumVotes() == null ? 0 : getMinimumVotes();
        PlayerCountFilterType filterType = getFilterType();
        PlayerCountRangeType rangeType = getRangeType();

        String minPlayerCountColumnName = GameHelper.filterMinPlayerCountColumnName(filterType);
        String maxPlayerCountColumnName = GameHelper.filterMaxPlayerCountColumnName(filterType);

        // partly: the game's range must overlap the requested one. Example: min 3, max 5 gives
        // minCol <= ? AND (maxCol == 0 OR maxCol >= ?) with args "5", "3", max first to follow the
        // placeholder order. The leading test drops games whose two columns are both 0, and a max
        // column of 0 counts as no upper limit.
        if (rangeType == PlayerCountRangeType.partly) {
            if (min == 0) {
                if (max != 0) {
                    allClauses.add(String.format(" (%1$s != 0 OR %2$s != 0) AND (%3$s <= ?)",
                            minPlayerCountColumnName, maxPlayerCountColumnName, minPlayerCountColumnName));
                    currentWhereArgs.add("" + max);
                }
            }
            else { // min != 0
                if (max == 0) {
                    allClauses.add(String.format(" (%1$s != 0 OR %2$s != 0) AND (%3$s == 0 OR %4$s >= ?) ",
                            minPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName));
                    currentWhereArgs.add("" + min);
                }
                else {
                    allClauses.add(String.format(" (%1$s != 0 OR %2$s != 0) AND (%3$s <= ?) AND (%4$s == 0 OR %5$s >= ?)",
                            minPlayerCountColumnName, maxPlayerCountColumnName, minPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName));
                    currentWhereArgs.add("" + max);
                    currentWhereArgs.add("" + min);
                }
            }
        }
        else if (rangeType == PlayerCountRangeType.exactly) {
            if (min == 0) {
                if (max == 0) {
                    allClauses.add(String.format(" %1$s = 0 AND (%2$s == 0 OR %3$s == 99)", minPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName));
                }
                else {
                    allClauses.add(String.format(" %1$s = 0 AND %2$s = ?", minPlayerCountColumnName, maxPlayerCountColumnName));
                    currentWhereArgs.add("" + max);
                }
            }
            else { // min != 0
                if (max == 0) {
                    // The format arguments put the max column first, so the text reads maxCol = 0
                    // AND minCol = ?, and min is bound against the min column.
                    allClauses.add(String.format(" %1$s = 0 AND %2$s = ?", maxPlayerCountColumnName, minPlayerCountColumnName));
                    currentWhereArgs.add("" + min);
                }
                else {
                    allClauses.add(String.format(" %1$s = ? AND %2$s = ?", minPlayerCountColumnName, maxPlayerCountColumnName));
                    currentWhereArgs.add("" + min);
                    currentWhereArgs.add("" + max);
                }
            }
        }
        else { // rangeType == PlayerCountRangeType.entirely, which is the default.
            // entirely: the game must cover every requested count. Example: min 3, max 5 gives
            // minCol <= ? AND (maxCol == 0 OR maxCol >= ?) with args "3", "5". Unlike partly, min
            // is added before max here.
            if (min == 0) {
                if (max != 0) {
                    allClauses.add(String.format(" (%1$s != 0 OR %2$s != 0) AND (%3$s == 0 OR %4$s >= ?)",
                            minPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName));
                    currentWhereArgs.add("" + max);
                }
            }
            else { // min != 0
                if (max == 0) {
                    // With only a lower bound, the game must have an open maximum (column 0 or 99)
                    // and must start at or below min. Example: min 6 keeps games with minCol <= 6
                    // and maxCol 0 or 99.
                    allClauses.add(String.format(" (%1$s != 0 OR %2$s != 0) AND (%3$s == 0 OR %4$s == 99) AND %5$s <= ?",
                            minPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName, minPlayerCountColumnName));
                    currentWhereArgs.add("" + min);
                }
                else {
                    allClauses.add(String.format(" (%1$s != 0 OR %2$s != 0) AND (%3$s <= ?) AND (%4$s == 0 OR %5$s >= ?)",
                            minPlayerCountColumnName, maxPlayerCountColumnName, minPlayerCountColumnName, maxPlayerCountColumnName, maxPlayerCountColumnName));
                    currentWhereArgs.add("" + min);
                    currentWhereArgs.add("" + max);
                }
            }
        }

        // Votes apply only to the recommended and best types. The GameHelper clause gets one
        // argument, so it must hold a single placeholder.
        if (filterType != PlayerCountFilterType.published && minVotes > 0) {
            allClauses.add(GameHelper.filterWhereClauseForPlayerCountVotes());
            currentWhereArgs.add("" + minVotes);
        }

        if (allClauses.isEmpty()) {
            return null;
        } else if (allClauses.size() == 1) {
            return allClauses.get(0);
        } else {
            StringBuilder result = new StringBuilder(allClauses.get(0));
            for (int i = 1; i < allClauses.size(); i++) {
                result.append(" AND ");
                result.append(allClauses.get(i));
            }
            return result.toString();
        }
    }

    @Override
    public String getLabel(Context context, String label) {
        if (!isEnabled()) {
            return context.getString(R.string.any);
        }
        StringBuilder result = new StringBuilder();

        final Integer minPlayerCount = getMinPlayerCount();
        final Integer maxPlayerCount = getMaxPlayerCount();
        PlayerCountRangeType rangeType = getRangeType();

        // A one-character marker is put before the counts only when a bound is set. It is one
        // character for partly, "=" for exactly, and nothing for entirely.
        if ((minPlayerCount != null && minPlayerCount != 0) ||
                (maxPlayerCount != null && maxPlayerCount != 0)) {
            result.append(" ");

            if (rangeType == PlayerCountRangeType.partly) {
               result.append("\u2248");
            }
            else if (rangeType == PlayerCountRangeType.exactly) {
                result.append("=");
            }

        }

        result.append(getPlayerCountsLabel(context));

        return result.toString();
    }

    private String getPlayerCountsLabel(Context context) {
        StringBuilder result = new StringBuilder();

        final Integer minPlayerCount = getMinPlayerCount();
        final Integer maxPlayerCount = getMaxPlayerCount();
        PlayerCountRangeType rangeType = getRangeType();

        // Example: min 0 and max 4 give x_y_players with 1 and 4. Min 3 and max 3 give the plural
        // single-count text, and min 1 and max 1 the singular one. Min 2 with no max gives
        // n_plus_players with 2. With no bounds the text is "any" for partly and "all" otherwise.
        if ((minPlayerCount == null || minPlayerCount == 0) &&
                (maxPlayerCount != null && maxPlayerCount != 0)) {
            result.append(String.format(context.getString(R.string.x_y_players), 1, maxPlayerCount));
        } else if (minPlayerCount != null && minPlayerCount != 0) {
            if (maxPlayerCount != null && maxPlayerCount != 0) {
                if (minPlayerCount.equals(maxPlayerCount)) {
                    if (minPlayerCount == 1) {
                        result.append(String.format(context.getString(R.string.label_count_player_singular), minPlayerCount));
                    } else {
                        result.append(String.format(context.getString(R.string.label_count_player_plural), minPlayerCount));
                    }
                } else {
                    result.append(String.format(context.getString(R.string.x_y_players), minPlayerCount, maxPlayerCount));
                }
            } else {
                result.append(String.format(context.getString(R.string.n_plus_players), minPlayerCount));
            }
        } else {
            if (rangeType == PlayerCountRangeType.partly) {
                result.append(context.getString(R.string.any));
            }
            else {
                result.append(context.getString(R.string.all));
            }
        }

        return result.toString();
    }

    @Override
    public String getActiveFilterText(Context context) {
        if (!isEnabled()) {
            return context.getString(R.string.any);
        }

        StringBuilder result = new StringBuilder();

        final Integer minPlayerCount = getMinPlayerCount();
        final Integer maxPlayerCount = getMaxPlayerCount();
        PlayerCountRangeType rangeType = getRangeType();

        result.append(getPlayerCountsLabel(context));

        // The range-match text is added only when a bound is set and either min differs from max
        // or the range is exactly. A null min with a set max shows it only for exactly. Example:
        // min 3 and max 3 in entirely show just the count, while min 3 and max 5 add the match-all
        // text.
        if (((minPlayerCount != null && minPlayerCount != 0) ||
                (maxPlayerCount != null && maxPlayerCount != 0)) &&
                ((minPlayerCount != null && minPlayerCount.equals(maxPlayerCount) == false) ||
                rangeType == PlayerCountRangeType.exactly)) {
            result.append(", ");
            if (rangeType == PlayerCountRangeType.partly) {
                result.append(context.getString(R.string.filter_status_range_match_any));
            }
            else if (rangeType == PlayerCountRangeType.entirely) {
                result.append(context.getString(R.string.filter_status_range_match_all));
            }
            else if (rangeType == PlayerCountRangeType.exactly) {
                result.append(context.getString(R.string.filter_status_range_match_exactly));
            }
        }

        // The vote and not-recommended texts appear only for non-published types with positive
        // values, each after ". ". The second is followed by a symbol.
        if (getFilterType() != PlayerCountFilterType.published && (getMinimumVotes() != null) && (getMinimumVotes() > 0)) {
            result.append(". ");
            result.append(String.format(context.getString(R.string.filter_status_n_plus_votes), getMinimumVotes()));
        }

        if (getFilterType() != PlayerCountFilterType.published && (getMaxNotRecommendedPercentage() != null) && (getMaxNotRecommendedPercentage() > 0)) {
            result.append(". ");
            result.append(String.format(context.getString(R.string.filter_status_max_n_percent), getMaxNotRecommendedPercentage()));
            result.append(" \uD83D\uDC4E");
        }

        return result.toString();
    }

    @Override
    public String getTitle(Context context) {
        PlayerCountFilterType filterType = getFilterType();
        if (filterType == PlayerCountFilterType.published) {
            return context.getString(R.string.filter_title_official_player_count);
        } else if (filterType == PlayerCountFilterType.recommended) {
            return context.getString(R.string.filter_title_recommended_player_count);
        } else if (filterType == PlayerCountFilterType.best) {
            return context.getString(R.string.filter_title_best_player_count);
        } else {
            return context.getString(R.string.filter_player_count);
        }
    }

    /**
     * Checks each game after the query for the not-recommended cap. Every count from min (at least
     * 1) to max is looked up in the game's not-recommended list. partly needs at least one count
     * missing from the list; entirely and exactly need every count to be missing. Returns true
     * when the rule is inactive or the percentage is 0 or unset.
     */
    @Override
    public boolean postFilterMatchFunction(Game game) {
        if (isActive() == false) return true;

        int maxNotRecommendedPercentage = getMaxNotRecommendedPercentage() == null ? 0 : getMaxNotRecommendedPercentage();
        if (maxNotRecommendedPercentage > 0) {
            int min = getMinPlayerCount() == null ? 0 : getMinPlayerCount();
            int max = getMaxPlayerCount() == null ? 0 : getMaxPlayerCount();
            // A game with no official maximum is taken to have 4, and that value decides which
            // counts a 99 entry covers.
            int officialMax = game.getBgg_playersOfficialMax() == null ? 4 : game.getBgg_playersOfficialMax();

            if (min != 0 || max != 0) {
                PlayerCountRangeType rangeType = getRangeType();

                // An open-ended maximum is checked up to 10 players.
                if (max == 0 || max == 99) {
                    max = 10;
                }

                // The percentage picks the list: up to 20 reads the 20 list, up to 30 the 30 list,
                // and anything higher the 40 list. So 25 reads getBgg_playersNotRec30, and 50
                // still reads the 40 list.
                String notRecommendedString = (maxNotRecommendedPercentage <= 20) ?
                        game.getBgg_playersNotRec20() :
                        (maxNotRecommendedPercentage <= 30) ?
                                game.getBgg_playersNotRec30() :
                                game.getBgg_playersNotRec40();

                // Counts separated by a full-width slash; 99 stands for every count above the official maximum.
                String[] notRecommendedCounts = notRecommendedString.split("\uff0f");

                min = Math.max(min, 1); // Start at `1` for players.

                // Example: list entries 1, 5 and 99, officialMax 4, entirely, min 2, max 6. Counts
                // 2 to 4 pass, and 5 is listed, so the game fails. With partly, count 2 is not
                // listed and the method returns true at once.
                for (int i = min; i <= max; i++) {
                    boolean iMatchesNotRecommendedLegends = false;
                    for (String notRecommendedNumberString : notRecommendedCounts) {
                        // Empty entries are skipped, such as the single one that split gives for
                        // an empty string. Any other non-numeric entry makes parseInt throw
                        // NumberFormatException.
                        if (notRecommendedNumberString.isEmpty() == false) {
                            int notRecommendedNumber = Integer.parseInt(notRecommendedNumberString);
                            if (i == notRecommendedNumber || (notRecommendedNumber == 99 && i > officialMax)) {
                                // The game is not recommended for count `i` of players
                                iMatchesNotRecommendedLegends = true;
                                break;
                            }
                        }
                    }

                    if (iMatchesNotRecommendedLegends) {
                        if (rangeType != PlayerCountRangeType.partly) {
                            // The game is not recommended for at least one count in the range,
                            // so it does not match the filter.
                            return false;
                        }
                    } else if (rangeType == FilterRuleBggPlayerCount.PlayerCountRangeType.partly) {
                        // For `partly` matches it was looking for at least one count that matches the filter,
                        // which in this case was successful here, so `true` is correct for the filter function:
                        return true;
                    }
                }

                // For partly this is reached only if every count was listed or the loop never ran,
                // as with min 12 and an open max of 10. For entirely and exactly, an empty loop
                // leaves the game matching.
                if (rangeType == FilterRuleBggPlayerCount.PlayerCountRangeType.partly) {
                    return false;
                }
            }

        }
        return true;
    }

    public Integer getMinPlayerCount() {
        Object atLeast = getParameter(MIN_PLAYER_COUNT);
        if (atLeast instanceof Integer) {
            return (Integer) atLeast;
        } else {
            return null;
        }
    }

    public void setMinPlayerCount(Integer value) {
        setParameter(MIN_PLAYER_COUNT, value);
    }

    /**
     * Unlike the minimum-age rule's upper bound, an unset maximum reads as null. Callers here turn
     * null into 0.
     */
    public Integer getMaxPlayerCount() {
        Object atLeast = getParameter(MAX_PLAYER_COUNT);
        if (atLeast instanceof Integer) {
            return (Integer) atLeast;
        } else {
            return null;
        }
    }

    public void setMaxPlayerCount(Integer value) {
        setParameter(MAX_PLAYER_COUNT, value);
    }

    public PlayerCountFilterType getFilterType() {
        Object filterType = getParameter(FILTER_TYPE);
        // The type is stored as its ordinal, and a missing value reads as ordinal 0, which is
        // published. An out-of-range ordinal would throw ArrayIndexOutOfBoundsException.
        return PlayerCountFilterType.values()[(filterType instanceof Integer) ? (Integer) filterType : 0];
    }

    public void setFilterType(PlayerCountFilterType type) {
        setParameter(FILTER_TYPE, type.ordinal());
    }

    public PlayerCountRangeType getRangeType() {
        Object rangeType = getParameter(RANGE_TYPE);
        // The range type defaults to entirely when unset, the same mode that the final else branch
        // of filterWhereClause handles.
        return PlayerCountRangeType.values()[(rangeType instanceof Integer) ? (Integer) rangeType : PlayerCountRangeType.entirely.ordinal()];
    }

    public void setRangeType(PlayerCountRangeType type) {
        setParameter(RANGE_TYPE, type.ordinal());
    }

    /**
     * True when either bound is nonzero. Otherwise filterWhereClause returns null and
     * postFilterMatchFunction passes every game. isEnabled is not checked here.
     */
    public boolean isActive() {
        final Integer minPlayerCount = getMinPlayerCount();
        final Integer maxPlayerCount = getMaxPlayerCount();

        return ((minPlayerCount != null) && (minPlayerCount != 0)) ||
                ((maxPlayerCount != null) && (maxPlayerCount != 0));
    }

    public Integer getMinimumVotes() {
        Object atLeast = getParameter(MIN_VOTES);
        if (atLeast instanceof Integer) {
            return (Integer) atLeast;
        } else {
            return null;
        }
    }

    public void setMinimumVotes(Integer votes) {
        setParameter(MIN_VOTES, votes);
    }

    /**
     * Read by postFilterMatchFunction. A missing or non-Integer value reads as null, which that
     * method treats as 0 and so skips the check.
     */
    public Integer getMaxNotRecommendedPercentage() {
        Object maxNotRecommended = getParameter(MAX_NOT_RECOMMENDED);
        if (maxNotRecommended instanceof Integer) {
            return (Integer) maxNotRecommended;
        } else {
            return null;
        }
    }

    public void setMaxNotRecommendedPercentage(Integer maxNotRecommendedPercentage) {
        setParameter(MAX_NOT_RECOMMENDED, maxNotRecommendedPercentage);
    }
}
