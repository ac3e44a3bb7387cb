/*
 * Filters games by publication year, keeping the year as the "yearPublished" entry of
 * SimpleFilterRule's parameter map so it is saved and restored with the rule's JSON.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleYearPublished extends SimpleFilterRule<FilterRuleYearPublished> implements Serializable {

    private static final String YEAR_PUBLISHED = "yearPublished";

    @Override
    public String filterHavingClause(boolean positiveRule) {
        return null;
    }

    @Override
    public List<String> filterWhereArgs(boolean positiveRule) {
        return null;
    }

    /**
     * No year set means no WHERE clause.
     */
    @Override
    public String filterWhereClause(boolean positiveRule) {
        if(yearPublished() == null)
            return null;
        return GameHelper.filterWhereClauseForYearPublished(yearPublished());
    }

    /**
     * A null or zero year keeps originalLabel; otherwise only the year is shown, e.g. 1995 becomes
     * "1995".
     */
    @Override
    public String getLabel(Context context, String originalLabel) {
        String result = originalLabel;
        if (yearPublished() != null && yearPublished() != 0)
            result = String.format("%1$d",this.yearPublished());
        return result;
    }

    public void setYearPublished(Integer yearPublished) {
        this.setParameter(YEAR_PUBLISHED, yearPublished);
    }

    public Integer yearPublished() {
        return (Integer) this.getParameter(YEAR_PUBLISHED);
    }
}
