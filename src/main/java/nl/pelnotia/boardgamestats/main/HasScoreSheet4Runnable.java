package nl.pelnotia.boardgamestats.main;

/**
 * Hands its single captured result to AppUtils._lambda$hasScoreSheet$4 whenever run.
 */
public final class HasScoreSheet4Runnable implements Runnable {
    public final AppUtils.HasScoreSheetResult f$0;

    public HasScoreSheet4Runnable(AppUtils.HasScoreSheetResult hasScoreSheetResult) {
        this.f$0 = hasScoreSheetResult;
    }

    @Override
    public final void run() {
        AppUtils._lambda$hasScoreSheet$4(this.f$0);
    }
}
