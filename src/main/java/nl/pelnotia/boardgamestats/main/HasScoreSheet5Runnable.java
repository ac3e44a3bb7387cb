package nl.pelnotia.boardgamestats.main;

/**
 * Passes its captured result on to AppUtils._lambda$hasScoreSheet$5 when executed.
 */
public final class HasScoreSheet5Runnable implements Runnable {
    public final AppUtils.HasScoreSheetResult f$0;

    public HasScoreSheet5Runnable(AppUtils.HasScoreSheetResult hasScoreSheetResult) {
        this.f$0 = hasScoreSheetResult;
    }

    @Override
    public final void run() {
        AppUtils._lambda$hasScoreSheet$5(this.f$0);
    }
}
