/*
 * Original-image button of the image-source dialog. It opens the document chooser, with the
 * camera, for the callback, and passes true so that openOriginalImageIntent skips the read
 * permission check.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;

class MainActivityOriginalImageClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final MainActivity.ImageIntentCallback callback;
    MainActivityOriginalImageClickListener(MainActivity activity, MainActivity.ImageIntentCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // User selected to have the original image shared
        MainActivity.openOriginalImageIntent(activity, callback, true);
    }
}
