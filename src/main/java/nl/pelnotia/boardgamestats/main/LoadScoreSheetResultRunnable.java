/*
 * Carries a result JSON string and a ScoreSheetResult callback, both fixed in final fields at
 * construction, so run can later deliver them together with no other state.
 */
package nl.pelnotia.boardgamestats.main;

public final class LoadScoreSheetResultRunnable implements Runnable {
    public final String resultJson;
    public final AppUtils.ScoreSheetResult callback;

    public LoadScoreSheetResultRunnable(String resultJson, AppUtils.ScoreSheetResult callback) {
        this.resultJson = resultJson;
        this.callback = callback;
    }

    /**
     * Passes the captured result JSON and callback to AppUtils.deliverLoadedScoreSheet.
     */
    @Override
    public final void run() {
        AppUtils.deliverLoadedScoreSheet(this.resultJson, this.callback);
    }
}
