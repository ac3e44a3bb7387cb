package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds twelve values captured at construction. On run they go, in field order f$0 to f$11, to
 * AppUtils._lambda$postScoreSheetSuggestion$11. The Context and Bitmap stay referenced as long as
 * this object lives.
 */
public final class PostScoreSheetSuggestionRunnable implements Runnable {
    public final String f$0;
    public final int f$1;
    public final String f$2;
    public final int f$3;
    public final Bitmap f$4;
    public final String f$5;
    public final String f$6;
    public final String f$7;
    public final int f$8;
    public final int f$9;
    public final Context f$10;
    public final AppUtils.PostScoreSheetSuggestionCallback f$11;

    public PostScoreSheetSuggestionRunnable(String str, int i, String str2, int i2, Bitmap bitmap, String str3, String str4, String str5, int i3, int i4, Context context, AppUtils.PostScoreSheetSuggestionCallback postScoreSheetSuggestionCallback) {
        this.f$0 = str;
        this.f$1 = i;
        this.f$2 = str2;
        this.f$3 = i2;
        this.f$4 = bitmap;
        this.f$5 = str3;
        this.f$6 = str4;
        this.f$7 = str5;
        this.f$8 = i3;
        this.f$9 = i4;
        this.f$10 = context;
        this.f$11 = postScoreSheetSuggestionCallback;
    }

    @Override
    public final void run() {
        AppUtils._lambda$postScoreSheetSuggestion$11(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
