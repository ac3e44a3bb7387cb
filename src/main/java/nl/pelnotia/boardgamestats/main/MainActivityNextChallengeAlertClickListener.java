/*
 * Button of a challenge alert: shows the next alert from the shared list. displayChallengeAlerts
 * removes each alert as it shows it, so repeated presses walk the list in order.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;

import java.util.List;

class MainActivityNextChallengeAlertClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final List challengeAlerts;

    MainActivityNextChallengeAlertClickListener(MainActivity activity, List challengeAlerts) {
        this.activity = activity;
        this.challengeAlerts = challengeAlerts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.displayChallengeAlerts(challengeAlerts);
    }
}
