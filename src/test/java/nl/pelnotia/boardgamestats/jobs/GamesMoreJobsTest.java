/*
 * Robolectric tests drive the app's games screens through its real views and activities: a BGG
 * property reload, the expansions and version pickers of the play editor, the image refresh of
 * linked games, the statistics button, advanced filter rules and saved filter groups. Before each
 * test the servers are started. Each test then launches MainActivity and seeds games or plays
 * straight into the database. It acts on the UI, polling with waitFor until the screens catch up.
 * Several tests chain the private helpers: filterToBaseGames calls addRule and hands back the
 * games list, while saveAs and savedFiltersList expect the filter bar or the dialog fragment to be
 * present.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.dialogShowing;
import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.row;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.tap;
import static nl.pelnotia.boardgamestats.TestApp.tapRow;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static nl.pelnotia.boardgamestats.jobs.GamesJobsTest.newGame;
import static nl.pelnotia.boardgamestats.jobs.GamesJobsTest.openGames;
import static nl.pelnotia.boardgamestats.jobs.GamesJobsTest.pickGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.fragments.GamePropertiesFragment;
import nl.pelnotia.boardgamestats.fragments.SetSelectorFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import standin.StandInServers;

/**
 * Every test runs in a fixed 411 by 891 dp window, unless a test's own Config swaps in the 480 by
 * 4000 dp one so long editors and lists lay out all their rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GamesMoreJobsTest {

    /**
     * Runs before each test, so the servers TestApp sets up are in place before any activity is
     * launched or any request is made.
     */
    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    @Test
    public void reloadsAGamesRawBggProperties() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The game is linked to BGG id 1101 and saved again, so the overview's reload has a BGG id
        // to read.
        Game harbor = newGame(main, "Harbor Lights", 2019);
        harbor.setBggId(1101);
        harbor.saveToDatabase(main);
        RecyclerView list = openGames(main).getView().findViewById(R.id.item_list);
        tapRow(list, "Harbor Lights");
        // start gives the GameOverviewActivity that the row tap started, which the rest of the
        // test drives.
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        // The view-all button may not exist or may still be hidden right after the overview
        // starts; clicking it before both checks hold would fail.
        waitFor(() -> overview.findViewById(R.id.viewAllButton) != null && overview.findViewById(R.id.viewAllButton).getVisibility() == View.VISIBLE);
        overview.findViewById(R.id.viewAllButton).performClick();
        PopupActivity popup = start(overview, PopupActivity.class);
        assertTrue(shown(popup) instanceof GamePropertiesFragment);
        // The reload menu item triggers a fresh read of the game's BGG data.
        shadowOf(popup).clickMenuItem(R.id.menu_reload);
        // Each poll reads the game anew from the database through getInstance, so the wait ends
        // only once the reloaded official maximum of 4 players has been stored.
        waitFor(() -> Integer.valueOf(4).equals(Game.getInstance(main, harbor.getId()).getBgg_playersOfficialMax()));
        waitFor(() -> !(Boolean) TestApp.field(shown(popup), "propertiesLoading")); // its reload ends here, not in the next test
        RecyclerView rows = shown(popup).getView().findViewById(R.id.item_list);
        // More than one child row shows that the properties list was filled again after the
        // reload.
        waitFor(() -> rows.getChildCount() > 1);
    }

    // The expansions picker of a play lists the BGG expansions of the played game
    @Test
    @Config(qualifiers = "w480dp-h4000dp") // the play editor's helpers need all its rows laid out
    public void listsTheBggExpansionsOfThePlayedGame() throws Exception {
        // Runs PlayJobsTest's service binder setup before launch, so the play editor opened below
        // finds its service.
        new PlayJobsTest().deliverTheServiceBinder();
        MainActivity main = TestApp.launch().get();
        // Linking the seeded game to id 1101 is what gives the expansions picker BGG expansions to
        // list.
        seedGame(main, "Lantern Harbor", 1101);
        EditActivity edit = PlayJobsTest.newPlayOfAliceAndBob(main);
        shown(edit).getView().findViewById(R.id.playDetailRow).performClick();
        // Idling lets the details rows lay out before the expansions row inside them is clicked.
        TestApp.idle();
        shown(edit).getView().findViewById(R.id.expansionsRow).performClick();
        // The expansions row swaps the editor's shown fragment for a SetSelectorFragment; this
        // wait holds until that swap is done.
        waitFor(() -> shown(edit) instanceof SetSelectorFragment);
        waitFor(shown(edit).getView(), "Harbor Lights: Fog Banks");
        waitFor(shown(edit).getView(), "Harbor Lights: Night Shift");
    }

    // A game linked to BGG whose data was never read is refreshed when the list shows its image, and read once
    @Test
    public void refreshesALinkedGameFromBggWhenTheListShowsIt() throws Exception {
        // Reflection reads the private static HOSTS map, so the test can keep the handler already
        // registered for boardgamegeek.com and wrap it.
        Field hosts = StandInServers.class.getDeclaredField("HOSTS");
        hosts.setAccessible(true);
        HttpHandler site = ((Map<String, HttpHandler>) hosts.get(null)).get("boardgamegeek.com");
        AtomicInteger reads = new AtomicInteger();
        // The wrapper counts only requests for /xmlapi2/thing and passes every request on to the
        // kept handler, so the responses stay as they were.
        StandInServers.register("boardgamegeek.com", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/xmlapi2/thing")) reads.incrementAndGet();
            site.handle(exchange);
        });
        MainActivity main = TestApp.launch().get();
        Game linked = seedGame(main, "Harbor", 1101);
        openGames(main);
        // runUntil tells whether more than two thing reads happen within its 3000 bound; a game
        // read over and over would make it true and fail the assert below.
        boolean readOnAndOn = TestApp.runUntil(() -> reads.get() > 2, 3000);
        assertFalse(reads.get() + " reads of one game", readOnAndOn);
        // The stored image URL becoming non-null marks the end of the refresh, so the checks below
        // see the refreshed data.
        waitFor(() -> Game.getInstance(main, linked.getId()).getImageUrl() != null);
        Game refreshed = Game.getInstance(main, linked.getId());
        assertEquals("Harbor Lights", refreshed.getBggName());
        assertEquals(Integer.valueOf(2019), refreshed.getBggYear());
        assertTrue(refreshed.getBaseGame());
        // with no external storage mounted the image cache is the app's cache folder, named by the URL
        java.io.File image = new java.io.File(main.getCacheDir(), java.net.URLEncoder.encode(refreshed.getImageUrl(), "UTF-8"));
        // The cache file is named by the image URL, URL-encoded as UTF-8, so a URL's ":" and "/"
        // appear as %3A and %2F in the name.
        waitFor(image::exists);
    }

    // A row's image view re-bound to another game while the first game's BGG data is still being read keeps the other game's image
    @Test
    public void aReboundImageViewKeepsItsNewGamesImage() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game linked = seedGame(main, "Harbor", 1101);
        Game plain = seedGame(main, "Beta");
        ImageView row = new ImageView(main);
        // The linked game's BGG data has never been read, so displaying its image starts a read
        // that ends after the view has been re-bound below.
        linked.displayImage(main, row, 120);
        // re-bound as the games list re-binds a row
        row.setImageBitmap(null);
        // Clearing the bgg_game_id tag, together with the bitmap above, is how this test re-binds
        // the view before the plain game is displayed in it.
        row.setTag(R.id.bgg_game_id, null);
        plain.displayImage(main, row, 120);
        // The drawable is kept by reference, so the check below catches any later swap, even one
        // that looks the same.
        Drawable shownForPlain = row.getDrawable();
        // Waiting for the linked game's image URL makes sure its read has finished before the
        // drawable is watched.
        waitFor(() -> Game.getInstance(main, linked.getId()).getImageUrl() != null);
        // For the whole 3000 bound the view must keep the exact drawable set for the plain game.
        assertFalse(TestApp.runUntil(() -> row.getDrawable() != shownForPlain, 3000));
    }

    // With tagging (Power), the filter bar's stats button opens the statistics of the listed games
    @Test
    public void opensTheStatisticsOfTheListedGames() throws Exception {
        MainActivity main = TestApp.launch().get();
        // Turns on the powerActive preference; the test's comment ties the stats button to tagging
        // (Power).
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Game alpha = newGame(main, "Alpha", 2001);
        newGame(main, "Beta", 2019);
        // Only Alpha gets a play, so the statistics of the listed games count exactly one play.
        seedPlay(main, alpha, new Date());
        RecyclerView list = openGames(main).getView().findViewById(R.id.item_list);
        waitFor(() -> row(list, "Beta") != null);
        // Picking Custom Filter makes the filter bar, with its stats and save buttons, appear
        // above the list.
        pickGroup(main, "Custom Filter");
        View stats = main.findViewById(R.id.filterBar).findViewById(R.id.filterStatsButton);
        assertTrue(stats.isShown());
        stats.performClick();
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        com.google.android.material.appbar.CollapsingToolbarLayout bar = overview.findViewById(R.id.toolbar_layout);
        // The overview's toolbar title must become the picked group's name, "Custom Filter".
        waitFor(() -> "Custom Filter".equals(String.valueOf(bar.getTitle())));
        // The bubble must read "1", which matches the single play seeded for Alpha.
        waitFor(() -> overview.findViewById(R.id.bubble) != null && "1".equals(((android.widget.TextView) overview.findViewById(R.id.bubble)).getText().toString()));
    }

    // A play of another's copy picks its BGG version from the version list
    @Test
    @Config(qualifiers = "w480dp-h4000dp") // the play editor's helpers need all its rows laid out
    public void picksTheVersionOfThePlayedCopy() throws Exception {
        new PlayJobsTest().deliverTheServiceBinder();
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor", 1101);
        EditActivity edit = PlayJobsTest.newPlayOfAliceAndBob(main);
        shown(edit).getView().findViewById(R.id.playDetailRow).performClick();
        TestApp.idle();
        // without the Power expansion the details show no tags row
        assertFalse(shown(edit).getView().findViewById(R.id.noTagsText).isShown());
        // the copy radios are one choice: my copy, then another's, leaves another's
        shown(edit).getView().findViewById(R.id.radio_my_copy).performClick();
        TestApp.idle();
        shown(edit).getView().findViewById(R.id.radio_other_copy).performClick();
        TestApp.idle();
        // The first copy detail row, reached once another's copy is chosen, opens the version
        // list.
        shown(edit).getView().findViewById(R.id.copyDetailRow1).performClick();
        TestApp.idle();
        tap(shown(edit).getView(), "German edition");
        waitFor(shown(edit).getView(), "Hafenlichter"); // the picked version, by its own title
    }

    // A game type rule added in the advanced filter leaves only the games it matches in the list
    @Test
    public void filtersTheGamesByAnAddedRule() throws Exception {
        MainActivity main = TestApp.launch().get();
        RecyclerView list = filterToBaseGames(main);
        // Beta was made an expansion, so after the base game rule only Alpha is left in the list.
        waitFor(() -> GamesJobsTest.names(list).equals(java.util.Collections.singletonList("Alpha")));
    }

    // A BGG rule set in its popup updates the advanced filter's count of the games it leaves
    @Test
    @Config(qualifiers = "w480dp-h4000dp") // the add-rule list shows all its rules
    public void aBggRuleSetInItsPopupUpdatesTheCount() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Game alpha = newGame(main, "Alpha", 2001);
        // Alpha gets a minimum age of 8 and Beta one of 14, so an "at least 12" rule leaves just
        // Beta, which gives the one result checked at the end.
        alpha.setMinAge(8);
        alpha.saveToDatabase(main);
        Game beta = newGame(main, "Beta", 2019);
        beta.setMinAge(14);
        beta.saveToDatabase(main);
        PopupActivity popup = addRule(main, openGames(main).getView().findViewById(R.id.item_list));
        // The add-rule list lives in the fragment tagged "dialog"; tapping the BGG minimum age
        // entry adds that rule.
        tap(popup.getSupportFragmentManager().findFragmentByTag("dialog").getView(), popup.getString(R.string.title_menu_minimum_age_bgg));
        // The found view holds the rule's text but may not handle clicks itself, so the loop
        // climbs its parents up to the one that does.
        View rule = waitFor(shown(popup).getView(), new FilterRuleBggMinAge().getFullActiveFilterText(popup).toString());
        while (!rule.hasOnClickListeners()) {
            rule = (View) rule.getParent();
        }
        rule.performClick();
        // Clicking the rule starts a second PopupActivity, the age popup, on top of the filter
        // popup.
        PopupActivity agePopup = start(popup, PopupActivity.class);
        agePopup.findViewById(R.id.radioAtLeast12).performClick();
        // The filter action sets the age popup's result.
        shadowOf(agePopup).clickMenuItem(R.id.action_filter);
        // Robolectric does not pass results between activities by itself, so receiveResult hands
        // the age popup's result to the filter popup.
        shadowOf(popup).receiveResult(agePopup.getIntent(), shadowOf(agePopup).getResultCode(), shadowOf(agePopup).getResultIntent());
        waitFor(shown(popup).getView(), popup.getString(R.string.one_result));
    }

    // Rule: a vote count picked for the community age stays behind on switching to the official age, and hides no game
    @Test
    @Config(qualifiers = "w480dp-h4000dp") // the add-rule list shows all its rules
    public void theOfficialAgeRuleIgnoresAVoteCountLeftBehind() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        // Alpha keeps the minimum age newGame gives it and Beta gets 14; with the 50-vote count
        // ignored, "at least 12" must leave one game.
        newGame(main, "Alpha", 2001);
        Game beta = newGame(main, "Beta", 2019);
        beta.setMinAge(14);
        beta.saveToDatabase(main);
        PopupActivity popup = addRule(main, openGames(main).getView().findViewById(R.id.item_list));
        tap(popup.getSupportFragmentManager().findFragmentByTag("dialog").getView(), popup.getString(R.string.title_menu_minimum_age_bgg));
        tap(shown(popup).getView(), new FilterRuleBggMinAge().getFullActiveFilterText(popup).toString());
        PopupActivity agePopup = start(popup, PopupActivity.class);
        // The order matters: the vote count is picked while the community age is active, then left
        // set when the official age is chosen.
        agePopup.findViewById(R.id.radioTypeCommunity).performClick();
        agePopup.findViewById(R.id.radioVotes50).performClick();
        agePopup.findViewById(R.id.radioTypeOfficial).performClick();
        agePopup.findViewById(R.id.radioAtLeast12).performClick();
        shadowOf(agePopup).clickMenuItem(R.id.action_filter);
        shadowOf(popup).receiveResult(agePopup.getIntent(), shadowOf(agePopup).getResultCode(), shadowOf(agePopup).getResultIntent());
        waitFor(shown(popup).getView(), popup.getString(R.string.one_result));
    }

    // Beside a publisher rule, the own-rating rule still takes the rated game out of the list
    @Test
    public void aRatingRuleNarrowsTheListBesideAPublisherRule() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        AppUtils.setSharedPreferenceBool(main, "EnableRatings", true);
        // The copy gets its own random UUID and is linked to Alpha before it is saved.
        GameCopy copy = new GameCopy();
        copy.setUuid(java.util.UUID.randomUUID().toString());
        copy.setGame(newGame(main, "Alpha", 2001));
        // A rating of 8 is written into the copy's metadata under the key "Rating", so Alpha
        // counts as a rated game.
        copy.setMetaData(AppUtils.setValueForKeyInMetaData("Rating", "8", copy.getMetaData()));
        copy.saveToDatabase(main);
        newGame(main, "Beta", 2019);
        RecyclerView list = openGames(main).getView().findViewById(R.id.item_list);
        waitFor(() -> row(list, "Beta") != null);
        pickGroup(main, "Custom Filter");
        FilterRuleBggList publisher = new FilterRuleBggList(); // no version publisher named 9 exists
        publisher.setFilterType(FilterRuleBggList.BggFilterListType.publisher);
        publisher.setUseVersionPublisher(true);
        // Naming publisher 9 as a negative id excludes games of that publisher; since none exists,
        // this rule alone hides nothing.
        publisher.setNegativeIds(java.util.Collections.singletonList(9));
        FilterRuleBggRating unrated = new FilterRuleBggRating();
        unrated.setMyRatingType(FilterRuleBggRating.MY_RATING_TYPE_RATED_UNRATED);
        FilterDefinition filter = new FilterDefinition().ratingRule(unrated);
        filter.getPublisherRulesAnd().add(publisher);
        // The filter is handed straight to MainActivity instead of going through the advanced
        // filter popup; only Beta, the unrated game, must remain.
        main.onUpdateFilter(filter);
        waitFor(() -> GamesJobsTest.names(list).equals(java.util.Collections.singletonList("Beta")));
    }

    // The filter menu editor keeps where saved filters stand, one choice of three
    @Test
    public void placesSavedFiltersInTheFilterMenu() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The popup is started with FRAGMENT_TO_VIEW set to EDIT_FILTER_MENU, so it opens the
        // filter menu editor.
        PopupActivity popup = start(PopupActivity.class, new Intent(main, PopupActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_FILTER_MENU));
        popup.findViewById(R.id.radioSavedFiltersInSubmenu).performClick();
        // clickMenuItem returns true only if the save item was handled.
        assertTrue(shadowOf(popup).clickMenuItem(R.id.action_save));
        // Choosing the submenu radio stores position 2; the default of 0 is what the lookup would
        // return if nothing had been saved.
        assertEquals(2, AppUtils.getSharedPreferenceInt(main, "GameFiltersSavedFiltersPosition", 0));
    }

    // The filter bar's save button keeps the filter as a group, which the dropdown offers again
    @Test
    public void savesTheFilterAsAGroup() throws Exception {
        MainActivity main = TestApp.launch().get();
        RecyclerView list = filterToBaseGames(main);
        // The group is saved with the type "SavedFilter", which the lookup below uses to find it.
        saveAs(main, "Base games");
        Group saved = AppUtils.getDataLoader(main).getGroup("Base games", "SavedFilter");
        // The saved filter must keep game type 1, the base game rule that filterToBaseGames added.
        assertEquals(1, saved.getFilterDefinition(main).getGameType());
        pickGroup(main, "All Games");
        // All Games brings both games back, so the next pick of the saved group must narrow the
        // list again.
        waitFor(() -> GamesJobsTest.names(list).size() == 2);
        pickGroup(main, "Base games");
        waitFor(() -> GamesJobsTest.names(list).equals(java.util.Collections.singletonList("Alpha")));
    }

    // Branch: deleting the selected saved filter in the saved filters' submenu selects All Games
    @Test
    public void deletingTheSelectedSavedFilterInItsSubmenuSelectsAllGames() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        // Position 2 puts saved filters in a submenu, the same value the filter menu editor stores
        // for that choice.
        AppUtils.setSharedPreferenceInt(main, "GameFiltersSavedFiltersPosition", 2);
        // The saved filter is created with game type 1, so its dropdown row has a real group
        // behind it.
        Group.createGroup(main, "Base games", "SavedFilter", false, false, null, new FilterDefinition().gameType(1), true);
        openGames(main);
        pickGroup(main, main.getString(R.string.saved_filters));
        // Tapping the row selects the saved filter, so the delete below removes the group that is
        // selected.
        tapRow(savedFiltersList(main), "Base games");
        // The submenu is opened again, so its list is bound afresh before the swipe.
        pickGroup(main, main.getString(R.string.saved_filters));
        RecyclerView list = savedFiltersList(main);
        waitFor(() -> row(list, "Base games") != null);
        // ItemTouchHelper attaches itself as the list's first item decoration; its private
        // mCallback field holds the swipe callback.
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) TestApp.field(list.getItemDecorationAt(0), "mCallback");
        // Calling onSwiped directly acts like a left swipe on the Base games row.
        swipe.onSwiped(list.getChildViewHolder(row(list, "Base games")), ItemTouchHelper.LEFT);
        TestApp.idle();
        // The positive button confirms the delete.
        press(DialogInterface.BUTTON_POSITIVE);

        assertNull(AppUtils.getDataLoader(main).getGroup("Base games", "SavedFilter"));
        // Once the selected group is gone, the stored selection must fall back to All Games.
        assertEquals("All Games", AppUtils.getSharedPreferenceString(main, "SelectedGameGroupName", null));
    }

    /**
     * Idles first so the dialog fragment tagged "dialog" is attached before its group list is
     * looked up.
     */
    private static RecyclerView savedFiltersList(MainActivity main) {
        TestApp.idle();
        return main.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.collectionGroupList);
    }

    // A filter saved under a saved filter's name replaces it once confirmed; a built-in group's name is refused
    @Test
    public void savingAFilterUnderATakenName() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        // The existing saved filter has game type 2, so a replacement can be told apart by its
        // type.
        Group.createGroup(main, "Base games", "SavedFilter", false, false, null, new FilterDefinition().gameType(2), true);
        openGames(main);
        pickGroup(main, "Custom Filter");
        View save = main.findViewById(R.id.filterBar).findViewById(R.id.filterSaveButton);
        save.performClick();
        TestApp.idle();
        assertFalse(save.isEnabled()); // nothing to save yet
        // A filter with game type 1 gives the save button something to save.
        main.onUpdateFilter(new FilterDefinition().gameType(1));
        TestApp.idle();
        // The name differs only in case from the existing "Base games", so it counts as taken.
        saveAs(main, "base GAMES");
        // The negative button confirms the replacement, just as it confirms the save in saveAs.
        press(DialogInterface.BUTTON_NEGATIVE);
        List<Group> named = AppUtils.getDataLoader(main).getGroupsWithNameLike("Base games");
        assertEquals(1, named.size());
        // Only one group keeps the name, and it holds the new game type 1, so the old one was
        // replaced.
        assertEquals(1, named.get(0).getFilterDefinition(main).getGameType());
        pickGroup(main, "Custom Filter");
        main.onUpdateFilter(new FilterDefinition().gameType(2));
        TestApp.idle();
        saveAs(main, "All Games");
        // Saving under the built-in name All Games brings up the invalid filter name alert.
        dialogShowing(main.getString(R.string.alert_invalid_filter_name_text));
        // The refused save leaves exactly one group named All Games.
        assertEquals(1, AppUtils.getDataLoader(main).getGroupsWithNameLike("All Games").size());
    }

    /** Presses the filter bar's save button and saves under the name. */
    private static void saveAs(MainActivity main, String name) throws Exception {
        // Idling after the click lets the name dialog show before its text field is filled.
        main.findViewById(R.id.filterBar).findViewById(R.id.filterSaveButton).performClick();
        TestApp.idle();
        find(dialogView(), android.widget.EditText.class).setText(name);
        // In the name dialog the negative button is the one that saves.
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Once the list shows Beta, picks the custom filter, opens the advanced filter and taps "Add rule"; the filter's popup. */
    private static PopupActivity addRule(MainActivity main, RecyclerView list) throws Exception {
        // Waiting for Beta makes sure the list is filled before the group is switched.
        waitFor(() -> row(list, "Beta") != null);
        pickGroup(main, "Custom Filter");
        main.findViewById(R.id.filterBar).findViewById(R.id.filterAdvancedButton).performClick();
        // The advanced filter button starts a PopupActivity, which start returns so its add-rule
        // list can be tapped.
        PopupActivity popup = start(main, PopupActivity.class);
        tap(shown(popup).getView(), "Add rule");
        return popup;
    }

    /** Adds the rule "game type: base game" in the advanced filter, as a user does, to a list of a base game and an expansion. */
    private static RecyclerView filterToBaseGames(MainActivity main) throws Exception {
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        newGame(main, "Alpha", 2001);
        Game beta = newGame(main, "Beta", 2019);
        beta.setBaseGame(false);
        beta.setExpansion(true);
        beta.saveToDatabase(main);
        RecyclerView list = openGames(main).getView().findViewById(R.id.item_list);
        PopupActivity popup = addRule(main, list);
        tap(popup.getSupportFragmentManager().findFragmentByTag("dialog").getView(), "Game type");
        // The game type editor is ready once its "Expansion only" option is shown.
        waitFor(shown(popup).getView(), "Expansion only");
        shown(popup).getView().findViewById(R.id.gameTypeBase).performClick();
        // The popup's count must read "One result" before the filter is applied.
        waitFor(shown(popup).getView(), "One result");
        shadowOf(popup).clickMenuItem(R.id.action_filter);
        // The filter action must close the popup.
        assertTrue(popup.isFinishing());
        // The popup's result is handed to MainActivity by hand, as Robolectric passes on no
        // results between activities.
        shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        return list;
    }
}
