package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;

/**
 * Dialog button that ends the activity, whichever button index it receives.
 */
class MainActivity$6 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    MainActivity$6(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
