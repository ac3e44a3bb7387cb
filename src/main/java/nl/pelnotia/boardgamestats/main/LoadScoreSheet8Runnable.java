package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Fields are declared out of number order. Each is still assigned by number, and run passes f$0 to
 * f$5, which is the constructor's parameter order.
 */
public final class LoadScoreSheet8Runnable implements Runnable {
    public final String f$0;
    public final Context f$2;
    public final Handler f$4;
    public final JSONObject f$1;
    public final int f$3;
    public final AppUtils.ScoreSheetResult f$5;

    public LoadScoreSheet8Runnable(String str, JSONObject jSONObject, Context context, int i, Handler handler, AppUtils.ScoreSheetResult scoreSheetResult) {
        this.f$0 = str;
        this.f$1 = jSONObject;
        this.f$2 = context;
        this.f$3 = i;
        this.f$4 = handler;
        this.f$5 = scoreSheetResult;
    }

    @Override
    public final void run() {
        AppUtils._lambda$loadScoreSheet$8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
