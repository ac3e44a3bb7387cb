package nl.pelnotia.boardgamestats.adapters;

import java.util.Comparator;

import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

/**
 * Orders AchievementLevel values; any other element type throws ClassCastException.
 */
public final class InsightsRefreshComparator implements Comparator {
    public final int compare(Object obj, Object obj2) {
        return MyInsightsRecyclerViewAdapter._lambda$refreshDisplay$1((AchievementLevel) obj, (AchievementLevel) obj2);
    }
}
