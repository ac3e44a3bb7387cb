package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Passes results to PlaysFragment.handleActivityResult; the cast requires registering it only for
 * ActivityResult outputs.
 */
public final class PlaysActivityResultCallback implements ActivityResultCallback {
    public final PlaysFragment fragment;

    public PlaysActivityResultCallback(PlaysFragment playsFragment) {
        this.fragment = playsFragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        PlaysFragment.handleActivityResult(this.fragment, (ActivityResult) obj);
    }
}
