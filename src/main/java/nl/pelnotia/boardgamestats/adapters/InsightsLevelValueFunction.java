package nl.pelnotia.boardgamestats.adapters;

import java.util.function.ToIntFunction;

import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

/**
 * Maps an AchievementLevel to an int; other types throw ClassCastException.
 */
public final class InsightsLevelValueFunction implements ToIntFunction {
    public final int applyAsInt(Object obj) {
        return MyInsightsRecyclerViewAdapter._lambda$getVisibleLegendLevels$4((AchievementLevel) obj);
    }
}
