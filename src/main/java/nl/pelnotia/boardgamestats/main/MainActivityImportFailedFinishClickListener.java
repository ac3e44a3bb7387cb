/*
 * Dialog click listener bound at construction to one MainActivity, which it finishes on click.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;

class MainActivityImportFailedFinishClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    MainActivityImportFailedFinishClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is not read, so any button closes the activity.
        activity.finish();
    }
}
