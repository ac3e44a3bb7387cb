/*
 * Filters games by the purchase date of their copies, keeping the settings as named parameters on
 * SimpleFilterRule: a period title, a period selection and optional from and to dates. Dates are
 * stored as yyyyMMdd strings. It supplies no SQL; postFilterMatchFunction checks each game
 * afterwards, either with a preset range worked out by FilterDateFragment or with the stored
 * dates. getLabel describes the same settings for display.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class FilterRuleDatePurchased extends SimpleFilterRule<FilterRuleDatePurchased> implements Serializable
{
    private static final String PURCHASE_FILTER_PERIOD_TITLE = "purchaseFilterPeriodTitle";
    private static final String PURCHASE_PERIOD_SELECTION = "purchasePeriodSelection";
    private static final String PURCHASE_FROM_DATE = "purchaseFromDate";
    private static final String PURCHASE_TO_DATE = "purchaseToDate";

    /**
     * yyyyMMdd gives digits from most to least significant, so comparing the parsed integers gives
     * chronological order; postFilterMatchFunction depends on this.
     */
    private DateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Fixed Locale.US pattern for reading each copy's AcquisitionDate meta value.
     */
    private DateFormat bggDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Returns null when the parameter is absent, empty or cannot be parsed, so getFromDate and
     * getToDate never throw on bad stored text.
     */
    private Date getDateParam(String key)
    {
        String dateStr = getDateParamString(key);
        if (dateStr == null) return null;
        try
        {
            return ymdFormat.parse(dateStr);
        }
        catch (Exception e)
        {
            // ignore invalid date
        }
        return null;
    }

    private String getDateParamString(String key)
    {
        // The cast assumes the parameter was stored as a String by setFromDateParam. An empty
        // string counts as no date.
        String dateStr = (String) getParameter(key);
        if (dateStr == null || dateStr.length() == 0) return null;
        return dateStr;
    }

    private void setFromDateParam(Date date, String key)
    {
        // A null date clears the parameter instead of storing text.
        if (date == null)
        {
            setParameter(key, null);
            return;
        }
        setParameter(key, ymdFormat.format(date));
    }

    public String getFilterPeriodTitle()
    {
        return (String) getParameter(PURCHASE_FILTER_PERIOD_TITLE);
    }

    public void setFilterPeriodTitle(String title)
    {
        setParameter(PURCHASE_FILTER_PERIOD_TITLE, title);
    }

    /**
     * The value is compared with FilterDateFragment.TimePeriodSelection ordinals; null means no
     * period has been chosen.
     */
    public Integer getPeriodSelection()
    {
        return (Integer) getParameter(PURCHASE_PERIOD_SELECTION);
    }

    public void setPeriodSelection(Integer periodSelection)
    {
        setParameter(PURCHASE_PERIOD_SELECTION, periodSelection);
    }

    public Date getFromDate()
    {
        return getDateParam(PURCHASE_FROM_DATE);
    }

    public void setFromDate(Date date)
    {
        setFromDateParam(date, PURCHASE_FROM_DATE);
    }

    public Date getToDate()
    {
        return getDateParam(PURCHASE_TO_DATE);
    }

    public void setToDate(Date date)
    {
        setFromDateParam(date, PURCHASE_TO_DATE);
    }

    /**
     * No SQL clauses or arguments; all date matching happens in postFilterMatchFunction.
     */
    @Override
    public String filterWhereClause(boolean locationOnly)
    {
        return null;
    }

    @Override
    public String filterHavingClause(boolean locationOnly)
    {
        return null;
    }

    @Override
    public List<String> filterWhereArgs(boolean locationOnly)
    {
        return null;
    }

    /**
     * Get label indicating the time period set.
     *
     * @param context
     * @param defaultLabel
     * @return a label describing this e.g. a date purchased filter
     */
    @Override
    public String getLabel(Context context, String defaultLabel)
    {
        Date fromDate = getFromDate();
        Date toDate = getToDate();
        Integer periodSelection = getPeriodSelection();

        // For the special period the label shows the stored dates in the default locale's medium
        // format: "> from" with only a start, "from - to" with both, "< to" with only an end. With
        // neither date, the default label is used.
        if (periodSelection != null && periodSelection == FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal())
        {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            if (fromDate != null)
            {
                if (toDate == null)
                {
                    return String.format("> %1$s", dateFormat.format(fromDate));
                }
                else
                {
                    return String.format("%1$s - %2$s", dateFormat.format(fromDate), dateFormat.format(toDate));
                }
            }
            else if (toDate != null)
            {
                return String.format("< %1$s", dateFormat.format(toDate));
            }
        }
        else
        {
            // For any other period the saved title is shown when it is not empty; otherwise the
            // default label is used.
            String filterPeriodTitle = getFilterPeriodTitle();
            if (!AppUtils.isEmpty(filterPeriodTitle))
            {
                return filterPeriodTitle;
            }
        }
        return defaultLabel;
    }

    @Override
    public boolean postFilterMatchFunction(Game game)
    {
        String fromDateStr = getDateParamString(PURCHASE_FROM_DATE);
        String toDateStr = getDateParamString(PURCHASE_TO_DATE);
        Integer periodSelection = getPeriodSelection();

        // Preset periods replace the stored dates with a range computed now by FilterDateFragment;
        // anytime and the special period keep the stored strings.
        if (periodSelection != null && periodSelection != FilterDateFragment.TimePeriodSelection.kAnytime.ordinal() && periodSelection != FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal())
        {
            Date[] fromToDate = FilterDateFragment.getFromToDateForPeriodSetting(periodSelection);

            Date fromDate = fromToDate[0];
            fromDateStr = (fromDate == null ? null : ymdFormat.format(fromDate));
            Date toDate = fromToDate[1];
            toDateStr = (toDate == null ? null : ymdFormat.format(toDate));
        }

        // With no bound at all every game matches, including games with no copies or no
        // acquisition dates.
        if (fromDateStr == null && toDateStr == null) return true;
        // An absent bound becomes 0 but is never compared, because each branch below checks the
        // matching string for null first.
        int fromDateInt = (fromDateStr == null ? 0 : Integer.parseInt(fromDateStr));
        int toDateInt = (toDateStr == null ? 0 : Integer.parseInt(toDateStr));

        // A game matches as soon as one copy's acquisition date falls inside the range, with both
        // ends included; copies with a missing, empty or unparseable date are skipped.
        for (GameCopy copy : game.getCopies())
        {
            Object metaObj = copy.getMeta("AcquisitionDate");
            if (metaObj instanceof String)
            {
                String meta = (String) metaObj;
                if (meta.length() > 0)
                {
                    try
                    {
                        Date date = bggDateFormat.parse(meta);
                        if (date == null) continue;

                        // Reformats the parsed date to yyyyMMdd so it can be compared as an
                        // integer with the bounds.
                        int ymd = Integer.parseInt(ymdFormat.format(date));
                        if (fromDateStr != null)
                        {
                            if (ymd < fromDateInt) continue;
                            if (toDateStr == null) return true;
                            if (ymd > toDateInt) continue;
                            return true; // passed both
                        }

                        // fromDateStr is null
                        if (ymd > toDateInt) continue; // date is above target
                        return true; // passed toDateStr
                    }
                    catch (Exception e)
                    {
                        // ignore parsing error
                    }
                }
            }
        }
        // Also the result for a game with no copies when at least one bound is set.
        return false; // did not match
    }
}
