package nl.pelnotia.boardgamestats.main;

import android.os.Handler;

import org.json.JSONObject;

public final class HasScoreSheet6Runnable implements Runnable {
    public final String f$0;
    public final JSONObject f$1;
    public final Handler f$2;
    public final AppUtils.HasScoreSheetResult f$3;

    public HasScoreSheet6Runnable(String str, JSONObject jSONObject, Handler handler, AppUtils.HasScoreSheetResult hasScoreSheetResult) {
        this.f$0 = str;
        this.f$1 = jSONObject;
        this.f$2 = handler;
        this.f$3 = hasScoreSheetResult;
    }

    /**
     * Passes the string, JSON object, Handler and result callback, in field order, to
     * AppUtils._lambda$hasScoreSheet$6. None is copied.
     */
    @Override
    public final void run() {
        AppUtils._lambda$hasScoreSheet$6(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
