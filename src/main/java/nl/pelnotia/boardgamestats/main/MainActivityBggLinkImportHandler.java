/*
 * Receives the BGG details fetched for a game link that MainActivity opened. Exactly one returned
 * item becomes a new Game, which is saved; any other count marks the intent with InvalidBggId.
 * Either way handleFragmentSelection then runs again with the same intent, where the saved game is
 * found or the mark leads to the invalid-link dialog.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Intent;

import java.util.List;

import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.database.Game;

class MainActivityBggLinkImportHandler implements BGGThingXmlReader.ReadCollectionReturnHandler {
    final MainActivity activity;
    final Intent intent;
    MainActivityBggLinkImportHandler(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void completion(List<BGGThing> list, boolean success, String message) {
        if(list == null || list.size() != 1) {
            // cannot retrieve the game
            intent.putExtra("InvalidBggId", true);
        } else {
            // import the game
            Game newGame = new Game();
            newGame.setBggId(list.get(0).getBggId());
            BGGXmlQueuer.putXmlThingIntoGame(list.get(0), newGame, false, activity);
            newGame.saveToDatabase(activity);
        }

        // continue the fragment selection with the (possibly marked) intent
        MainActivity.handleFragmentSelection(activity, intent);
    }
}
