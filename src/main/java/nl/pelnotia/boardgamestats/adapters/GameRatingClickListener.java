/*
 * Forwards a click to the adapter's showRatingDropdown, passing the rating view and game fixed at
 * construction, then the clicked view.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.view.View;

import nl.pelnotia.boardgamestats.database.Game;

public final class GameRatingClickListener implements View.OnClickListener {
    public final MyGameRecyclerViewAdapter adapter;
    public final View myRatingToUse;
    public final Game game;

    public GameRatingClickListener(MyGameRecyclerViewAdapter adapter, View myRatingToUse, Game game) {
        this.adapter = adapter;
        this.myRatingToUse = myRatingToUse;
        this.game = game;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The game and rating view come from construction, not from the click, so each listener
        // stays tied to its own game.
        this.adapter.showRatingDropdown(this.myRatingToUse, this.game, view);
    }
}
