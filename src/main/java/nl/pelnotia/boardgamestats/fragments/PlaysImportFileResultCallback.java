package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Passes results to PlaysFragment.onImportFileResult; the cast requires registering it only for
 * ActivityResult outputs.
 */
public final class PlaysImportFileResultCallback implements ActivityResultCallback {
    public final PlaysFragment fragment;

    public PlaysImportFileResultCallback(PlaysFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        PlaysFragment.onImportFileResult(this.fragment, (ActivityResult) result);
    }
}
