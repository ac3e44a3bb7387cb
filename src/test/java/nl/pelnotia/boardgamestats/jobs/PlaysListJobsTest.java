package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.main.MainActivity;

/** The plays list, its filters, bulk edits, sharing and sending (J15–J19, J29). */
@RunWith(RobolectricTestRunner.class)
public class PlaysListJobsTest {

    private MainActivity activity;

    // J15
    @Test
    public void thePlaysListShowsEveryPlayAndTheUnpostedListOnlyUnpostedOnes() throws Exception {
        activity = TestApp.launch().get();
        Game game = game("Lantern Harbor");
        Play posted = play(game, 3);
        posted.setBggId(991);
        posted.saveToDatabase(activity);
        play(game, 2);
        play(null, 5);

        PlaysFragment plays = openPlays();
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        TextView name = list.getChildAt(0).findViewById(R.id.gameName);
        assertEquals("Lantern Harbor", name.getText().toString());

        // the backup check opens the list of plays not posted to BGG as the app does
        Bundle extras = new Bundle();
        extras.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
        extras.putBoolean("onlyUnposted", true);
        MainActivity unposted = Robolectric.buildActivity(MainActivity.class, new Intent(activity, MainActivity.class).putExtras(extras)).setup().get();
        TestApp.idle();
        PlaysFragment narrowed = (PlaysFragment) unposted.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(2, ((RecyclerView) narrowed.getView().findViewById(R.id.plays_list)).getAdapter().getItemCount());
    }

    private PlaysFragment openPlays() {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.nav_plays, 0));
        TestApp.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return (PlaysFragment) shown;
    }

    private Game game(String name) {
        Game game = new Game();
        game.setName(name);
        game.saveToDatabase(activity);
        return game;
    }

    private Play play(Game game, int daysAgo) {
        Play play = new Play();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        play.setPlayDateTime(calendar.getTime());
        if (game != null) play.setPlayedGame(game);
        play.saveToDatabase(activity);
        return play;
    }
}
