package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Fields are declared in a different order from the constructor's parameters. run passes them
 * back in the constructor's parameter order.
 */
public final class LoadScoreSheetRequestRunnable implements Runnable {
    public final String url;
    public final Context context;
    public final Handler handler;
    public final JSONObject postData;
    public final int bggId;
    public final AppUtils.ScoreSheetResult callback;

    public LoadScoreSheetRequestRunnable(String url, JSONObject postData, Context context, int bggId, Handler handler, AppUtils.ScoreSheetResult callback) {
        this.url = url;
        this.postData = postData;
        this.context = context;
        this.bggId = bggId;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AppUtils.requestScoreSheet(this.url, this.postData, this.context, this.bggId, this.handler, this.callback);
    }
}
