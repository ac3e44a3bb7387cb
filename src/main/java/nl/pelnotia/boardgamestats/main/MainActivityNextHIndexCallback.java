/*
 * Runs after an h-index challenge is completed and receives the current h-index. It sets both
 * challenge values one higher, so an h-index of 5 makes 6 the new target, saves the challenge, and
 * uploads it when the cloud syncer says a sync should run.
 */
package nl.pelnotia.boardgamestats.main;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.database.Challenge;

class MainActivityNextHIndexCallback implements Challenge.ChallengeCalculateCurHIndexCallback {
    final MainActivity activity;
    final Challenge challenge;
    MainActivityNextHIndexCallback(MainActivity activity, Challenge challenge) {
        this.activity = activity;
        this.challenge = challenge;
    }

    @Override
    public void calculationsDone(int hIndex) {
        challenge.setValue1(hIndex + 1);
        challenge.setValue2(hIndex + 1);
        challenge.saveToDatabase(activity);
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(activity);
        if (cloudSyncer.shouldDoSync()) {
            ArrayList<Challenge> objects =
                    new ArrayList<>();
            objects.add(challenge);
            cloudSyncer.saveChallengesToCloud(objects, true);
        }
    }
}
