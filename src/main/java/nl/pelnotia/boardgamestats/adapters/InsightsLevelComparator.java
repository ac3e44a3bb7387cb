package nl.pelnotia.boardgamestats.adapters;

import java.util.Comparator;

import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

/**
 * Orders AchievementLevel values; any other element type throws ClassCastException.
 */
public final class InsightsLevelComparator implements Comparator {
    public final int compare(Object obj, Object obj2) {
        return MyInsightsRecyclerViewAdapter._lambda$new$0((AchievementLevel) obj, (AchievementLevel) obj2);
    }
}
