package nl.pelnotia.boardgamestats.main;

/**
 * IllegalStateException from popBackStackImmediate is dropped; other exceptions still propagate.
 */
class MainActivity$8 implements Runnable {
    final MainActivity activity;
    MainActivity$8(MainActivity activity) {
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
