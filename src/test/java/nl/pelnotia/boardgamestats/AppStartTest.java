/*
 * Robolectric test of the app's first screen. It checks that the app opens on the overview with an
 * action bar, then presses the drawer's plays item and checks that the plays list is visible.
 */
package nl.pelnotia.boardgamestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
        // launch clears the app's static state and idles the main looper, so the first fragment is
        // already attached when it is checked.
        MainActivity activity = TestApp.launch().get();
        assertTrue(TestApp.shown(activity) instanceof OverviewFragment);
        assertNotNull(activity.getSupportActionBar());

        Fragment plays = TestApp.drawer(activity, R.id.nav_plays);
        assertTrue(plays instanceof PlaysFragment);
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        assertEquals(RecyclerView.VISIBLE, list.getVisibility());
    }
}
