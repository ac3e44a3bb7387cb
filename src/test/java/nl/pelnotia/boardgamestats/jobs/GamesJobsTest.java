package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import nl.pelnotia.boardgamestats.fragments.LegendFragment;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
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
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SearchBGGActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a common phone screen; the default 470dp leaves the search list no room
public class GamesJobsTest {

    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    // J30
    @Test
    public void addsAGameBySearchingBgg() throws Exception {
        MainActivity main = TestApp.launch().get();
        openGames(main);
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

    // J31
    @Test
    public void addsAGameByHand() throws Exception {
        MainActivity main = TestApp.launch().get();
        openGames(main);
        main.findViewById(R.id.fab).performClick();
        ActivityController<EditActivity> editor = start(main, EditActivity.class);
        EditActivity edit = editor.get();
        SearchBGGActivity search = start(edit, SearchBGGActivity.class).get();
        editor.pause().stop();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Tide Runner", false);
        search.findViewById(R.id.addWithoutLinkButton).performClick();
        shadowOf(edit).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        editor.restart().resume();
        TestApp.idle();
        edit.findViewById(R.id.cooperative_switch).performClick();
        edit.findViewById(R.id.radio_no_scores).performClick();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        TestApp.idle();

        Game saved = gameNamed(main, "Tide Runner");
        assertTrue(saved.getCooperative());
        assertTrue(saved.getNoPoints());
        assertTrue(saved.getBggId() == null || saved.getBggId() == 0);
    }

    // J32
    @Test
    public void sortsTheGamesListAndShowsTheLegend() throws Exception {
        MainActivity main = TestApp.launch().get();
        newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Beta") != null);
        assertTrue(names(list).indexOf("Alpha") < names(list).indexOf("Beta"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sortButtonLayout).performClick();
        TestApp.idle();
        RecyclerView options = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.recyclerView);
        clickRow(options, "Sort year");
        waitFor(() -> names(list).indexOf("Beta") >= 0 && names(list).indexOf("Beta") < names(list).indexOf("Alpha"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.settingsButton).performClick();
        clickPopupItem(R.id.show_legend);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LegendFragment);
    }

    // J39
    @Test
    public void opensAGamesOverviewFromTheList() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        newPlay(main, alpha);
        newPlay(main, alpha);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Alpha") != null);
        rowNamed(list, "Alpha").performClick();
        GameOverviewActivity overview = start(main, GameOverviewActivity.class).get();
        CollapsingToolbarLayout bar = overview.findViewById(R.id.toolbar_layout);
        waitFor(() -> "Alpha".equals(String.valueOf(bar.getTitle())));
        waitFor(() -> overview.findViewById(R.id.bubble) != null && "2".equals(((TextView) overview.findViewById(R.id.bubble)).getText().toString()));
    }

    // J43
    @Test
    public void deletesAGame() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Alpha") != null);
        shadowOf(main).clickMenuItem(R.id.action_select);
        TestApp.idle();
        rowNamed(list, "Alpha").performClick();
        games.getView().findViewById(R.id.deleteToolbarImageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppUtils.getDataLoader(main).getAllGames(AppUtils.SortOption.ALPHABETICAL).isEmpty());
        assertEquals(alpha.getUuid(), AppUtils.getDataLoader(main).getAllDeletedObjects().get(0).getUuid());
    }

    // J33
    @Test
    public void filtersTheGamesListByACollectionGroup() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        GameCopy copy = new GameCopy();
        copy.setUuid(java.util.UUID.randomUUID().toString());
        copy.setGame(alpha);
        copy.setCollectionStatus(CollectionStatus.CollectionStatusType.statusOwned, true);
        copy.saveToDatabase(main);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Beta") != null);

        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        search.expandActionView();
        TestApp.idle();
        find(search.getActionView(), android.widget.Button.class).performClick();
        TestApp.idle();
        Fragment dropdown = main.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView groups = dropdown.getView().findViewById(R.id.collectionGroupList);
        clickRow(groups, "Owned Games (1)");
        waitFor(() -> rowNamed(list, "Beta") == null && rowNamed(list, "Alpha") != null);

    }

    // J34
    @Test
    public void picksARandomGameFromTheList() throws Exception {
        MainActivity main = TestApp.launch().get();
        newGame(main, "Alpha", 2001);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Alpha") != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.randomizeButton).performClick();
        TestApp.idle();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Alpha"));
    }

    // J44
    @Test
    public void sharesTheGamesListAsText() throws Exception {
        MainActivity main = TestApp.launch().get();
        newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Beta") != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.settingsButton).performClick();
        clickPopupItem(R.id.share_list_as_text);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Alpha\nBeta\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J36
    @Test
    public void setsAGameOwnedFromItsOverview() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        clickRow(list, "Alpha");
        GameOverviewActivity overview = start(main, GameOverviewActivity.class).get();
        waitFor(() -> overview.findViewById(R.id.collectionStatusView) != null);
        overview.findViewById(R.id.collectionStatusView).performClick();
        TestApp.idle();
        View popup = overview.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        RecyclerView copies = popup.findViewById(R.id.gameCopyList);
        waitFor(() -> copies.getChildCount() > 0 && copies.getChildAt(0).findViewById(R.id.statusItemOwned) != null);
        copies.getChildAt(0).findViewById(R.id.statusItemOwned).performClick();
        TestApp.idle();
        popup.findViewById(R.id.saveButton).performClick();
        TestApp.idle();
        waitFor(() -> Game.getInstance(main, alpha.getId()).gameForCopies().getCopies().stream().anyMatch(copy -> Boolean.TRUE.equals(copy.getStatusOwned())));
    }

    // J45
    @Test
    public void importsTheGamesOfABggCollection() throws Exception {
        MainActivity main = TestApp.launch().get();
        boolean[] loggedIn = new boolean[1];
        AppUtils.getBggAuthorizer().login(main, "alice", "lantern-42", true, (cookies, status) -> loggedIn[0] = true);
        waitFor(() -> loggedIn[0]);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = start(main, SettingsActivity.class).get();
        settings.findViewById(R.id.settingsBoardGameGeek).performClick();
        TestApp.idle();
        settings.findViewById(R.id.settingsImportGamesFromBgg).performClick();
        TestApp.idle();
        ((TextView) settings.findViewById(R.id.bggUsernameText)).setText("alice");
        settings.findViewById(R.id.importGamesButton).performClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !AppUtils.getDataLoader(main).getGamesByBggId(1101).isEmpty());
        assertEquals("Harbor Lights", AppUtils.getDataLoader(main).getGamesByBggId(1101).get(0).getName());
        assertTrue(AppUtils.getDataLoader(main).getGamesByBggId(2001).isEmpty());
    }

    // J35
    @Test
    public void setsTheSelectedGamesToCooperative() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2001);
        Game beta = newGame(main, "Beta", 2019);
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Beta") != null);
        shadowOf(main).clickMenuItem(R.id.action_select);
        TestApp.idle();
        clickRow(list, "Alpha");
        games.getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_change_cooperative);
        viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.set_all_to_cooperative_button)).performClick();
        TestApp.idle();
        waitFor(() -> Game.getInstance(main, alpha.getId()).getCooperative());
        assertTrue(!Game.getInstance(main, beta.getId()).getCooperative());
    }

    // J43: a game that has plays is kept; the dialog only offers to cancel
    @Test
    public void keepsAGameThatHasPlays() throws Exception {
        MainActivity main = TestApp.launch().get();
        newPlay(main, newGame(main, "Alpha", 2019));
        GamesFragment games = openGames(main);
        RecyclerView list = games.getView().findViewById(R.id.item_list);
        waitFor(() -> rowNamed(list, "Alpha") != null);
        shadowOf(main).clickMenuItem(R.id.action_select);
        TestApp.idle();
        rowNamed(list, "Alpha").performClick();
        games.getView().findViewById(R.id.deleteToolbarImageButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(1, AppUtils.getDataLoader(main).getAllGames(AppUtils.SortOption.ALPHABETICAL).size());
        assertTrue(AppUtils.getDataLoader(main).getAllDeletedObjects().isEmpty());
    }

    static Game newGame(Activity activity, String name, int year) {
        Game game = new Game();
        game.setUuid(java.util.UUID.randomUUID().toString());
        game.setName(name);
        game.setBggYear(year);
        game.setBaseGame(true);
        game.setExpansion(false);
        game.saveToDatabase(activity);
        return game;
    }

    static Play newPlay(Activity activity, Game game) {
        Play play = new Play();
        play.setUuid(java.util.UUID.randomUUID().toString());
        play.setPlayedGame(game);
        play.setPlayDateTime(new java.util.Date());
        play.saveToDatabase(activity);
        return play;
    }

    static Game gameNamed(Activity activity, String name) {
        for (Game game : AppUtils.getDataLoader(activity).getAllGames(AppUtils.SortOption.ALPHABETICAL)) {
            if (name.equals(game.getName())) return game;
        }
        throw new AssertionError("no game " + name);
    }

    /** The texts of the list's rows, top to bottom, as shown. */
    static List<String> names(RecyclerView list) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.gameName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    static View rowNamed(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return row;
        }
        return null;
    }

    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Picks an item of the popup menu that is showing, as a tap on it does. */
    static void clickPopupItem(int itemId) {
        TestApp.idle();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickRow(RecyclerView list, String text) {
        waitFor(() -> rowNamed(list, text) != null);
        rowNamed(list, text).performClick();
        TestApp.idle();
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
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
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
