package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;

/**
 * Dialog button for the library option. allowMultiple was fixed when the dialog was built.
 */
class MainActivity$9 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean allowMultiple;
    MainActivity$9(MainActivity activity, boolean allowMultiple) {
        this.activity = activity;
        this.allowMultiple = allowMultiple;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // User selected open library
        MainActivity.openImageIntentLibraryImage(activity, allowMultiple);
    }
}
