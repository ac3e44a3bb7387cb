package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Result callback bound to one GameEditFragment. It passes the fragment and the ActivityResult on
 * to a static GameEditFragment method.
 */
public final class GameEditFragment$$ExternalSyntheticLambda0 implements ActivityResultCallback {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda0(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final void onActivityResult(Object o) {
        GameEditFragment.$r8$lambda$XAJq02M_owfT0UXoidyi21Fqycc(f$0, (ActivityResult) o);
    }
}
