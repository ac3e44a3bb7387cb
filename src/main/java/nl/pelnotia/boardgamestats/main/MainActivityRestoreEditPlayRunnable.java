/*
 * Delayed restore of an interrupted play edit, posted from MainActivity.onCreate. It reopens the
 * editor only while a restore is still wanted and the system hasn't restored the edit first; the
 * two preference flags track both conditions.
 */
package nl.pelnotia.boardgamestats.main;

import android.util.Log;

class MainActivityRestoreEditPlayRunnable implements Runnable {
    final MainActivity activity;
    MainActivityRestoreEditPlayRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(AppUtils.getSharedPreferenceBool(activity, "shouldRestoreEditPlay", false)) {
            if(AppUtils.getSharedPreferenceBool(activity, "RestorePlayIfNotRestoredBySystem", false)) {
                Log.d(this.getClass().getName(), "Restoring restoreEditPlay after delay");
                MainActivity.restoreEditPlay(activity);
            }
        }
    }
}
