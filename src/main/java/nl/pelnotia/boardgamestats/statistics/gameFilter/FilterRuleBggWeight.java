/*
 * Builds a display label, a status text and an SQL WHERE fragment that filter games by weight
 * range and minimum vote count, all read from the rule's stored parameters. The bound getters
 * accept Integer, Float or Double and fall back to 2 and 4 when nothing usable is stored, so the
 * label and clause code never see null bounds. filterWhereClause refills the shared
 * currentWhereArgs list that filterWhereArgs returns, so it must run before the args are read for
 * the same settings.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleBggWeight extends BggFilterRule<FilterRuleBggWeight> {
  public final static String AT_LEAST = "atLeast";
  public final static String AT_MOST = "atMost";
  public final static String MIN_VOTES = "minVotes"; // How many people minimally voted for this game

  /**
   * Holds the placeholder values for the last clause built, in the order of its ? marks: lower
   * bound, upper bound, then minimum votes; it is cleared and refilled, not replaced, so a caller
   * holding it sees it change.
   */
  private List<String> currentWhereArgs = new ArrayList<>();

  private String getWeightLabel(Context context) {
    if (!isEnabled()) {
      return context.getString(R.string.any);
    }

    final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    numberFormat.setMaximumFractionDigits(1);
    numberFormat.setMinimumFractionDigits(1);

    StringBuilder stringBuilder = new StringBuilder();

    Float atLeast = getAtLeast();
    Float atMost = getAtMost();

    // Zero counts as unset, and the checks run in order, so equal bounds win over a range and an
    // upper bound of 21 or more is treated as open; if no case matches, e.g. a negative lower
    // bound with no upper bound, the label is empty.
    if ((atLeast == null || atLeast == 0) && (atMost == null || atMost == 0)) {
      stringBuilder.append(context.getString(R.string.any));
    } else if (atLeast != null && atLeast.equals(atMost)) {
      stringBuilder.append("= ").append(numberFormat.format(atLeast));
    } else if (atLeast != null && atLeast > 0) {
      if (atMost != null && atMost > 0 && atMost < 21) {
        stringBuilder.append(numberFormat.format(atLeast)).append(" - ").append(numberFormat.format(atMost));
      } else {
        stringBuilder.append(numberFormat.format(atLeast)).append("+");
      }
    } else if (atMost != null && atMost > 0 && atMost < 21) {
      stringBuilder.append("<= ").append(numberFormat.format(atMost));
    }

    return stringBuilder.toString();
  }

  @Override
  public String filterHavingClause(boolean isTableAlreadyMounted) {
    return null;
  }

  @Override
  public List<String> filterWhereArgs(boolean isTableAlreadyMounted) {
    return currentWhereArgs;
  }

  @Override
  public String filterWhereClause(boolean isTableAlreadyMounted) {
    if (!isEnabled()) {
      return null;
    }

    List<String> whereClauses = new ArrayList<>();
    currentWhereArgs.clear();
    Float atLeast = getAtLeast();
    Float atMost = getAtMost();

    // Bounds are rounded to one decimal (HALF_UP) and scaled by 10000 to an integer, e.g. 2.46
    // becomes 2.5 and then 25000; a bound of 0 stays 0 and adds no clause.
    int atLeastI = BigDecimal.valueOf(atLeast == null ? 0 : atLeast)
        .setScale(1, RoundingMode.HALF_UP)
        .multiply(new BigDecimal(10000))
        .intValue();
    int atMostI = BigDecimal.valueOf(atMost == null ? 0 : atMost)
        .setScale(1, RoundingMode.HALF_UP)
        .multiply(new BigDecimal(10000))
        .intValue();

    int minVotes = getMinimumVotes() == null ? 0 : getMinimumVotes();

    String sqlField = GameHelper.filterWeightColumnName();

    // Each bound also excludes rows whose weight column is 0, and each arg is added right after
    // its clause so placeholders and values line up.
    if (atLeastI > 0) {
      whereClauses.add(" " + sqlField + " != 0 AND " + sqlField + " >= ? ");
      currentWhereArgs.add("" + atLeastI);
    }
    if (atMostI > 0) {
      whereClauses.add(" " + sqlField + " != 0 AND " + sqlField + " <= ? ");
      currentWhereArgs.add("" + atMostI);
    }
    // One value is appended for the vote clause that GameHelper supplies.
    if (minVotes > 0) {
      whereClauses.add(GameHelper.filterWhereClauseForWeightVotes());
      currentWhereArgs.add("" + minVotes);
    }

    // No clauses gives null rather than an empty string; several are joined with AND.
    if (whereClauses.isEmpty()) {
      return null;
    } else if (whereClauses.size() == 1) {
      return whereClauses.get(0);
    } else {
      StringBuilder stringBuilder = new StringBuilder(whereClauses.get(0));
      for (int i = 1; i < whereClauses.size(); i++) {
        stringBuilder.append(" AND ").append(whereClauses.get(i));
      }
      return stringBuilder.toString();
    }
  }

  @Override
  public String getActiveFilterText(Context context) {
    if (!isEnabled()) {
      return context.getString(R.string.any);
    }

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(getWeightLabel(context));

    if (getMinimumVotes() != null && getMinimumVotes() > 0) {
      stringBuilder.append(". ");
      stringBuilder.append(String.format(context.getString(R.string.filter_status_n_plus_votes),
          getMinimumVotes()));
    }
    return stringBuilder.toString();
  }

  /**
   * Get minimal bgg games weight
   */
  public Float getAtLeast() {
    Object value = getParameter(AT_LEAST);
    if (value instanceof Integer) {
      return ((Integer) value).floatValue();
    } else if (value instanceof Float) {
      return ((Float) value);
    } else if (value instanceof Double) {
      return ((Double) value).floatValue();
    } else {
      // Any missing or non-numeric parameter falls back to 2, so an enabled rule with no stored
      // lower bound still filters from 2.0.
      return 2f;
    }
  }

  /**
   * Get maximum weight for list of games
   */
  public Float getAtMost() {
    Object value = getParameter(AT_MOST);
    if (value instanceof Integer) {
      return ((Integer) value).floatValue();
    } else if (value instanceof Float) {
      return ((Float) value);
    } else if (value instanceof Double) {
      return ((Double) value).floatValue();
    } else {
      return 4f;
    }
  }

  @Override
  public String getLabel(Context context, String label) {
    return getWeightLabel(context);
  }

  public Integer getMinimumVotes() {
    Object value = getParameter(MIN_VOTES);
    // Only an Integer counts; any other type gives null, which callers treat as no vote limit.
    if (value instanceof Integer) {
      return (Integer) value;
    } else {
      return null;
    }
  }

  @Override
  public String getTitle(Context context) {
    return context.getString(R.string.filter_title_weight_complexity);
  }

  public boolean isActive() {
    Float atLeast = getAtLeast();
    Float atMost = getAtMost();

    // With the fallback bounds of 2 and 4 this is true even when nothing was stored; only a lower
    // bound of at most 1 together with an upper bound of at least 5 reads as inactive.
    return (atLeast != null && atLeast > 1) || (atMost != null && atMost < 5);
  }

  public void setAtLeast(Float ratingValue) {
    setParameter(AT_LEAST, ratingValue);
  }

  public void setAtMost(Float ratingValue) {
    setParameter(AT_MOST, ratingValue);
  }

  public void setMinimumVotes(Integer minVotes) {
    setParameter(MIN_VOTES, minVotes);
  }
}
