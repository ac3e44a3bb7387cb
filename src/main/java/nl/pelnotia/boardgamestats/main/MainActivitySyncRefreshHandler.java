/*
 * Runs after the sync check in onResume. A positive result calls onResume on the current fragment
 * again, but only while one is attached to an activity.
 */
package nl.pelnotia.boardgamestats.main;

class MainActivitySyncRefreshHandler implements BGStatsAppComSyncer.SyncCompletionHandler {

    final MainActivity activity;
    MainActivitySyncRefreshHandler(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void syncCompleted(int result) {
        if(result > 0 && activity.currentFragment != null && activity.currentFragment.getActivity() != null) {
            activity.currentFragment.onResume();
        }
    }
}
