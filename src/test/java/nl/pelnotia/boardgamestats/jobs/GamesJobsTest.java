package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SearchBGGActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a common phone screen; the default 470dp leaves the search list no room
public class GamesJobsTest {

    @Before
    public void servers() throws Exception {
        TestApp.startServers();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    // J30
    @Test
    public void addsAGameBySearchingBgg() throws Exception {
        MainActivity main = TestApp.launch().get();
        GamesFragment games = openGames(main);
        main.findViewById(R.id.fab).performClick();
        ActivityController<EditActivity> editor = start(main, EditActivity.class);
        EditActivity edit = editor.get();
        SearchBGGActivity search = start(edit, SearchBGGActivity.class).get();
        editor.pause().stop();

        SearchView query = search.findViewById(R.id.searchView);
        query.setQuery("Harbor", true);
        RecyclerView results = search.findViewById(R.id.item_list);
        waitFor(() -> results.findViewHolderForAdapterPosition(0) != null
                && ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gameName)).getText().toString().startsWith("Harbor"));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(search::isFinishing);
        shadowOf(edit).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        editor.restart().resume();
        TestApp.idle();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        TestApp.idle();

        List<Game> saved = AppUtils.getDataLoader(main).getGamesByBggId(1101);
        assertEquals(1, saved.size());
        assertEquals("Harbor Lights", saved.get(0).getName());
        assertEquals(Integer.valueOf(2019), saved.get(0).getBggYear());
        assertNotNull(saved.get(0).getImageUrl());
    }

    static GamesFragment openGames(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.nav_games, 0));
        TestApp.idle();
        return (GamesFragment) shown(main);
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the activity the app asked for, with the intent it built. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        ActivityController<T> activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        TestApp.idle();
        return activity;
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
