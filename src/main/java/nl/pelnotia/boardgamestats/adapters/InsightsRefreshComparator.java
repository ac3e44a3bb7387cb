/*
 * Orders AchievementLevel values through the adapter's compareByLevelFrom. The raw Comparator
 * casts both arguments, so other types throw.
 */
package nl.pelnotia.boardgamestats.adapters;

import java.util.Comparator;

import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

public final class InsightsRefreshComparator implements Comparator {
    public final int compare(Object first, Object second) {
        return MyInsightsRecyclerViewAdapter.compareByLevelFrom((AchievementLevel) first, (AchievementLevel) second);
    }
}
