package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.PlayEditFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.NowPlayingService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp") // a tall screen lays out every row of the short lists
public class PlayJobsTest {

    private NowPlayingService nowPlaying;

    /** Android creates the play editor's NowPlayingService and hands its binder to bindService. */
    @Before
    public void deliverTheServiceBinder() {
        nowPlaying = Robolectric.buildService(NowPlayingService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NowPlayingService.class), nowPlaying.onBind(null));
    }

    // J5: the overview's FAB opens the play editor; a game, two players and their scores are saved as a play
    @Test
    public void recordsAPlayFromTheOverview() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        seedPlayer(main, "Alice", true);
        seedPlayer(main, "Bob", false);

        main.findViewById(R.id.fab).performClick();
        EditActivity edit = startedEditActivity(main);
        tap(shown(edit).getView(), "Lantern Harbor");
        tap(shown(edit).getView(), "Select players");
        tap(shown(edit).getView(), "Alice");
        tap(shown(edit).getView(), "Bob");
        edit.onBackPressed();
        TestApp.idle();
        enterScore(edit, "Alice", "42");
        enterScore(edit, "Bob", "17");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();

        long playId = shadowOf(edit).getResultIntent().getLongExtra("createdPlayId", -1);
        Play play = Play.getInstance(edit, playId);
        assertEquals(game.getId(), play.getPlayedGameId());
        List<Play.PlayerScore> scores = play.getScores(edit);
        assertEquals(2, scores.size());
        assertEquals("42", scores.get(0).getScore());
        assertTrue(scores.get(0).getWin());
        assertEquals("17", scores.get(1).getScore());
        assertFalse(scores.get(1).getWin());
        assertTrue(edit.isFinishing());
    }

    /** Types a score into the player's row and closes the score keyboard with Done. */
    static void enterScore(EditActivity edit, String player, String score) {
        View row = waitFor(shown(edit).getView(), player + " \uFFFC");
        while (row.findViewById(R.id.scoreField) == null) {
            row = (View) row.getParent();
        }
        EditText field = row.findViewById(R.id.scoreField);
        field.requestFocus();
        field.setText(score);
        tap(edit.findViewById(R.id.scoreKeyboard), "Done");
    }

    static Game seedGame(MainActivity activity, String name) {
        Game game = new Game();
        game.setName(name);
        game.saveToDatabase(activity);
        return game;
    }

    static Player seedPlayer(MainActivity activity, String name, boolean me) {
        Player player = new Player();
        player.setName(name);
        player.setMe(me);
        player.saveToDatabase(activity);
        return player;
    }

    static EditActivity startedEditActivity(MainActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        TestApp.idle();
        return edit;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the view that shows the text, or its nearest clickable parent, as a finger would. */
    static void tap(View root, String text) {
        View view = waitFor(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        TestApp.idle();
    }

    /** Waits, boundedly, for the app's background loading to show the text. */
    static View waitFor(View root, String text) {
        for (int i = 0; i < 100; i++) {
            View view = find(root, text);
            if (view != null) {
                return view;
            }
            TestApp.idle();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        dump(root, "");
        throw new AssertionError("no view shows " + text);
    }

    static void dump(View view, String indent) {
        System.out.println("DBG " + indent + view.getClass().getSimpleName() + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "") + (view.isShown() ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
