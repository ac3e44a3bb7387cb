/*
 * Background task that runs loadStats on a BGSGameStats whose game is already set. The loaded flag
 * is set before the primary callback and the extra callbacks are notified, so every callback sees
 * the stats as loaded.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.os.AsyncTask;

class BGSGameStatsLoadTask extends AsyncTask<BGSGameStats.GameStatsArgument, Float, BGSGameStats> {
    final BGSGameStats gameStats;

    @Override
    protected BGSGameStats doInBackground(BGSGameStats.GameStatsArgument... gameStatsArgumentArr) {
        this.gameStats.loadStats();
        return this.gameStats;
    }

    @Override
    protected void onPostExecute(BGSGameStats loadedStats) {
        this.gameStats.statsLoaded = true;
        this.gameStats.callback.gameStatsLoaded(loadedStats);
        this.gameStats.extraCallbacks.forEach(callback -> callback.gameStatsLoaded(loadedStats));
    }

    BGSGameStatsLoadTask(BGSGameStats gameStats) {
        this.gameStats = gameStats;
    }
}
