package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GameNotesFragment;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class PlayMoreJobsTest {

    // J14: the notes of a game (its overview's notes button) and of a player (its overview's menu) are saved on them
    @Test
    public void keepsNotesOnAGameAndAPlayer() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = PlayJobsTest.seedGame(main, "Lantern Harbor");
        Player alice = PlayJobsTest.seedPlayer(main, "Alice", true);
        PlayJobsTest.seedPlay(main, game, alice, "30", PlayJobsTest.daysAgo(1));

        GamesJobsTest.clickRow(GamesJobsTest.openGames(main).getView().findViewById(R.id.item_list), "Lantern Harbor");
        GameOverviewActivity gameOverview = GamesJobsTest.start(main, GameOverviewActivity.class).get();
        PlayJobsTest.tap(gameOverview.findViewById(android.R.id.content), gameOverview.getString(R.string.text_showNotes));
        saveNote(GamesJobsTest.start(gameOverview, MainActivity.class).get(), "Bring the tide cards");
        assertEquals("Bring the tide cards", Game.getInstance(main, game.getId()).getNotes());

        PeopleJobsTest.drawer(main, R.id.nav_players);
        PeopleJobsTest.tapRow(main, "Alice");
        PlayerOverviewActivity playerOverview = PeopleJobsTest.started(main, PlayerOverviewActivity.class);
        assertTrue(shadowOf(playerOverview).clickMenuItem(R.id.action_player_notes));
        saveNote(PeopleJobsTest.started(playerOverview, MainActivity.class), "Always starts");
        assertEquals("Always starts", Player.getInstance(main, alice.getId()).getNotes());
    }

    /** Types the note into the notes screen the app opened and saves it from the toolbar. */
    static void saveNote(MainActivity notesScreen, String note) {
        assertTrue(PlayJobsTest.shown(notesScreen) instanceof GameNotesFragment);
        EditText notes = notesScreen.findViewById(R.id.gameNotesText);
        notes.requestFocus();
        notes.setText(note);
        Toolbar toolbar = notesScreen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_save_game_notes, 0));
    }
}
