/*
 * Orders AchievementLevel values by delegating to the adapter's compareByLevel. Passing any other
 * type throws ClassCastException.
 */
package nl.pelnotia.boardgamestats.adapters;

import java.util.Comparator;

import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

public final class InsightsLevelComparator implements Comparator {
    public final int compare(Object first, Object second) {
        return MyInsightsRecyclerViewAdapter.compareByLevel((AchievementLevel) first, (AchievementLevel) second);
    }
}
