package nl.pelnotia.boardgamestats.main;

import android.util.Log;

/**
 * The edit play is restored only when both preferences are true; a missing preference counts as
 * false.
 */
class MainActivity$2 implements Runnable {
    final MainActivity activity;
    MainActivity$2(MainActivity mainActivity) {
        this.activity = mainActivity;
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
