/*
 * Maps an AchievementLevel to an int through the adapter's levelOf, for use where a ToIntFunction
 * is expected.
 */
package nl.pelnotia.boardgamestats.adapters;

import java.util.function.ToIntFunction;

import nl.pelnotia.boardgamestats.statistics.AchievementLevel;

public final class InsightsLevelValueFunction implements ToIntFunction {
    public final int applyAsInt(Object level) {
        return MyInsightsRecyclerViewAdapter.levelOf((AchievementLevel) level);
    }
}
