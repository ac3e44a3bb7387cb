/*
 * Robolectric tests that seed a game, players and plays through TestApp helpers and then drive the
 * real screens to check three things: notes saved from a game's and a player's overview end up on
 * that game and player; saving a play that completes a plays challenge shows the new play and the
 * completion alert; and deleting a play already posted to BGG removes it from the BGG play list
 * fetched over HTTP. The tests reuse PlayJobsTest and ChallengeJobsTest helpers and run
 * PlayJobsTest's setup before each test. The static helpers bggId and bggPlays are also called
 * from PlaysListJobsTest.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.dialogMessage;
import static nl.pelnotia.boardgamestats.TestApp.dialogShowing;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.fetch;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.tap;
import static nl.pelnotia.boardgamestats.TestApp.tapRow;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;

/**
 * The qualifiers give every activity a 480dp wide, 4000dp tall screen, so rows far down a list are
 * laid out and can be found and tapped without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class PlayMoreJobsTest {

    @Before
    public void deliverTheServiceBinder() throws Exception {
        // Runs PlayJobsTest's setup on a fresh instance, so these tests start from the same
        // delivered service binder as that class.
        new PlayJobsTest().deliverTheServiceBinder();
    }

    // The notes of a game (its overview's notes button) and of a player (its overview's menu) are saved on them
    @Test
    public void keepsNotesOnAGameAndAPlayer() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        Player alice = seedPlayer(main, "Alice", true);
        PlayJobsTest.seedPlay(main, game, alice, "30", PlayJobsTest.daysAgo(1));

        tapRow(drawer(main, R.id.nav_games).getView().findViewById(R.id.item_list), "Lantern Harbor");
        // start picks up the GameOverviewActivity that the row tap asked for, so it has to follow
        // the tap.
        GameOverviewActivity gameOverview = start(main, GameOverviewActivity.class);
        tap(gameOverview.findViewById(android.R.id.content), gameOverview.getString(R.string.text_showNotes));
        // The notes button opens a MainActivity that edits the note; saveNote types the text and
        // saves it there.
        PlayJobsTest.saveNote(start(gameOverview, MainActivity.class), "Bring the tide cards");
        // The game is read back by id rather than through the seeded object, which proves the note
        // reached the database.
        assertEquals("Bring the tide cards", Game.getInstance(main, game.getId()).getNotes());

        drawer(main, R.id.nav_players);
        tapRow(main, "Alice");
        PlayerOverviewActivity playerOverview = start(main, PlayerOverviewActivity.class);
        // clickMenuItem returns true only when the overview handles the notes item, so a missing
        // menu entry fails here.
        assertTrue(shadowOf(playerOverview).clickMenuItem(R.id.action_player_notes));
        PlayJobsTest.saveNote(start(playerOverview, MainActivity.class), "Always starts");
        assertEquals("Always starts", Player.getInstance(main, alice.getId()).getNotes());
    }

    // Saving the play that completes an 'x plays' challenge shows the new play, whose challenges bring the alert
    @Test
    public void savingAPlayThatCompletesAChallengeShowsItsAlert() throws Exception {
        // The controller is kept so the test can pause and resume MainActivity around the editor's
        // result.
        ActivityController<MainActivity> controller = ChallengeJobsTest.launchWithChallenges();
        MainActivity main = controller.get();
        Game game = seedGame(main, "Lantern Harbor");
        PlayJobsTest.seedPlay(main, game, seedPlayer(main, "Cleo", false), "30", PlayJobsTest.daysAgo(1));
        ChallengeJobsTest.challenge(main, "Two plays", Challenge.CHALLENGE_TYPE_PLAYS, 2, true);
        drawer(main, R.id.nav_challenges);
        // Waiting here lets the challenge be calculated with its one existing play before the
        // second play is added.
        ChallengeJobsTest.waitForCalculations();
        drawer(main, R.id.nav_overview);

        EditActivity edit = PlayJobsTest.newPlayOfAliceAndBob(main);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();
        // Pausing, delivering the editor's result and resuming repeats what Android does when the
        // editor closes, so MainActivity handles the new play just as it would after a real
        // return.
        controller.pause();
        shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        ChallengeJobsTest.waitForCalculations();

        // The id the editor returned as createdPlayId must be the play MainActivity now shows; the
        // default of -1 would make this fail when the extra is missing.
        assertEquals(shadowOf(edit).getResultIntent().getLongExtra("createdPlayId", -1), PlayJobsTest.shownPlayId(main));
        assertEquals("Two plays\n\nChallenge completed!", dialogMessage());
    }

    // With "delete plays on BGG too" on, deleting a viewed play that was posted to BGG deletes it there as well
    @Test
    public void deletingAPostedPlayDeletesItOnBgg() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceStringSecure(main, "BGGUserName", "alice");
        AppUtils.setSharedPreferenceStringSecure(main, "BGGPassword", "lantern-42");
        // The game gets BGG id 1101 so that the play has a game that can be posted.
        Play play = PlayJobsTest.seedPlay(main, seedGame(main, "Lantern Harbor", 1101), seedPlayer(main, "Alice", true), "30", PlayJobsTest.daysAgo(1));
        // The progress callback is ignored; the next line polls the database until the play has a
        // BGG id.
        new BGGPlaySyncActor().doSyncToBgg(main, play, false, false, (posted, done, updated) -> { });
        waitFor(() -> bggId(main, play) != 0);
        // The fetched list is XML, so the play is looked for as its id attribute, for example
        // id="7" when BGG gave it id 7.
        String bggPlay = "id=\"" + bggId(main, play) + "\"";
        assertTrue(bggPlays().contains(bggPlay));
        // The preference is switched on only after posting, so the delete below is the step that
        // must also remove the play from BGG.
        AppUtils.setSharedPreferenceBool(main, "BggDeletePlaysInSync", true);

        PlayJobsTest.viewPlay(main, "Lantern Harbor");
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_delete));
        AlertDialog question = dialogShowing(main.getString(R.string.alert_deleting_play_title));
        String message = ((TextView) question.findViewById(android.R.id.message)).getText().toString();
        // The question must end with the formatted count of synced plays, here 1.
        assertTrue(message, message.endsWith(String.format(main.getString(R.string.n_synced_plays_will_be_deleted_from_bgg_as_well), 1)));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting runs in the background, so the test waits until the play is gone locally before
        // checking the BGG list.
        waitFor(() -> Play.getInstance(main, play.getId()) == null);
        assertFalse(bggPlays().contains(bggPlay));
    }

    /**
     * Returns 0 while the play has no BGG id (a null getBggId), so callers can poll with a plain
     * != 0 check.
     */
    static int bggId(MainActivity main, Play play) {
        Integer id = Play.getInstance(main, play.getId()).getBggId();
        return id == null ? 0 : id;
    }

    /** Alice's plays as BGG's stand-in lists them now. */
    static String bggPlays() throws Exception {
        // Fetches the plays list for the user name stored in the tests, here with a null second
        // argument to fetch.
        return fetch("https://boardgamegeek.com/xmlapi2/plays?username=alice", null);
    }
}
