package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.Switch;

/**
 * Click listener holding one Switch. Each click passes that Switch and the clicked view to
 * GameEditFragment.
 */
public final class GameEditFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final Switch f$0;

    public GameEditFragment$$ExternalSyntheticLambda1(Switch s) {
        f$0 = s;
    }

    @Override
    public final void onClick(View view) {
        GameEditFragment._lambda$onResume$10(f$0, view);
    }
}
