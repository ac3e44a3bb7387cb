package nl.pelnotia.boardgamestats.main;

/**
 * IllegalStateException from access$001 is dropped; other exceptions still propagate.
 */
class MainActivity$8 implements Runnable {
    final MainActivity activity;
    MainActivity$8(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            MainActivity.access$001(activity);
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
