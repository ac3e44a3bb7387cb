package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GameNotesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class PlayMoreJobsTest {

    @Before
    public void deliverTheServiceBinder() throws Exception {
        new PlayJobsTest().deliverTheServiceBinder();
    }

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

    // J5: saving the play that completes an 'x plays' challenge shows the new play, whose challenges bring the alert
    @Test
    public void savingAPlayThatCompletesAChallengeShowsItsAlert() throws Exception {
        ActivityController<MainActivity> controller = ChallengeJobsTest.launchWithChallenges();
        MainActivity main = controller.get();
        Game game = PlayJobsTest.seedGame(main, "Lantern Harbor");
        PlayJobsTest.seedPlay(main, game, PlayJobsTest.seedPlayer(main, "Cleo", false), "30", PlayJobsTest.daysAgo(1));
        Challenge twoPlays = new Challenge();
        twoPlays.setName("Two plays");
        twoPlays.setType(Challenge.CHALLENGE_TYPE_PLAYS);
        twoPlays.setValue1(1);
        twoPlays.setValue2(2);
        twoPlays.setAutofill(true);
        twoPlays.setStartDate(Challenge.earliestDate());
        twoPlays.setEndDate(Challenge.latestDate());
        twoPlays.saveToDatabase(main);
        PeopleJobsTest.drawer(main, R.id.nav_challenges);
        ChallengeJobsTest.waitForCalculations();
        PeopleJobsTest.drawer(main, R.id.nav_overview);

        EditActivity edit = PlayJobsTest.newPlayOfAliceAndBob(main);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();
        controller.pause();
        shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        ChallengeJobsTest.waitForCalculations();

        assertEquals(shadowOf(edit).getResultIntent().getLongExtra("createdPlayId", -1), PlayJobsTest.shownPlayId(main));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Two plays\n\n" + main.getString(R.string.challenge_completed_excl),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    // J12: with "delete plays on BGG too" on, deleting a viewed play that was posted to BGG deletes it there as well
    @Test
    public void deletingAPostedPlayDeletesItOnBgg() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceStringSecure(main, "BGGUserName", "alice");
        AppUtils.setSharedPreferenceStringSecure(main, "BGGPassword", "lantern-42");
        Play play = PlayJobsTest.seedPlay(main, PlayJobsTest.seedGame(main, "Lantern Harbor", 1101), PlayJobsTest.seedPlayer(main, "Alice", true), "30", PlayJobsTest.daysAgo(1));
        new BGGPlaySyncActor().doSyncToBgg(main, play, false, false, (posted, done, updated) -> { });
        for (int i = 0; i < 100 && bggId(main, play) == 0; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        String bggPlay = "id=\"" + bggId(main, play) + "\"";
        assertTrue(bggPlays().contains(bggPlay));
        AppUtils.setSharedPreferenceBool(main, "BggDeletePlaysInSync", true);

        PlayJobsTest.openPlaysList(main);
        PlayJobsTest.tap(PlayJobsTest.shown(main).getView(), "Lantern Harbor");
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_delete));
        AlertDialog question = PlayJobsTest.dialogShowing(main.getString(R.string.alert_deleting_play_title));
        String message = ((TextView) question.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.endsWith(String.format(main.getString(R.string.n_synced_plays_will_be_deleted_from_bgg_as_well), 1)));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && Play.getInstance(main, play.getId()) != null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertNull(Play.getInstance(main, play.getId()));
        assertFalse(bggPlays().contains(bggPlay));
    }

    static int bggId(MainActivity main, Play play) {
        Integer id = Play.getInstance(main, play.getId()).getBggId();
        return id == null ? 0 : id;
    }

    /** Alice's plays as BGG's stand-in lists them now. */
    static String bggPlays() throws Exception {
        try (InputStream in = new URL("https://boardgamegeek.com/xmlapi2/plays?username=alice").openConnection().getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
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
