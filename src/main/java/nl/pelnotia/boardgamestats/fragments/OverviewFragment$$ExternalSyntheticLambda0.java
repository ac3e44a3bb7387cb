package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Passes each activity result to OverviewFragment together with the fragment held in f$0.
 */
public final class OverviewFragment$$ExternalSyntheticLambda0 implements ActivityResultCallback {
    public final OverviewFragment f$0;

    public OverviewFragment$$ExternalSyntheticLambda0(OverviewFragment overviewFragment) {
        this.f$0 = overviewFragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        // The raw object is cast to ActivityResult, so any other type throws ClassCastException.
        OverviewFragment.$r8$lambda$p4RJ1_8cIMJ_COUVaCJ4DyF8FOs(this.f$0, (ActivityResult) obj);
    }
}
