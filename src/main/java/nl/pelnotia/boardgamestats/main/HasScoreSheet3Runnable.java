package nl.pelnotia.boardgamestats.main;

/**
 * Forwards its one captured result to AppUtils._lambda$hasScoreSheet$3 each time it runs.
 */
public final class HasScoreSheet3Runnable implements Runnable {
    public final AppUtils.HasScoreSheetResult f$0;

    public HasScoreSheet3Runnable(AppUtils.HasScoreSheetResult hasScoreSheetResult) {
        this.f$0 = hasScoreSheetResult;
    }

    @Override
    public final void run() {
        AppUtils._lambda$hasScoreSheet$3(this.f$0);
    }
}
