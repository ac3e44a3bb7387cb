package nl.pelnotia.boardgamestats.main;

/**
 * Passes its captured result on to AppUtils.reportScoreSheetCheckFailed when executed.
 */
public final class HasScoreSheetFailedRunnable implements Runnable {
    public final AppUtils.HasScoreSheetResult callback;

    public HasScoreSheetFailedRunnable(AppUtils.HasScoreSheetResult callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppUtils.reportScoreSheetCheckFailed(this.callback);
    }
}
