package nl.pelnotia.boardgamestats.main;

import java.util.List;
import java.util.Set;

/**
 * Delivers one change list to every registered observer and skips null entries.
 */
class MainActivity$15 implements Runnable {
    final MainActivity activity;
    final List updatedIds;
    MainActivity$15(MainActivity mainActivity, List<Integer> updatedViews) {
        this.activity = mainActivity;
        this.updatedIds = updatedViews;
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
