/*
 * Forwards activity results to GameEditFragment's static handler with the held fragment. The raw
 * callback type means any non-ActivityResult argument fails the cast with ClassCastException.
 */
package nl.pelnotia.boardgamestats.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class GameEditSearchBggResultCallback implements ActivityResultCallback {
    public final GameEditFragment fragment;

    public GameEditSearchBggResultCallback(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        GameEditFragment.handleSearchBggResult(fragment, (ActivityResult) result);
    }
}
