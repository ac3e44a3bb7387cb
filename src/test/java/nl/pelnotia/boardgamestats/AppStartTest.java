package nl.pelnotia.boardgamestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.pelnotia.boardgamestats.fragments.OverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheOverviewAndTheDrawerOpensThePlaysList() throws Exception {
        MainActivity activity = TestApp.launch().get();
        assertTrue(shown(activity) instanceof OverviewFragment);
        assertNotNull(activity.getSupportActionBar());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.nav_plays, 0));
        TestApp.idle();

        Fragment plays = shown(activity);
        assertTrue(plays instanceof PlaysFragment);
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        assertEquals(RecyclerView.VISIBLE, list.getVisibility());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
