package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.drawer;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.game;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.play;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.player;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.shown;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.started;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.fragments.ChallengeEditFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ChallengeJobsTest {

    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    /** Starts the app with the challenges expansion bought, as only a test may set it. */
    static ActivityController<MainActivity> launchWithChallenges() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        AppUtils.setSharedPreferenceBool(controller.get(), "iapChallengesActive", true);
        return controller;
    }

    static void newChallengeMenu(MainActivity main, int item) {
        main.findViewById(R.id.fab).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item)));
    }

    static void waitFor(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
    }

    // J57: each type of the challenges menu opens the editor; the x·y challenge is saved with its games
    @Test
    public void createsAChallengeOfEachTypeWithItsGames() throws Exception {
        MainActivity main = launchWithChallenges().get();
        Game azul = game(main, "Azul");
        drawer(main, R.id.nav_challenges);
        assertTrue(shown(main) instanceof ChallengesFragment);

        int[] items = {R.id.menu_challenge_x_plays, R.id.menu_challenge_x_plays_each, R.id.menu_challenge_hindex, R.id.menu_challenge_costperplay, R.id.menu_challenge_xy};
        String[] names = {"Ten plays", "Five each", "H", "Cost", "XY"};
        for (int i = 0; i < items.length; i++) {
            newChallengeMenu(main, items[i]);
            EditActivity edit = started(main, EditActivity.class);
            assertTrue(shown(edit) instanceof ChallengeEditFragment);
            ((EditText) edit.findViewById(R.id.challengeName)).setText(names[i]);
            if (items[i] == R.id.menu_challenge_xy) {
                edit.findViewById(R.id.selectIncludedGamesButton).performClick();
                TestApp.idle();
                tapRow(edit, "Azul");
                edit.onBackPressed();
                TestApp.idle();
            }
            assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
            waitFor(edit);
            assertTrue(edit.isFinishing());
        }

        List<Challenge> challenges = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(5, challenges.size());
        List<Integer> types = new ArrayList<>();
        Challenge xy = null;
        for (Challenge challenge : challenges) {
            types.add(challenge.getType());
            if ("XY".equals(challenge.getName())) xy = challenge;
        }
        assertTrue(types.containsAll(java.util.Arrays.asList(1, 2, 3, 6)));
        assertNotNull(xy);
        assertEquals(1, xy.getGames().size());
        assertEquals(azul.getId(), xy.getGames().get(0).getGame().getId());
    }
}
