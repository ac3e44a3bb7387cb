package nl.pelnotia.boardgamestats.fragments;

import android.view.View;
import android.widget.Switch;

/**
 * Click listener holding one Switch. Each click passes that Switch and the clicked view to
 * GameEditFragment.
 */
public final class GameEditNoWinnersLosersRowClickListener implements View.OnClickListener {
    public final Switch noWinnersLosers;

    public GameEditNoWinnersLosersRowClickListener(Switch noWinnersLosers) {
        this.noWinnersLosers = noWinnersLosers;
    }

    @Override
    public final void onClick(View view) {
        GameEditFragment.onNoWinnersLosersRowClicked(noWinnersLosers, view);
    }
}
