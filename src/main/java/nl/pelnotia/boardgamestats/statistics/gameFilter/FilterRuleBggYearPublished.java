/*
 * Filters games by year published, either in SQL on a year column or, in version-year mode, in
 * Java against each copy's year with the game's BGG year as fallback. filterWhereClause returns
 * null in version-year mode and postFilterMatchFunction accepts every game outside it, so only one
 * of the two paths ever restricts results. filterWhereClause refills the shared currentWhereArgs
 * list that filterWhereArgs returns, so it must run first.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleBggYearPublished extends BggFilterRule<FilterRuleBggYearPublished> {
  public final static String AT_LEAST = "atLeast";
  public final static String AT_MOST = "atMost";
  public final static String USE_VERSION_YEAR = "useVersionYear";

  /**
   * Holds the placeholder values for the last clause built: lower bound, then upper bound.
   */
  private List<String> currentWhereArgs = new ArrayList<>();

  private String getYearLabel(Context context) {
    if (!isEnabled()) {
      return context.getString(R.string.any);
    }

    StringBuilder stringBuilder = new StringBuilder();

    Integer atLeast = getAtLeast();
    Integer atMost = getAtMost();

    // Zero or null means unset, and no cap applies to the upper bound; equal bounds show as "=
    // year" and a lower bound alone as "year+".
    if ((atLeast == null || atLeast == 0) && (atMost == null || atMost == 0)) {
      stringBuilder.append(context.getString(R.string.any));
    } else if (atLeast != null && atLeast.equals(atMost)) {
      stringBuilder.append("= ").append(atLeast);
    } else if (atLeast != null && atLeast > 0) {
      if (atMost != null && atMost > 0) {
        stringBuilder.append(atLeast).append(" - ").append(atMost);
      } else {
        stringBuilder.append(atLeast).append("+");
      }
    } else if (atMost != null && atMost > 0) {
      stringBuilder.append("<= ").append(atMost);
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
    // In version-year mode the check moves to postFilterMatchFunction, so no SQL clause is
    // produced.
    if (getUseVersionYear() == true) {
      return null;
    }

    List<String> whereClauses = new ArrayList<>();
    currentWhereArgs.clear();

    Integer atLeast = getAtLeast();
    Integer atMost = getAtMost();

    String sqlField = GameHelper.filterYearPublishedColumnName();

    // A positive lower bound already rejects a column value of 0, but year <= bound would accept
    // it, so only the upper-bound clause adds != 0.
    if (atLeast != null && atLeast > 0) {
      whereClauses.add(" " + sqlField + " >= ? ");
      currentWhereArgs.add("" + atLeast);
    }
    if (atMost != null && atMost > 0) {
      whereClauses.add(" " + sqlField + " != 0 AND " + sqlField + " <= ?");
      currentWhereArgs.add("" + atMost);
    }

    // No bounds gives null; two bounds are joined with AND and leave two args in clause order.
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
    return getYearLabel(context);
  }

  public Integer getAtLeast() {
    Object value = getParameter(AT_LEAST);
    if (value instanceof Integer) {
      return (Integer) value;
    } else {
      return null;
    }
  }

  public Integer getAtMost() {
    Object value = getParameter(AT_MOST);
    if (value instanceof Integer) {
      return (Integer) value;
    } else {
      return null;
    }
  }

  @Override
  public String getLabel(Context context, String label) {
    return getYearLabel(context);
  }

  @Override
  public String getTitle(Context context) {
    return context.getString(R.string.year_published);
  }

  public boolean getUseVersionYear() {
    Object value = getParameter(USE_VERSION_YEAR);
    // A stored Integer 1 or Boolean true turns version-year mode on; any other value, or none,
    // leaves it off.
    if (value instanceof Integer) {
      return ((Integer) value) == 1;
    } else if (value instanceof Boolean) {
      return (Boolean) value == true;
    } else {
      return false;
    }
  }

  /**
   * True when either atLeast or atMost is set to a value.
   */
  public boolean hasSelection() {
    return (getAtLeast() != null && getAtLeast() > 0)
        || (getAtMost() != null && getAtMost() > 0);
  }


  @Override
  public boolean postFilterMatchFunction(Game game) {
    if (!isEnabled()) {
      return true;
    }
    if (getUseVersionYear() != true) {
      return true;
    }

    // A missing bound becomes 0, meaning no limit on that side; with both at 0 every game passes.
    int atLeast = getAtLeast() == null ? 0 : getAtLeast();
    int atMost = getAtMost() == null ? 0 : getAtMost();

    if (atLeast == 0 && atMost == 0) {
      return true;
    }

    boolean sqlHandledLimitCheck = false;
    // Copies with a null or 0 year are skipped; the first copy whose year fits accepts the game,
    // and if some copy had a year but none fit, the game is rejected, e.g. bounds 2000-2010 with
    // copies of 0 and 1995: 0 is skipped, 1995 fails, result false.
    for (GameCopy copy : game.getCopies()) {
      Integer yearOwned = copy.getYearPublished();

      if (yearOwned == null || yearOwned == 0) {
        continue;
      }

      if (atLeast > 0) {
        if (atMost > 0) {
          if (yearOwned >= atLeast && yearOwned <= atMost) {
            return true;
          }
        } else {
          if (yearOwned >= atLeast) {
            return true;
          }
        }
      } else {
        if (atMost > 0 && yearOwned <= atMost) {
          return true;
        }
      }

      sqlHandledLimitCheck = true;
    }

    if (sqlHandledLimitCheck) {
      // A choice to not use the bgg year as alternative is made. All copies didn't match the years.
      return false;
    }

    // A choice to use the bgg year as alternative is made. Use it.
    Integer bggYear = game.getBggYear();
    // Reached only when no copy has a year; a missing or non-positive BGG year keeps the game,
    // otherwise the same bounds apply, e.g. 2005 passes 2000-2010.
    if (bggYear == null || bggYear <= 0) {
      return true;
    }
    if (atLeast > 0) {
      if (atMost > 0) {
        return bggYear >= atLeast && bggYear <= atMost;
      } else {
        return bggYear >= atLeast;
      }
    } else {
      if (atMost > 0) {
        return bggYear <= atMost;
      }
    }
    return true;
  }

  public void setAtLeast(Integer atLeast) {
    setParameter(AT_LEAST, atLeast);
  }

  public void setAtMost(Integer atMost) {
    setParameter(AT_MOST, atMost);
  }

  public void setUseVersionYear(boolean filterBasedOnVersionYear) {
    setParameter(USE_VERSION_YEAR, filterBasedOnVersionYear);
  }
}
