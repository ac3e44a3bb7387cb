/*
 * Holds the activity and a list of updated ids; run reads the activity's observer set at the
 * moment it runs and passes that same list object, uncopied, to each observer in turn.
 */
package nl.pelnotia.boardgamestats.main;

import java.util.List;
import java.util.Set;

/**
 * Delivers one change list to every registered observer and skips null entries.
 */
class MainActivityNotifyObserversRunnable implements Runnable {
    final MainActivity activity;
    final List updatedIds;
    MainActivityNotifyObserversRunnable(MainActivity activity, List<Integer> updatedIds) {
        this.activity = activity;
        this.updatedIds = updatedIds;
    }

    @Override
    public void run() {
        for(MainActivity.NotificationObserver observer: (Set<MainActivity.NotificationObserver>) MainActivity.getObservers(activity)) {
            if(observer != null) {
                observer.notifyOfChanges(updatedIds);
            }
        }
    }
}
