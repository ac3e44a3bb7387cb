package nl.pelnotia.boardgamestats.statistics;

import android.os.AsyncTask;

/**
 * Loads the stats on a background thread and delivers the result on the main thread.
 */
class BGSGameStats$1 extends AsyncTask<BGSGameStats.GameStatsArgument, Float, BGSGameStats> {
    final BGSGameStats gameStats;

    @Override
    protected BGSGameStats doInBackground(BGSGameStats.GameStatsArgument... gameStatsArgumentArr) {
        this.gameStats.loadStats();
        return this.gameStats;
    }

    @Override
    protected void onPostExecute(BGSGameStats bGSGameStats) {
        // The flag is set before any callback runs, so callbacks see the stats as loaded. The main
        // callback runs before the extra ones.
        this.gameStats.statsLoaded = true;
        this.gameStats.callback.gameStatsLoaded(bGSGameStats);
        this.gameStats.extraCallbacks.forEach(callback -> callback.gameStatsLoaded(bGSGameStats));
    }

    BGSGameStats$1(BGSGameStats bGSGameStats) {
        this.gameStats = bGSGameStats;
    }
}
