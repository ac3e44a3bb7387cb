package nl.pelnotia.boardgamestats.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Editor-action listener for one fragment. The target's return value is passed back unchanged, so
 * that method decides whether the action counts as consumed.
 */
public final class GameEditFragment$$ExternalSyntheticLambda4 implements TextView.OnEditorActionListener {
    public final GameEditFragment f$0;

    public GameEditFragment$$ExternalSyntheticLambda4(GameEditFragment fragment) {
        f$0 = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int i, KeyEvent event) {
        return GameEditFragment.$r8$lambda$ZItkRcWEu64SwzYf1fDO9Mu_t30(f$0, view, i, event);
    }
}
