package nl.pelnotia.boardgamestats.main;

import android.content.res.Resources;

public class Misc {

    /**
     * Converts density-independent pixels to pixels for the screen's density, rounded to the
     * nearest pixel.
     */
    public static int dpToPixel(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
