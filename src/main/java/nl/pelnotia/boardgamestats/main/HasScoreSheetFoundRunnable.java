package nl.pelnotia.boardgamestats.main;

/**
 * Forwards its one captured result to AppUtils.reportScoreSheetFound each time it runs.
 */
public final class HasScoreSheetFoundRunnable implements Runnable {
    public final AppUtils.HasScoreSheetResult callback;

    public HasScoreSheetFoundRunnable(AppUtils.HasScoreSheetResult callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppUtils.reportScoreSheetFound(this.callback);
    }
}
