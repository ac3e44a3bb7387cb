/*
 * Turns a minimum-age range, a choice between official and community minimum age, and a community
 * vote threshold into a SQL WHERE fragment and UI label text. Settings are kept in the parent's
 * parameter store under the string keys below. Typed getters read them back and fall back to a
 * default when a value is missing or not an Integer. filterWhereClause fills currentWhereArgs
 * while it builds the clause, so filterWhereArgs returns matching arguments only after that call.
 * A bound of 0, or an upper bound of 21 or more, sets no limit.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleBggMinAge extends BggFilterRule<FilterRuleBggMinAge> {
    public static final String AT_LEAST = "atLeast";
    public static final String AT_MOST = "atMost";
    public static final String FILTER_TYPE = "filterType"; // Int for MinAgeFilterType enum
    public static final String MIN_VOTES = "minVotes";

    public enum MinAgeFilterType {
        official,
        community
    }

    /**
     * Placeholder values for the last built clause, in the same order as its ? marks. The list is
     * cleared and refilled on each filterWhereClause call, and filterWhereArgs hands out this same
     * list instance.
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

        List<String> allClauses = new ArrayList<>();
        currentWhereArgs.clear();
        Integer atLeast = getAtLeast();
        Integer atMost = getAtMost();
        Integer minPlayerCountVotes = getMinimumVotes();
        FilterRuleBggMinAge.MinAgeFilterType minAgeFilterType = getFilterType();

        String minAgeColumnName = GameHelper.filterMinAgeColumnName(minAgeFilterType);

        // Each bound also drops games whose age column is 0, so a game with no age never passes.
        // Example: atLeast 8 and atMost 12 give "col != 0 AND col >= ?" and "col != 0 AND col <=
        // ?", joined by AND, with args "8", "12".
        if (atLeast != null && atLeast > 0) {
            allClauses.add(" " + minAgeColumnName + " != 0 AND " + minAgeColumnName + " >= ? ");
            currentWhereArgs.add("" + atLeast);
        }
        // An upper bound of 21 or above adds no clause, which matches the 21 that getAtMost
        // returns when the value is unset.
        if (atMost != null && atMost > 0 && atMost < 21) {
            allClauses.add(" " + minAgeColumnName + " != 0 AND " + minAgeColumnName + " <= ?");
            currentWhereArgs.add("" + atMost);
        }
        // The vote threshold applies only to community ages. The GameHelper clause gets exactly
        // one argument here, so it must hold a single placeholder for the arguments to line up.
        if (minAgeFilterType == MinAgeFilterType.community && minPlayerCountVotes != null && minPlayerCountVotes > 0) {
            allClauses.add(GameHelper.filterWhereClauseForMinAgeVotes());
            currentWhereArgs.add("" + minPlayerCountVotes);
        }

        // No clauses gives null, so the rule adds nothing to the query. One clause is returned as
        // is, and several are joined with AND.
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
        return getMinAgeLabel(context);
    }

    private String getMinAgeLabel(Context context) {
        if (!isEnabled()) {
            return context.getString(R.string.any);
        }
        StringBuilder result = new StringBuilder();

        Integer atLeast = getAtLeast();
        Integer atMost = getAtMost();

        final boolean atLeastUnboundedOrZero = atLeast == null || atLeast == 0;
        final boolean atMostUnboundedOrZero = atMost == null || atMost == 0 || atMost == 21;

        // Picks one form. Both bounds open gives the "any" text, equal bounds "= 10", a lower
        // bound alone "8+", both bounds "8 - 12", and only an upper bound "<= 12".
        if (atLeastUnboundedOrZero && atMostUnboundedOrZero) {
            result.append(context.getString(R.string.any));
        } else if (atLeast != null && atLeast.equals(atMost)) {
            result.append("= ");
            result.append(atLeast);
        } else if (atLeast != null && atLeast > 0) {
            if (atMost != null && atMost > 0 && atMost < 21) {
                result.append(atLeast);
                result.append(" - ");
                result.append(atMost);
            } else {
                result.append(atLeast);
                result.append("+");
            }
        } else if (atMost != null && atMost > 0 && atMost < 21) {
            result.append("<= ");
            result.append(atMost);
        }

        return result.toString();
    }

    @Override
    public String getActiveFilterText(Context context) {
        if (!isEnabled()) {
            return context.getString(R.string.any);
        }

        StringBuilder result = new StringBuilder();

        result.append(getMinAgeLabel(context));

        // Vote text is appended after ". " only for community ages with a positive threshold.
        if (getFilterType() == MinAgeFilterType.community && (getMinimumVotes() != null) && (getMinimumVotes() > 0)) {
            result.append(". ");
            result.append(String.format(context.getString(R.string.filter_status_n_plus_votes), getMinimumVotes()));
        }

        return result.toString();
    }

    @Override
    public String getTitle(Context context) {
        MinAgeFilterType filterType = getFilterType();

        if (filterType == MinAgeFilterType.official) {
            return context.getString(R.string.filter_title_official_minimum_age);
        } else if (filterType == MinAgeFilterType.community) {
            return context.getString(R.string.filter_title_community_minimum_age);
        } else {
            return context.getString(R.string.minimum_age_title);
        }
    }

    /**
     * Active when the lower bound is above 2, or when the upper bound is set to something other
     * than 0 or 21. This method does not check isEnabled.
     */
    public boolean isActive() {
        Integer atLeast = getAtLeast();
        Integer atMost = getAtMost();

        return ((atLeast != null) && (atLeast > 2)) || ((atMost != null) && (atMost != 0) && (atMost != 21));
    }

    public Integer getAtLeast() {
        Object atLeast = getParameter(AT_LEAST);
        if (atLeast instanceof Integer) {
            return (Integer) atLeast;
        } else {
            return null;
        }
    }

    public void setAtLeast(Integer value) {
        setParameter(AT_LEAST, value);
    }

    /**
     * An unset or non-Integer upper bound reads as 21, the value that the label and clause code
     * treat as no limit.
     */
    public Integer getAtMost() {
        Object atMost = getParameter(AT_MOST);
        if (atMost instanceof Integer) {
            return (Integer) atMost;
        } else {
            return 21;
        }
    }

    public void setAtMost(Integer value) {
        setParameter(AT_MOST, value);
    }

    /**
     * The type is stored as its ordinal, and a missing value reads as ordinal 0, which is
     * official. A stored ordinal outside the enum range would throw
     * ArrayIndexOutOfBoundsException.
     */
    public FilterRuleBggMinAge.MinAgeFilterType getFilterType() {
        Object filterType = getParameter(FILTER_TYPE);
        return FilterRuleBggMinAge.MinAgeFilterType.values()[(filterType instanceof Integer) ? (Integer) filterType : 0];
    }

    public void setFilterType(FilterRuleBggMinAge.MinAgeFilterType type) {
        setParameter(FILTER_TYPE, type.ordinal());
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
}
