package nl.pelnotia.boardgamestats.main;

/**
 * IllegalStateException from popBackStackImmediate is dropped; other exceptions still propagate.
 */
class MainActivityPopBackStackRunnable implements Runnable {
    final MainActivity activity;
    MainActivityPopBackStackRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            MainActivity.popBackStackImmediate(activity);
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
