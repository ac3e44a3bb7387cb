package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Passes results to PlaysFragment.onQrScanResult; the cast requires registering it
 * only for ActivityResult outputs.
 */
public final class PlaysQrScanResultCallback implements ActivityResultCallback {
    public final PlaysFragment fragment;

    public PlaysQrScanResultCallback(PlaysFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        PlaysFragment.onQrScanResult(this.fragment, (ActivityResult) result);
    }
}
