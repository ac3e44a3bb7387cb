/*
 * Background task that looks a game up by id and then loads its statistics into a shared
 * BGSGameStats. The lookup and loadStats run off the main thread. onPostExecute then sets the
 * loaded flag and notifies the primary callback before the extra callbacks.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;
import android.os.AsyncTask;

import nl.pelnotia.boardgamestats.database.Game;

class BGSGameStatsGameIdLoadTask extends AsyncTask<Game, Float, BGSGameStats> {
    final BGSGameStats gameStats;
    final Context context;
    final Long gameId;

    @Override
    protected BGSGameStats doInBackground(Game... gameArr) {
        // The varargs argument is ignored; the id given at construction decides which game is
        // loaded.
        Game instance = Game.getInstance(this.context, this.gameId);
        if (instance == null) {
            return null;
        }
        // The shared stats object is filled in place, so the callback receives the same instance.
        this.gameStats.game = instance;
        this.gameStats.loadStats();
        return this.gameStats;
    }

    @Override
    protected void onPostExecute(BGSGameStats loadedStats) {
        // Game not found: report the stats without marking them loaded
        if (loadedStats == null) {
            // Extra callbacks are not notified in this case.
            this.gameStats.callback.gameStatsLoaded(this.gameStats);
            return;
        }
        this.gameStats.statsLoaded = true;
        this.gameStats.callback.gameStatsLoaded(loadedStats);
        this.gameStats.extraCallbacks.forEach(callback -> callback.gameStatsLoaded(loadedStats));
    }

    BGSGameStatsGameIdLoadTask(BGSGameStats gameStats, Context context, Long gameId) {
        this.gameStats = gameStats;
        this.context = context;
        this.gameId = gameId;
    }
}
