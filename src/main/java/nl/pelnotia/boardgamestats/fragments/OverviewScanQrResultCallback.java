package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Passes each activity result to OverviewFragment together with the fragment it holds.
 */
public final class OverviewScanQrResultCallback implements ActivityResultCallback {
    public final OverviewFragment fragment;

    public OverviewScanQrResultCallback(OverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        // The raw object is cast to ActivityResult, so any other type throws ClassCastException.
        OverviewFragment.onScanQrResult(this.fragment, (ActivityResult) result);
    }
}
