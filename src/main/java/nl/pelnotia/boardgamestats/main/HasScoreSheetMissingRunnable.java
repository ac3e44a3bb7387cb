package nl.pelnotia.boardgamestats.main;

/**
 * Hands its single captured result to AppUtils.reportNoScoreSheet whenever run.
 */
public final class HasScoreSheetMissingRunnable implements Runnable {
    public final AppUtils.HasScoreSheetResult callback;

    public HasScoreSheetMissingRunnable(AppUtils.HasScoreSheetResult callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppUtils.reportNoScoreSheet(this.callback);
    }
}
