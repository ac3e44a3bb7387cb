/*
 * Forwards editor actions to GameEditFragment's static handler together with the held fragment,
 * and returns the handler's result as whether the action was consumed.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

public final class GameEditPreviouslyPlayedEditorActionListener implements TextView.OnEditorActionListener {
    public final GameEditFragment fragment;

    public GameEditPreviouslyPlayedEditorActionListener(GameEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return GameEditFragment.onPreviouslyPlayedEditorAction(fragment, view, actionId, event);
    }
}
