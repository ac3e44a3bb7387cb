/*
 * Library button of the image-source dialog in openImageIntent. It opens the system photo picker
 * for one image or several, as allowMultiple says, and reports to the callback already stored on
 * the activity.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;

class MainActivityLibraryImageClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean allowMultiple;
    MainActivityLibraryImageClickListener(MainActivity activity, boolean allowMultiple) {
        this.activity = activity;
        this.allowMultiple = allowMultiple;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // User selected open library
        MainActivity.openImageIntentLibraryImage(activity, allowMultiple);
    }
}
