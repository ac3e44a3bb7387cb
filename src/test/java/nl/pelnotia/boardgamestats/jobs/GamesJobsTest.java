/*
 * Robolectric tests drive the games screens end to end. Each test launches MainActivity through
 * TestApp and writes games, copies or plays straight to the database. It then clicks through
 * views, dialogs and popup menus and checks what is shown or saved. A click that starts an
 * activity only records the request under Robolectric, so the tests start the next activity
 * themselves through TestApp and pass results back with receiveResult. The editor field links
 * searchFromTheGamesList and backInTheEditor, which one test must call in that order.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.button;
import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.openSettings;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.row;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.startController;
import static nl.pelnotia.boardgamestats.TestApp.tap;
import static nl.pelnotia.boardgamestats.TestApp.tapRow;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import org.robolectric.shadows.ShadowDialog;
import nl.pelnotia.boardgamestats.fragments.LegendFragment;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.fragments.ShareNineFragment;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SearchBGGActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

/**
 * RobolectricTestRunner runs each test against a simulated Android framework inside the JVM.
 * Several tests assert exact contents, such as one game for a BGG id or an empty games table, so
 * each test expects to begin with no games.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a common phone screen; the default 470dp leaves the search list no room
public class GamesJobsTest {

    /**
     * JUnit calls this before each test method, so every test runs after TestApp.startServers. Any
     * exception it throws fails the test before the test body starts.
     */
    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    /**
     * Follows the path from the FAB through the BGG search to the editor. The query is submitted,
     * the first result is clicked and the search finishes. Its result then goes back to the
     * stopped editor, which saves the game.
     */
    @Test
    public void addsAGameBySearchingBgg() throws Exception {
        MainActivity main = TestApp.launch().get();
        SearchBGGActivity search = searchFromTheGamesList(main);

        SearchView query = search.findViewById(R.id.searchView);
        // Passing true submits the query at once and so starts a search. The by-hand test passes
        // false, which only fills in the text.
        query.setQuery("Harbor", true);
        RecyclerView results = search.findViewById(R.id.item_list);
        // Results arrive after the search runs. The wait holds until row 0 exists and also shows a
        // name starting with Harbor, so the click cannot hit the list before the search has filled
        // it.
        waitFor(() -> results.findViewHolderForAdapterPosition(0) != null
                && ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gameName)).getText().toString().startsWith("Harbor"));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waiting for isFinishing makes sure the search has set its result code and intent before
        // backInTheEditor reads them.
        waitFor(search::isFinishing);
        EditActivity edit = backInTheEditor(search);
        // The save item is clicked through the shadow because menu items are not views here. The
        // idle call then drains queued work so the query below sees the saved game.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        TestApp.idle();

        // Exactly one game must carry BGG id 1101, so one save must not create duplicates. Its
        // name, year and image URL have to come from the chosen search result.
        List<Game> saved = AppUtils.getDataLoader(main).getGamesByBggId(1101);
        assertEquals(1, saved.size());
        assertEquals("Harbor Lights", saved.get(0).getName());
        assertEquals(Integer.valueOf(2019), saved.get(0).getBggYear());
        assertNotNull(saved.get(0).getImageUrl());
    }

    /**
     * Adds a game with no BGG link. The test expects the typed query text to reach the editor as
     * the game's name. The cooperative switch and the lowest-wins radio button are set before
     * saving.
     */
    @Test
    public void addsAGameByHand() throws Exception {
        MainActivity main = TestApp.launch().get();
        SearchBGGActivity search = searchFromTheGamesList(main);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Tide Runner", false);
        // The query was set without submitting, so no search ran. This button leaves the search
        // with the typed text instead of a picked result.
        search.findViewById(R.id.addWithoutLinkButton).performClick();
        EditActivity edit = backInTheEditor(search);
        edit.findViewById(R.id.cooperative_switch).performClick();
        edit.findViewById(R.id.radio_lowest_wins).performClick();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        TestApp.idle();

        Game saved = gameNamed(main, "Tide Runner");
        assertTrue(saved.getCooperative());
        // Lowest wins must leave both flags false: the game is not scored without points, and the
        // highest score does not win.
        assertTrue(!saved.getNoPoints() && !saved.getHighestScoreWins());
        // A game added by hand has no BGG id, and the assertion accepts either null or 0 for that.
        assertTrue(saved.getBggId() == null || saved.getBggId() == 0);
    }

    /**
     * Checks the starting order, re-sorts through the sort dialog, switches to the expanded view
     * and opens the legend. Every control used here sits in the row at adapter position 0.
     */
    @Test
    public void sortsTheGamesListAndShowsTheLegend() throws Exception {
        MainActivity main = TestApp.launch().get();
        newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        RecyclerView list = gamesListShowing(main, "Beta");
        assertTrue(names(list).indexOf("Alpha") < names(list).indexOf("Beta"));

        // Adapter position 0 holds the sort and settings buttons, so the sort dialog is opened
        // from that row.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sortButtonLayout).performClick();
        TestApp.idle();
        // The sort options appear as a DialogFragment tagged "dialog". Their list lives inside the
        // fragment's dialog, not in the activity's views.
        RecyclerView options = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.recyclerView);
        tapRow(options, "Year published");
        // Year published puts Beta (2019) ahead of Alpha (2001), so the newer game comes first.
        // The wait also needs Beta present, because indexOf gives -1 for a missing name.
        waitFor(() -> names(list).indexOf("Beta") >= 0 && names(list).indexOf("Beta") < names(list).indexOf("Alpha"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.settingsButton).performClick();
        clickPopupItem(R.id.menu_view_expanded);
        // Alpha must still be listed after the switch to the expanded view.
        waitFor(() -> names(list).contains("Alpha"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.settingsButton).performClick();
        clickPopupItem(R.id.show_legend);
        // The legend opens under the same "dialog" tag that the sort options used.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LegendFragment);
    }

    // Rule: games with equal play counts, the last ones included, are listed in natural name order
    @Test
    public void sortsGamesWithEqualPlayCountsByName() throws Exception {
        // Alpha gets one play and both Harbor games get none, so Most played puts Alpha first. The
        // tie at zero is broken by natural order: 9 comes before 10, although "Harbor 10" comes
        // first as plain text.
        MainActivity main = TestApp.launch().get();
        newGame(main, "Harbor 10", 2001);
        newGame(main, "Harbor 9", 2001);
        seedPlay(main, newGame(main, "Alpha", 2001), new Date());
        // Waiting for Harbor 10 makes sure the list has loaded before the sort dialog is opened.
        RecyclerView list = gamesListShowing(main, "Harbor 10");

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sortButtonLayout).performClick();
        TestApp.idle();
        RecyclerView options = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.recyclerView);
        tapRow(options, "Most played");
        // Comparing whole lists requires exactly these three names in this order. Names are read
        // only from rows that have a gameName view.
        waitFor(() -> names(list).equals(java.util.Arrays.asList("Alpha", "Harbor 9", "Harbor 10")));
    }

    /**
     * Alpha gets two plays, so the overview opened from its row must show 2 in its bubble.
     */
    @Test
    public void opensAGamesOverviewFromTheList() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        seedPlay(main, alpha, new Date());
        seedPlay(main, alpha, new Date());
        row(gamesListShowing(main, "Alpha"), "Alpha").performClick();
        // The row click only records the request for GameOverviewActivity, and the test starts
        // that activity itself through TestApp.start.
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        CollapsingToolbarLayout bar = overview.findViewById(R.id.toolbar_layout);
        // The title and the bubble are filled in while the overview loads, so the test waits for
        // both instead of reading them at once.
        waitFor(() -> "Alpha".equals(String.valueOf(bar.getTitle())));
        waitFor(() -> overview.findViewById(R.id.bubble) != null && "2".equals(((TextView) overview.findViewById(R.id.bubble)).getText().toString()));
    }

    // A "no expansions" selection is kept for the game and still counts its plays when the overview opens again
    @Test
    public void keepsTheNoExpansionsSelectionOfAGamesOverview() throws Exception {
        // powerActive is set before the overview opens, and the overview must then show the
        // expansions button. The test picks No expansions, returns that choice and opens the
        // overview a second time.
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        seedPlay(main, newGame(main, "Alpha", 2019), new Date());
        row(gamesListShowing(main, "Alpha"), "Alpha").performClick();
        // The launching intent is kept so the overview can be started again exactly as the list
        // opened it.
        Intent opened = TestApp.started(main, GameOverviewActivity.class);
        GameOverviewActivity overview = start(GameOverviewActivity.class, opened);
        waitFor(() -> overview.findViewById(R.id.expansions_button) != null && overview.findViewById(R.id.expansions_button).isShown());
        overview.findViewById(R.id.expansions_button).performClick();
        // The request intent is kept because receiveResult matches a result to the request that
        // started the activity.
        Intent request = TestApp.started(overview, PopupActivity.class);
        PopupActivity expansions = start(PopupActivity.class, request);
        tapRow(expansions, "No expansions");
        // clickMenuItem returns whether the item was handled, so the assert fails if the filter
        // action is missing.
        assertTrue(shadowOf(expansions).clickMenuItem(R.id.action_filter));
        // Passes the popup's result code and intent to the overview as an activity result, as the
        // framework would when the popup finishes.
        shadowOf(overview).receiveResult(request, shadowOf(expansions).getResultCode(), shadowOf(expansions).getResultIntent());
        GameOverviewActivity again = start(GameOverviewActivity.class, opened);
        // A single play was seeded, so the reopened overview must show 1 in its bubble.
        waitFor(() -> again.findViewById(R.id.bubble) != null && "1".equals(((TextView) again.findViewById(R.id.bubble)).getText().toString()));
    }

    @Test
    public void deletesAGame() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        deleteFromTheList(main, "Alpha");
        // Confirms the delete dialog with its positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        // The deletion finishes after the click, so the test waits until no games remain.
        waitFor(() -> AppUtils.getDataLoader(main).getAllGames(AppUtils.SortOption.ALPHABETICAL).isEmpty());
        // The deleted game is recorded among the deleted objects under its uuid. With only one
        // game deleted, it is the first entry.
        assertEquals(alpha.getUuid(), AppUtils.getDataLoader(main).getAllDeletedObjects().get(0).getUuid());
    }

    @Test
    public void filtersTheGamesListByACollectionGroup() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        // An owned copy is saved only for Alpha, so the Owned Games group counts one game and
        // holds Alpha but not Beta.
        GameCopy copy = new GameCopy();
        copy.setUuid(java.util.UUID.randomUUID().toString());
        copy.setGame(alpha);
        copy.setCollectionStatus(CollectionStatus.CollectionStatusType.statusOwned, true);
        copy.saveToDatabase(main);
        RecyclerView list = gamesListShowing(main, "Beta");
        // Choosing Custom Filter must bring up the filter bar.
        pickGroup(main, "Custom Filter");
        View bar = main.findViewById(R.id.filterBar);
        assertTrue(bar.isShown()); // without Power its save, advanced and stats buttons stay hidden
        assertTrue(!bar.findViewById(R.id.filterSaveButton).isShown() && !bar.findViewById(R.id.filterStatsButton).isShown());

        // The group label carries the number of matching games, here the single owned copy.
        pickGroup(main, "Owned Games (1)");
        // Beta disappearing while Alpha stays shows that the list now holds only owned games.
        waitFor(() -> row(list, "Beta") == null && row(list, "Alpha") != null);
    }

    @Test
    public void picksARandomGameFromTheList() throws Exception {
        MainActivity main = TestApp.launch().get();
        newGame(main, "Alpha", 2001);
        RecyclerView list = gamesListShowing(main, "Alpha");
        // the header's settings and randomize buttons show shapes told apart
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        // Both icons are cast to GradientDrawable, so the test fails if either icon is another
        // kind of drawable. Their shapes must differ.
        assertNotEquals(((GradientDrawable) ((ImageView) header.findViewById(R.id.settingsButton)).getDrawable()).getShape(),
                ((GradientDrawable) ((ImageView) header.findViewById(R.id.randomizeButton)).getDrawable()).getShape());
        // Randomize opens a dialog. With Alpha as the only game, it is the only possible pick and
        // must appear in that dialog.
        header.findViewById(R.id.randomizeButton).performClick();
        TestApp.idle();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(dialogView(), "Alpha"));
    }

    @Test
    public void sharesTheGamesListAsText() throws Exception {
        MainActivity main = TestApp.launch().get();
        newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        RecyclerView list = gamesListShowing(main, "Beta");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.settingsButton).performClick();
        clickPopupItem(R.id.share_list_as_text);
        // The share action starts a chooser, and the chooser carries the actual send intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Each name is followed by a newline, in list order, so Alpha and Beta give the text
        // Alpha, newline, Beta, newline.
        assertEquals("Alpha\nBeta\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // the grid picture: the share screen lays the games out as a grid and shares it as a picture
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.settingsButton).performClick();
        clickPopupItem(R.id.share_nine);
        PopupActivity grid = start(main, PopupActivity.class);
        assertTrue(shown(grid) instanceof ShareNineFragment);
        // The condition is never true, so this waits out its whole limit of 500 before the grid's
        // first child is measured.
        TestApp.runUntil(() -> false, 500);
        assertTrue(((ViewGroup) grid.findViewById(R.id.imageView)).getChildAt(0).getWidth() > 0);
        // The image permission is granted before the share action is clicked. The action must then
        // start a chooser with a PNG stream.
        shadowOf(grid.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(shadowOf(grid).clickMenuItem(R.id.action_share));
        // As with the text share, the chooser's EXTRA_INTENT holds the intent that carries the
        // picture.
        Intent picture = ((Intent) shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("image/png", picture.getType());
        assertNotNull(picture.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setsAGameOwnedFromItsOverview() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        // Tapping Alpha's row in the games list opens its overview.
        tapRow(openGames(main).getView().findViewById(R.id.item_list), "Alpha");
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        waitFor(() -> overview.findViewById(R.id.collectionStatusView) != null);
        overview.findViewById(R.id.collectionStatusView).performClick();
        TestApp.idle();
        // The status popup is a fragment tagged "dialog". Its list of copies is awaited, since the
        // rows are bound after the popup appears.
        View popup = overview.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        RecyclerView copies = popup.findViewById(R.id.gameCopyList);
        waitFor(() -> copies.getChildCount() > 0 && copies.getChildAt(0).findViewById(R.id.statusItemOwned) != null);
        // Marks the first copy as owned, and the popup's save button below stores the change.
        copies.getChildAt(0).findViewById(R.id.statusItemOwned).performClick();
        TestApp.idle();
        popup.findViewById(R.id.saveButton).performClick();
        TestApp.idle();
        // Reloads the game from the database and needs any of its copies to report owned as TRUE.
        // Boolean.TRUE.equals treats a null status as not owned.
        waitFor(() -> Game.getInstance(main, alpha.getId()).gameForCopies().getCopies().stream().anyMatch(copy -> Boolean.TRUE.equals(copy.getStatusOwned())));

        // the collection editor: the copy opens in its own editor, and a private comment is saved with it
        overview.findViewById(R.id.collectionStatusView).performClick();
        TestApp.idle();
        // The edit-collection button opens the copy in an EditActivity, which the test starts
        // itself.
        overview.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.editCollectionButton).performClick();
        EditActivity edit = start(overview, EditActivity.class);
        tapRow(edit, "Alpha");
        EditText comment = edit.findViewById(R.id.commentsEditText);
        // Focus is given before setText and taken away after it, as typing into the field would.
        comment.requestFocus();
        comment.setText("Sleeved");
        comment.clearFocus();
        // After back is pressed, the editor must still handle menu_save, which the assert checks.
        edit.onBackPressed();
        TestApp.idle();
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        // The comment is saved in the first copy's metadata under PrivateComment and read back
        // from a freshly loaded game.
        waitFor(() -> "Sleeved".equals(AppUtils.valueForKeyInMetaData("PrivateComment", Game.getInstance(main, alpha.getId()).gameForCopies().getCopies().get(0).getMetaData())));
    }

    // Rule: a copy wished for with mixed priorities (-1) opens in its editor from the popup and is saved with the same statuses
    @Test
    public void keepsAMixedWishlistCopysStatusesThroughItsEditor() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        GameCopy copy = new GameCopy();
        copy.setUuid(java.util.UUID.randomUUID().toString());
        copy.setGame(alpha);
        copy.setCollectionStatus(CollectionStatus.CollectionStatusType.statusWishlist, true);
        copy.setWishlistStatus(-1);
        copy.saveToDatabase(main);
        tapRow(openGames(main).getView().findViewById(R.id.item_list), "Alpha");
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        waitFor(() -> overview.findViewById(R.id.collectionStatusView) != null);
        overview.findViewById(R.id.collectionStatusView).performClick();
        TestApp.idle();
        RecyclerView copies = overview.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.gameCopyList);
        // The first row's edit icon must be visible, not just present, before it is clicked.
        waitFor(() -> copies.getChildCount() > 0 && copies.getChildAt(0).findViewById(R.id.editImageView).isShown());
        copies.getChildAt(0).findViewById(R.id.editImageView).performClick();
        EditActivity edit = start(overview, EditActivity.class);
        EditText comment = edit.findViewById(R.id.commentsEditText);
        comment.requestFocus();
        comment.setText("Gift");
        comment.clearFocus();
        edit.onBackPressed();
        TestApp.idle();
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        waitFor(() -> "Gift".equals(AppUtils.valueForKeyInMetaData("PrivateComment", Game.getInstance(main, alpha.getId()).gameForCopies().getCopies().get(0).getMetaData())));
        // The copy object kept by the test still holds the statuses it was saved with. Comparing
        // bitmapWithWishlist on both checks that those statuses, the wishlist included, come
        // through the editor unchanged.
        CollectionStatus saved = Game.getInstance(main, alpha.getId()).gameForCopies().getCopies().get(0).getCollectionStatus();
        assertEquals(copy.getCollectionStatus().bitmapWithWishlist(), saved.bitmapWithWishlist());
    }

    // The own-rating dropdown of a copy shows its minus and plus buttons; plus steps an unrated copy up to 1
    @Test
    public void theRatingDropdownStepsARatingWithItsButtons() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2019);
        GameCopy copy = new GameCopy();
        copy.setUuid(java.util.UUID.randomUUID().toString());
        copy.setGame(alpha);
        copy.setCollectionStatus(CollectionStatus.CollectionStatusType.statusOwned, true);
        copy.saveToDatabase(main);
        tapRow(openGames(main).getView().findViewById(R.id.item_list), "Alpha");
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        waitFor(() -> overview.findViewById(R.id.collectionStatusView) != null);
        overview.findViewById(R.id.collectionStatusView).performClick();
        TestApp.idle();
        RecyclerView copies = overview.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.gameCopyList);
        waitFor(() -> copies.getChildCount() > 0 && copies.getChildAt(0).findViewById(R.id.editImageView).isShown());
        copies.getChildAt(0).findViewById(R.id.editImageView).performClick();
        EditActivity edit = start(overview, EditActivity.class);
        // Clicking hexRating opens the rating dropdown as a fragment tagged "dialog" in the
        // editor.
        edit.findViewById(R.id.hexRating).performClick();
        TestApp.idle();
        View dropdown = edit.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertTrue(dropdown.findViewById(R.id.minButton).isShown());
        assertTrue(dropdown.findViewById(R.id.plusButton).isShown());
        dropdown.findViewById(R.id.plusButton).performClick();
        // The copy starts without a rating, so one press of plus must show 1.0.
        waitFor(() -> "1.0".equals(((TextView) dropdown.findViewById(R.id.currentRatingText)).getText().toString()));
    }

    @Test
    public void importsTheGamesOfABggCollection() throws Exception {
        MainActivity main = TestApp.launch().get();
        // A one-element array lets the login callback set a flag that the test thread can poll.
        boolean[] loggedIn = new boolean[1];
        // The import below starts only after this login callback has fired.
        AppUtils.getBggAuthorizer().login(main, "alice", "lantern-42", true, (cookies, status) -> loggedIn[0] = true);
        waitFor(() -> loggedIn[0]);
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsBoardGameGeek).performClick();
        TestApp.idle();
        settings.findViewById(R.id.settingsImportGamesFromBgg).performClick();
        TestApp.idle();
        ((TextView) settings.findViewById(R.id.bggUsernameText)).setText("alice");
        settings.findViewById(R.id.importGamesButton).performClick();
        TestApp.idle();
        // The import asks a question in a dialog, and the test answers with the negative button.
        press(DialogInterface.BUTTON_NEGATIVE);
        // The import must add the game with BGG id 1101 as Harbor Lights. The assertion after that
        // requires that no game with id 2001 is added.
        waitFor(() -> !AppUtils.getDataLoader(main).getGamesByBggId(1101).isEmpty());
        assertEquals("Harbor Lights", AppUtils.getDataLoader(main).getGamesByBggId(1101).get(0).getName());
        assertTrue(AppUtils.getDataLoader(main).getGamesByBggId(2001).isEmpty());
    }

    @Test
    public void setsTheSelectedGamesToCooperative() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game alpha = newGame(main, "Alpha", 2001);
        Game beta = newGame(main, "Beta", 2019);
        RecyclerView list = gamesListShowing(main, "Beta");
        // Turns on selection mode, so the row tap below selects Alpha instead of opening it.
        shadowOf(main).clickMenuItem(R.id.action_select);
        TestApp.idle();
        tapRow(list, "Alpha");
        // The second toolbar button opens a popup. Its change-cooperative item asks in a dialog,
        // and the button with the set-all-to-cooperative text applies the change.
        shown(main).getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_change_cooperative);
        tap(dialogView(), main.getString(R.string.set_all_to_cooperative_button));
        // Only Alpha was selected, so Alpha becomes cooperative while Beta keeps the value it was
        // created with.
        waitFor(() -> Game.getInstance(main, alpha.getId()).getCooperative());
        assertTrue(!Game.getInstance(main, beta.getId()).getCooperative());
    }

    // A game that has plays is kept; the dialog only offers to cancel
    @Test
    public void keepsAGameThatHasPlays() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedPlay(main, newGame(main, "Alpha", 2019), new Date());
        deleteFromTheList(main, "Alpha");
        // When the game has plays, the dialog's neutral button is gone.
        assertEquals(View.GONE, button(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The positive button then leaves the game in place: one game remains, and nothing is
        // recorded as deleted.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, AppUtils.getDataLoader(main).getAllGames(AppUtils.SortOption.ALPHABETICAL).size());
        assertTrue(AppUtils.getDataLoader(main).getAllDeletedObjects().isEmpty());
    }

    /**
     * Saves a base game, not an expansion, with a random uuid and the given name and year directly
     * to the database. It returns the game so tests can use its id and uuid.
     */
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

    /**
     * Scans all games in alphabetical order and returns the first whose name equals the given one.
     * If none matches, it fails the test with an AssertionError.
     */
    static Game gameNamed(Activity activity, String name) {
        for (Game game : AppUtils.getDataLoader(activity).getAllGames(AppUtils.SortOption.ALPHABETICAL)) {
            if (name.equals(game.getName())) return game;
        }
        throw new AssertionError("no game " + name);
    }

    /** The texts of the list's rows, top to bottom, as shown. */
    static List<String> names(RecyclerView list) {
        // Only children currently attached to the list are read, so rows scrolled out of view are
        // left out. Children without a gameName view are skipped.
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.gameName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The game editor that the games list's FAB opens, which waits, stopped, behind the BGG search it opens at once. */
    private ActivityController<EditActivity> editor;

    /**
     * Opens the games screen and presses the FAB, keeping the editor's controller in the field.
     * The search the editor starts is brought up on top, and the editor is paused and stopped as
     * it would be behind the search. backInTheEditor later undoes those two steps.
     */
    private SearchBGGActivity searchFromTheGamesList(MainActivity main) throws Exception {
        openGames(main);
        main.findViewById(R.id.fab).performClick();
        editor = startController(main, EditActivity.class);
        SearchBGGActivity search = start(editor.get(), SearchBGGActivity.class);
        editor.pause().stop();
        return search;
    }

    /** Hands the search's result to the game editor, which comes back to the front. */
    private EditActivity backInTheEditor(SearchBGGActivity search) {
        // receiveResult needs the intent the editor used to start the search, which is the search
        // activity's own getIntent. If searchFromTheGamesList has not run first, editor is null
        // here.
        shadowOf(editor.get()).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // restart and resume undo the pause and stop done in searchFromTheGamesList, bringing the
        // editor back to the front.
        editor.restart().resume();
        TestApp.idle();
        return editor.get();
    }

    /**
     * Opens the games destination from the drawer and casts the result. The cast fails if the
     * drawer shows any other fragment.
     */
    static GamesFragment openGames(MainActivity main) {
        return (GamesFragment) drawer(main, R.id.nav_games);
    }

    /** The list of the games screen, opened from the drawer, once it shows the game. */
    static RecyclerView gamesListShowing(MainActivity main, String game) throws Exception {
        // The list fills after the fragment appears, so the helper waits until the named game has
        // a row.
        RecyclerView list = openGames(main).getView().findViewById(R.id.item_list);
        waitFor(() -> row(list, game) != null);
        return list;
    }

    /** Picks a group in the games list's collection dropdown, which the search action's button opens. */
    static void pickGroup(MainActivity main, String name) throws Exception {
        // Expanding the search item's action view creates its button. That button opens the
        // collection group dialog, where the row with the given label is tapped.
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        search.expandActionView();
        TestApp.idle();
        find(search.getActionView(), android.widget.Button.class).performClick();
        TestApp.idle();
        tapRow(main.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.collectionGroupList), name);
    }

    /** Selects the game in the games list and presses the delete button of the selection bar. */
    static void deleteFromTheList(MainActivity main, String game) throws Exception {
        // Selection mode is turned on before the row click, so the click selects the game. The
        // delete button sits in the shown fragment's selection bar, and the confirmation dialog
        // stays open for the caller to answer.
        RecyclerView list = gamesListShowing(main, game);
        shadowOf(main).clickMenuItem(R.id.action_select);
        TestApp.idle();
        row(list, game).performClick();
        shown(main).getView().findViewById(R.id.deleteToolbarImageButton).performClick();
    }
}
