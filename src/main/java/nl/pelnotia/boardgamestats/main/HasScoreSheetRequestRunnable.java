package nl.pelnotia.boardgamestats.main;

import android.os.Handler;

import org.json.JSONObject;

public final class HasScoreSheetRequestRunnable implements Runnable {
    public final String url;
    public final JSONObject postData;
    public final Handler handler;
    public final AppUtils.HasScoreSheetResult callback;

    public HasScoreSheetRequestRunnable(String url, JSONObject postData, Handler handler, AppUtils.HasScoreSheetResult callback) {
        this.url = url;
        this.postData = postData;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Passes the url, post data, handler and result callback, in field order, to
     * AppUtils.requestHasScoreSheet. None is copied.
     */
    @Override
    public final void run() {
        AppUtils.requestHasScoreSheet(this.url, this.postData, this.handler, this.callback);
    }
}
