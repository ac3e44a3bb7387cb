package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Passes results to PlaysFragment.handleSecondActivityResult; the cast requires registering it
 * only for ActivityResult outputs.
 */
public final class PlaysSecondActivityResultCallback implements ActivityResultCallback {
    public final PlaysFragment fragment;

    public PlaysSecondActivityResultCallback(PlaysFragment playsFragment) {
        this.fragment = playsFragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        PlaysFragment.handleSecondActivityResult(this.fragment, (ActivityResult) obj);
    }
}
