package nl.pelnotia.boardgamestats.main;

public final class LoadScoreSheet7Runnable implements Runnable {
    public final String f$0;
    public final AppUtils.ScoreSheetResult f$1;

    public LoadScoreSheet7Runnable(String str, AppUtils.ScoreSheetResult scoreSheetResult) {
        this.f$0 = str;
        this.f$1 = scoreSheetResult;
    }

    /**
     * Passes the captured string and result callback to AppUtils._lambda$loadScoreSheet$7.
     */
    @Override
    public final void run() {
        AppUtils._lambda$loadScoreSheet$7(this.f$0, this.f$1);
    }
}
