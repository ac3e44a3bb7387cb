/*
 * Robolectric tests of the plays list: what the full, unposted and imported lists show,
 * DataLoader's narrowing queries, row swipes, the filter bar and filter screen, bulk actions on
 * selected rows, sharing and sending plays, and removing duplicate plays and games from the help
 * screen. Each test launches MainActivity into the shared activity field, seeds data, opens the
 * list through the drawer and then taps through dialogs, popups and started activities. The
 * private helpers all read that field, so it must be set before any of them runs. Rows are laid
 * out by hand with a fixed size before they are tapped or read.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.button;
import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.dialogMessage;
import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.openSettings;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.started;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.statistics.GameGroupRef;
import standin.BggStandIn;

/** The plays list, its filters, bulk edits, sharing and sending. */
@RunWith(RobolectricTestRunner.class)
public class PlaysListJobsTest {

    /**
     * Set at the start of every test from TestApp.launch; play, openPlays, selectFirstRows,
     * withPlayers, postedPlay and the other helpers all work on it.
     */
    private MainActivity activity;

    @Test
    public void thePlaysListShowsEveryPlayAndTheUnpostedListOnlyUnpostedOnes() throws Exception {
        activity = TestApp.launch().get();
        Game game = seedGame(activity, "Lantern Harbor");
        // The plays are 3, 2 and 5 days old; only the first gets a BGG id, so two of the three
        // count as unposted.
        Play posted = play(game, 3);
        posted.setBggId(991);
        posted.saveToDatabase(activity);
        play(game, 2);
        play(null, 5);

        PlaysFragment plays = openPlays();
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        // The full list counts all three plays, the one without a game included.
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows exist as child views only after the list is measured and laid out.
        layOut(list);
        TextView name = list.getChildAt(0).findViewById(R.id.gameName);
        assertEquals("Lantern Harbor", name.getText().toString());

        // the backup check opens the list of plays not posted to BGG as the app does
        Bundle extras = new Bundle();
        // These extras make MainActivity open on the plays fragment limited to unposted plays.
        extras.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
        extras.putBoolean("onlyUnposted", true);
        MainActivity unposted = start(MainActivity.class, new Intent(activity, MainActivity.class).putExtras(extras));
        PlaysFragment narrowed = (PlaysFragment) shown(unposted);
        // Only the two plays without a BGG id are left: the 2-day and 5-day plays.
        assertEquals(2, ((RecyclerView) narrowed.getView().findViewById(R.id.plays_list)).getAdapter().getItemCount());
    }

    // What each narrowed list keeps, as PlayHelper narrows it
    @Test
    public void eachNarrowedListKeepsOnlyItsPlays() throws Exception {
        activity = TestApp.launch().get();
        Game game = seedGame(activity, "Lantern Harbor");
        Play imported = play(game, 1);
        imported.setImportDateTime(new Date());
        imported.saveToDatabase(activity);
        Play withoutGame = play(null, 2);
        Play localImage = play(game, 3);
        localImage.setPlayImages(new ArrayList<>(Collections.singletonList("file://" + new File(activity.getFilesDir(), "PlayImages/p.jpg"))));
        localImage.saveToDatabase(activity);
        Play linkedImage = play(game, 4);
        linkedImage.setPlayImages(new ArrayList<>(Collections.singletonList("content://media/external/images/7")));
        linkedImage.saveToDatabase(activity);

        DataLoader loader = AppUtils.getDataLoader(activity);
        // Each call switches on one narrowing argument: the first boolean keeps imported plays,
        // the second keeps plays without a game, and the int keeps plays with any image (1), with
        // a local file image (2) or with a content image (3).
        assertEquals(ids(imported), ids(loader.getAllPlays(0, 0, null, true, false, 0, false, null)));
        assertEquals(ids(withoutGame), ids(loader.getAllPlays(0, 0, null, false, true, 0, false, null)));
        // Both image plays match 1, so the list holds two ids in the order the loader returns
        // them.
        assertEquals(ids(localImage, linkedImage), ids(loader.getAllPlays(0, 0, null, false, false, 1, false, null)));
        assertEquals(ids(localImage), ids(loader.getAllPlays(0, 0, null, false, false, 2, false, null)));
        assertEquals(ids(linkedImage), ids(loader.getAllPlays(0, 0, null, false, false, 3, false, null)));
        // The count call, with its own arguments, covers all four seeded plays.
        assertEquals(4, loader.getAllPlaysCount(null, false, false, 0, true, null));
        // The long[] of play ids restricts the game's plays to the linked-image play alone.
        assertEquals(ids(linkedImage), ids(loader.getPlaysForGameId(game.getId(), 0, 0, null, -1, null, null, null, null, null, null, new long[]{linkedImage.getId()})));

        // a player's list reloads with its selected tag
        Player ann = seedPlayer(activity, "Ann", false);
        withPlayers(linkedImage, ann);
        withPlayers(localImage, ann);
        Tag tag = Tag.createTag(activity, "Holiday", "Play", null, false, false, false);
        localImage.addTag(tag);
        // Both plays include the player, but only the local-image play carries the tag, so the
        // player's list narrowed by that tag keeps just that one.
        assertEquals(ids(localImage), ids(loader.getPlaysForPlayerId(ann.getId(), null, tag.getId())));
    }

    /**
     * Builds the id list in argument order, so comparing it with a loaded list also checks the
     * order of the loaded plays.
     */
    private static List<Long> ids(Play... plays) {
        List<Long> ids = new ArrayList<>();
        for (Play play : plays) ids.add(play.getId());
        return ids;
    }

    /**
     * Turns the list into an array so it goes through the varargs overload and yields ids in the
     * same form.
     */
    private static List<Long> ids(List<Play> plays) {
        return ids(plays.toArray(new Play[0]));
    }

    // The filter bar's settings button switches what the rows show
    @Test
    public void theListSettingsSwitchTheExpansionsLine() throws Exception {
        activity = TestApp.launch().get();
        // With Power active the filter toggle shows the filter bar instead of opening the purchase
        // screen, as the Power gate test below shows.
        AppUtils.setSharedPreferenceBool(activity, "powerActive", true); // Power bought, set by the test only
        Game game = seedGame(activity, "Lantern Harbor");
        Play play = play(game, 1);
        // The play gets an expansion, so its row has an expansions line that the setting can hide.
        play.addExpansionPlayInstance().setExpansionGame(seedGame(activity, "Lantern Harbor: Tides"));
        play.saveToDatabase(activity);
        PlaysFragment plays = openPlays();
        // The filter bar, and its settings button with it, becomes visible only after the filter
        // is toggled on.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_toggle_filter));
        TestApp.idle();

        activity.findViewById(R.id.filterBar).findViewById(R.id.settingsButton).performClick();
        // The settings button opens a popup window whose item the test clicks once the window
        // exists.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        clickPopupItem(R.id.menu_toggle_expansions);
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        layOut(list);
        // After the toggle, the expansions label of the first row is hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expansionsLabel).getVisibility());
        // The read default is true, so false can only come from the toggle having stored the
        // setting.
        assertEquals(false, AppUtils.getSharedPreferenceBool(activity, "PlaysListDisplayExpansions", true));
    }

    // A row swiped left shows the delete colour and icon and asks to delete, swiped right the edit ones and opens the editor
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSwipedRowShowsItsSideColourAndIconAndDeletesOrEdits() throws Exception {
        // Native graphics mode makes the canvas draw real pixels, which swipeShows reads back.
        activity = TestApp.launch().get();
        Game game = seedGame(activity, "Lantern Harbor");
        play(game, 1);
        play(game, 2);
        PlaysFragment plays = openPlays();
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        layOut(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // The swipe callback sits in private fields of the fragment and its ItemTouchHelper; it is
        // taken by reflection so swipes can be fed to it directly, without touch events.
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) TestApp.field(TestApp.field(plays, "mItemTouchHelper"), "mCallback");

        // A negative dX is a swipe to the left, the delete side; 500 is half of the 1000 px width
        // set by layOut.
        swipeShows(swipe, list, row, -500, R.color.swipe_delete_background);
        swipe.onSwiped(row, ItemTouchHelper.LEFT);
        TestApp.idle();
        // A left swipe ends in the delete confirmation rather than deleting at once.
        assertTrue(dialogMessage().startsWith(activity.getString(R.string.are_you_sure_you_want_to_permanently_delete_this_play)));

        // The same row is used again, this time swiped right to the edit side, which must start
        // EditActivity.
        swipeShows(swipe, list, row, 500, R.color.swipe_edit_background);
        swipe.onSwiped(row, ItemTouchHelper.RIGHT);
        started(activity, EditActivity.class);
    }

    // Cancel in the progress of deleting selected posted plays (from BGG too) keeps the plays not yet deleted
    @Test
    public void cancellingTheDeletionOfSelectedPostedPlaysKeepsTheRest() throws Exception {
        TestApp.startServers();
        activity = TestApp.launch().get();
        AppUtils.setSharedPreferenceStringSecure(activity, "BGGUserName", "alice");
        AppUtils.setSharedPreferenceStringSecure(activity, "BGGPassword", "lantern-42");
        AppUtils.setSharedPreferenceBool(activity, "BggDeletePlaysInSync", true);
        Game game = seedGame(activity, "Lantern Harbor", 1101);
        List<Long> ids = new ArrayList<>();
        // Two plays, one and two days old, are posted one at a time, each waited for until it has
        // a BGG id.
        for (int daysAgo = 1; daysAgo <= 2; daysAgo++) {
            Play play = play(game, daysAgo);
            new BGGPlaySyncActor().doSyncToBgg(activity, play, false, false, (posted, done, updated) -> { });
            waitFor(() -> PlayMoreJobsTest.bggId(activity, play) != 0);
            ids.add(play.getId());
        }
        PlaysFragment plays = selectFirstRows(2);
        // The delete button on the selection toolbar opens the confirmation first.
        plays.getView().findViewById(R.id.deleteToolbarImageButton).performClick();
        TestApp.idle();
        // Cancel is pressed as soon as the progress shows, before BGG answers for the first play:
        // the BGG stand-in answers nothing while its lock is held here.
        synchronized (BggStandIn.class) {
            button(DialogInterface.BUTTON_POSITIVE).performClick();
            // The progress text as it reads with 2 plays to delete and 0 done.
            String progress = activity.getString(R.string.alert_deleting_plays_progress_text, 2, 0);
            // Main looper tasks run one at a time until that progress text is showing, at most
            // 100, so a message that never appears cannot hang the test.
            for (int i = 0; i < 100 && !dialogMessage().equals(progress); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Cancel is pressed while the BGG requests are still held up by the lock.
            press(DialogInterface.BUTTON_NEGATIVE);
        }

        // At least one of the two plays has to be deleted locally once the lock is released.
        waitFor(() -> Play.getInstance(activity, ids.get(0)) == null || Play.getInstance(activity, ids.get(1)) == null);
        // runUntil returns false when both plays are not gone within 3000 ms, so this passes only
        // if at least one of them is kept.
        assertFalse(TestApp.runUntil(() -> Play.getInstance(activity, ids.get(0)) == null && Play.getInstance(activity, ids.get(1)) == null, 3000));
    }

    /** Draws the row swiped by dX: the row shows the side's colour, and its icon, a tenth in, centred on the row. */
    private void swipeShows(ItemTouchHelper.Callback swipe, RecyclerView list, RecyclerView.ViewHolder row, float dX, int colour) {
        // The bitmap has the list's size, so row coordinates map straight onto its pixels.
        Bitmap drawn = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // The callback draws onto a canvas backed by that bitmap, as an active swipe of dX in the
        // swipe state.
        swipe.onChildDraw(new Canvas(drawn), list, row, dX, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        int middle = row.itemView.getTop() + row.itemView.getHeight() / 2;
        // With the 1000 px width from layOut, the point 750 px in must have the side's colour;
        // colours are compared as hex strings so a failure prints them readably.
        assertEquals(Integer.toHexString(activity.getColor(colour)), Integer.toHexString(drawn.getPixel(list.getWidth() * 3 / 4, middle)));
        // The point at 1000 / 10 + 12 = 112 px must differ from that colour, which shows the icon
        // is drawn there.
        assertNotEquals(drawn.getPixel(list.getWidth() * 3 / 4, middle), drawn.getPixel(list.getWidth() / 10 + 12, middle));
    }

    @Test
    public void thePeriodFilterNarrowsThePlaysListAndIsKeptForIt() throws Exception {
        // The controller is needed because filterLastSevenDays pauses, stops and restarts the
        // activity.
        ActivityController<MainActivity> controller = TestApp.launch();
        activity = controller.get();
        AppUtils.setSharedPreferenceBool(activity, "powerActive", true); // Power bought, set by the test only
        Game game = seedGame(activity, "Lantern Harbor");
        // Plays 2, 3 and 40 days old: the seven-day filter should keep the first two.
        play(game, 2);
        play(game, 3);
        play(game, 40);
        PlaysFragment plays = openPlays();
        filterLastSevenDays(controller);

        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        // The list reloads after the filter result, so the count is polled before it is asserted.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // The period is stored under the context name "Plays" as the ordinal of the last-7-days
        // choice.
        assertEquals(Integer.valueOf(FilterDateFragment.TimePeriodSelection.kLast7days.ordinal()),
                FilterSettings.loadForContextName(activity, "Plays").getPeriodSelectionFilter());
    }

    /** Turns the filter on and picks "last 7 days" with the period chip, as the user does. */
    private void filterLastSevenDays(ActivityController<MainActivity> controller) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_toggle_filter));
        TestApp.idle();
        LinearLayout bar = activity.findViewById(R.id.filterBarContainer);
        // The period popup comes back as an intent started for a result, which the test launches
        // itself.
        bar.getChildAt(1).performClick(); // the period chip
        Intent popup = shadowOf(activity).getNextStartedActivityForResult().intent;
        // MainActivity is paused and stopped as it would be once the popup covers it.
        controller.pause().stop();
        PopupActivity periods = start(PopupActivity.class, popup);
        // Row 3 of the period list is the last-7-days choice.
        tapRow(periods.findViewById(R.id.item_list), 3); // last 7 days
        // The filter menu item closes the popup with its result.
        assertTrue(shadowOf(periods).clickMenuItem(R.id.action_filter));
        // The popup's result goes to MainActivity before it restarts and resumes, the order
        // Android uses on return.
        shadowOf(activity).receiveResult(popup, shadowOf(periods).getResultCode(), shadowOf(periods).getResultIntent());
        controller.restart().resume();
    }

    // The filter bar's stats button opens the statistics of the listed plays
    @Test
    public void theStatsButtonShowsTheStatisticsOfTheListedPlays() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        activity = controller.get();
        AppUtils.setSharedPreferenceBool(activity, "powerActive", true); // Power bought, set by the test only
        Game harbor = seedGame(activity, "Lantern Harbor");
        Game road = seedGame(activity, "Dice Road");
        // Four plays: the harbor game at 2 and 40 days, the road game at 3 days and a third game
        // at 50 days; the seven-day filter keeps only the 2-day and 3-day plays.
        play(harbor, 2);
        play(harbor, 40);
        play(road, 3);
        play(seedGame(activity, "Tile Tower"), 50);
        openPlays();
        filterLastSevenDays(controller);

        View stats = activity.findViewById(R.id.filterStats2Button);
        // The stats button is polled until enabled, since it becomes usable only after the
        // filtered list has loaded.
        waitFor(stats::isEnabled);
        stats.performClick();
        Intent intent = started(activity, GameOverviewActivity.class);
        assertTrue(intent.getBooleanExtra("isPlayStatsOverview", false));
        GameGroupRef group = (GameGroupRef) intent.getSerializableExtra("gameGroup");
        // Sets are compared so that neither order nor repeats matter: just the two games of the
        // listed plays.
        assertEquals(new HashSet<>(Arrays.asList(harbor.getId(), road.getId())), new HashSet<>(group.getGameIds()));
        GameOverviewActivity overview = start(GameOverviewActivity.class, intent);
        // The overview loads its numbers asynchronously; it must show 2 plays, the two listed
        // ones.
        waitFor(() -> overview.findViewById(R.id.valuePlays) != null && "2".equals(((TextView) overview.findViewById(R.id.valuePlays)).getText().toString()));
        assertEquals("2", ((TextView) overview.findViewById(R.id.valuePlays)).getText().toString());
        assertFalse(overview.findViewById(R.id.showOnBGG).isShown()); // one game's buttons stay hidden for the listed plays
    }

    // The title opens the play-tag dropdown, and a tag chosen there narrows the list
    @Test
    public void aTagChosenFromTheTitleNarrowsTheList() throws Exception {
        activity = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(activity, "powerActive", true); // Power bought, set by the test only
        Game game = seedGame(activity, "Lantern Harbor");
        // Only the 1-day play carries the new tag.
        play(game, 1).addTag(Tag.createTag(activity, "Holiday", "Play", null, false, false, false));
        play(game, 2);
        PlaysFragment plays = openPlays();

        activity.findViewById(R.id.statusbar_dropdown_text).performClick();
        TestApp.idle();
        // The title opens a dialog fragment tagged "dialog" that lists the play tags.
        RecyclerView tags = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.collectionGroupList);
        // The default digital tag's row showing up marks the tag list as loaded before a row is
        // tapped.
        waitFor(() -> TestApp.row(tags, "\uD83C\uDFF7 " + activity.getString(R.string.default_play_tag_digital)) != null);
        TestApp.tapRow(tags, "\uD83C\uDFF7 Holiday");
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        // After the tag is chosen the list keeps just the tagged play, and the title shows that
        // tag.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("\uD83C\uDFF7 Holiday", ((TextView) activity.findViewById(R.id.statusbar_dropdown_text)).getText().toString());
    }

    @Test
    public void aCommentIsAddedToEverySelectedPlay() throws Exception {
        activity = TestApp.launch().get();
        Game game = seedGame(activity, "Lantern Harbor");
        // The first play already has a comment, so the added text must be appended after it.
        Play first = play(game, 1);
        first.setComments("close game");
        first.saveToDatabase(activity);
        Play second = play(game, 2);
        Play other = play(game, 3);
        // The asserts rely on the 1-day and 2-day plays being the first two rows, leaving the
        // 3-day play unselected.
        PlaysFragment plays = selectFirstRows(2);
        plays.getView().findViewById(R.id.action1ToolbarButton).performClick();
        clickPopupItem(R.id.menu_add_comment);
        find(dialogView(), EditText.class).setText("rematch soon");
        press(DialogInterface.BUTTON_POSITIVE);

        // An existing comment gets the new text after a newline; an empty one gets just the new
        // text.
        assertEquals("close game\nrematch soon", Play.getInstance(activity, first.getId()).getComments());
        assertEquals("rematch soon", Play.getInstance(activity, second.getId()).getComments());
        // The unselected play is left without comments.
        assertTrue(AppUtils.isEmpty(Play.getInstance(activity, other.getId()).getComments()));
    }

    // The game selector either makes the chosen game the base game, keeping the old one as expansion, or replaces it
    @Test
    public void theChosenGameBecomesTheBaseGameOrReplacesThePlayedGame() throws Exception {
        activity = TestApp.launch().get();
        Game expansion = seedGame(activity, "Lantern Harbor: Tides");
        Game base = seedGame(activity, "Lantern Harbor");
        // The play starts out as a play of the expansion game.
        Play play = play(expansion, 1);
        PlaysFragment plays = selectFirstRows(1);

        plays.getView().findViewById(R.id.action1ToolbarButton).performClick();
        clickPopupItem(R.id.menu_change_to_expansion_plays);
        chooseInSelector(base);
        // The confirmation states how many plays are changed and that each old game is kept as an
        // expansion.
        assertEquals("Make Lantern Harbor the base game of 1 plays? Each play's current game, where it differs, is kept as its expansion.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Play changed = Play.getInstance(activity, play.getId());
        assertEquals(base.getId(), changed.getPlayedGameId());
        // The former played game now sits as the play's one expansion.
        assertEquals(1, changed.getExpansionPlays().size());
        assertEquals(expansion.getId(), changed.getExpansionPlays().get(0).getExpansionGameId());

        // selectFirstRows opens the list again and reselects the same single row for the second
        // action.
        selectFirstRows(1);
        plays.getView().findViewById(R.id.action1ToolbarButton).performClick();
        // Setting the game replaces the played game; the expansion from the first step stays, so
        // one expansion remains.
        clickPopupItem(R.id.menu_set_game);
        chooseInSelector(expansion);
        press(DialogInterface.BUTTON_POSITIVE);
        changed = Play.getInstance(activity, play.getId());
        assertEquals(expansion.getId(), changed.getPlayedGameId());
        assertEquals(1, changed.getExpansionPlays().size());
    }

    // The selected plays are merged into the picked play, the other games becoming its expansions, also with a play without a game
    @Test
    public void selectedPlaysAreMadeOnePlayWithTheOtherGamesAsExpansions() throws Exception {
        activity = TestApp.launch().get();
        Game base = seedGame(activity, "Lantern Harbor");
        Game expansion = seedGame(activity, "Deep Tides");
        Play basePlay = play(base, 1);
        play(expansion, 2);
        // A play without a game is part of the selection and must not add an expansion.
        play(null, 3);
        PlaysFragment plays = selectFirstRows(3);
        plays.getView().findViewById(R.id.action1ToolbarButton).performClick();
        clickPopupItem(R.id.menu_make_one_play_with_expansions);
        // The dialog asks which selected play to keep; the harbor play is picked.
        TestApp.tap(dialogView(), "Lantern Harbor");
        press(DialogInterface.BUTTON_POSITIVE);
        Play merged = Play.getInstance(activity, basePlay.getId());
        // Only the other game's play becomes an expansion, which gives one, not two.
        assertEquals(1, merged.getExpansionPlays().size());
        assertEquals(expansion.getId(), merged.getExpansionPlays().get(0).getExpansionGameId());
    }

    // Rule: setting no winners/losers on a no-scores play keeps it a no-scores play
    @Test
    public void noWinnersLosersKeepsAPlaysNoScores() throws Exception {
        activity = TestApp.launch().get();
        Play play = play(seedGame(activity, "Lantern Harbor"), 1);
        // The play starts as competitive without scores.
        play.setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_NO_SCORES);
        play.saveToDatabase(activity);
        PlaysFragment plays = selectFirstRows(1);
        plays.getView().findViewById(R.id.action1ToolbarButton).performClick();
        clickPopupItem(R.id.menu_change_scoring_settings);
        TestApp.tap(dialogView(), activity.getString(R.string.change_no_winners_slash_losers_menu_item));
        TestApp.tap(dialogView(), activity.getString(R.string.set_all_to_no_winners_slash_losers_button));
        // The result is the no-winners/losers variant that also has no scores, not a plain
        // no-winners setting.
        assertEquals(Integer.valueOf(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES), Play.getInstance(activity, play.getId()).getScoringSetting());
    }

    /** Picks the game in the selector popup that the plays list opened, as a tap in its list does. */
    private void chooseInSelector(Game game) throws Exception {
        Intent selector = started(activity, PopupActivity.class);
        PopupActivity popup = start(PopupActivity.class, selector);
        // The popup's selection handler is called directly with the game and the SELECTED action,
        // as a tap on that row would.
        popup.onSelectableListFragmentInteraction(Game.class, Collections.singletonList(game), null, AppUtils.NavigationAction.SELECTED);
        // The popup's result is handed to MainActivity, then idle lets it act on it.
        shadowOf(activity).receiveResult(selector, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        TestApp.idle();
    }

    @Test
    public void selectedPlaysAreSharedAsText() throws Exception {
        activity = TestApp.launch().get();
        play(seedGame(activity, "Lantern Harbor"), 2);
        play(seedGame(activity, "Dice Road"), 1);
        PlaysFragment plays = selectFirstRows(2);
        // The second toolbar button holds the share and send actions.
        plays.getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_social_share);

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // one sentence from the share pieces: the games in play order, then the two days
        String day = "\\d{4}-\\d\\d-\\d\\d";
        assertTrue(text, text.matches("Played #LanternHarbor and #DiceRoad on " + day + " and " + day + " #bgstats"));
    }

    // One play, shared as a picture from its overview
    @Test
    public void aPlayWithAPhotoIsSharedAsAPicture() throws Exception {
        activity = TestApp.launch().get();
        Play play = play(seedGame(activity, "Lantern Harbor"), 1);
        File photo = new File(activity.getFilesDir(), "PlayImages/table.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 bitmap saved as JPEG gives the play a real image file to share.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        play.setPlayImages(new ArrayList<>(Collections.singletonList(Uri.fromFile(photo).toString())));
        play.saveToDatabase(activity);
        PlaysFragment plays = openPlays();
        // Tapping the row opens that play, whose menu has the share item.
        tapRow(plays.getView().findViewById(R.id.plays_list), 0);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        TestApp.idle();
        Intent send = sharedIntent();
        // The shared intent carries the JPEG type and a stream extra holding the picture.
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    // No player is marked "This is me"
    @Test
    public void selectedPlaysAreSentAsAPlayFile() throws Exception {
        activity = TestApp.launch().get();
        Player ann = seedPlayer(activity, "Ann", false);
        Player ben = seedPlayer(activity, "Ben", false);
        // The first two plays have the same two players; the third play has none and stays
        // unselected.
        withPlayers(play(seedGame(activity, "Lantern Harbor"), 1), ann, ben);
        withPlayers(play(seedGame(activity, "Moss Garden"), 2), ann, ben);
        play(seedGame(activity, "Dice Road"), 3);
        PlaysFragment plays = selectFirstRows(2);
        plays.getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_send_play_file);

        View progress = plays.getView().findViewById(R.id.playsProgressBar);
        // Sending runs in the background, so the test waits for the progress bar to be hidden
        // before reading the shared intent.
        waitFor(() -> progress.getVisibility() == View.GONE); // the export hides it when done
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The sent file is offered through the app's file provider authority.
        assertEquals("nl.pelnotia.boardgamestats.fileprovider", file.getAuthority());
        // Exactly one file is written to the play_files folder in the cache.
        File[] written = new File(activity.getCacheDir(), "play_files").listFiles();
        assertEquals(1, written.length);
        String json = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("Lantern Harbor") && json.contains("Moss Garden") && !json.contains("Dice Road"));
        JSONObject sent = new JSONObject(json);
        // The two players appear once each though they join both plays, and only the two selected
        // plays are sent.
        assertEquals(2, sent.getJSONArray("players").length());
        assertEquals(2, sent.getJSONArray("plays").length());
        assertTrue(sent.getJSONObject("userInfo").isNull("meRefId"));
    }

    @Test
    public void duplicatePlaysAndGamesAreRemovedFromTheHelpScreen() throws Exception {
        activity = TestApp.launch().get();
        // Two games share the name and BGG id 1001, so the duplicate games tool has a pair to
        // merge.
        Game game = seedGame(activity, "Lantern Harbor", 1001);
        Game copy = seedGame(activity, "Lantern Harbor", 1001);
        // two downloads of BGG play 500 with another posted play between them on the same day
        postedPlay(game, 500, 10);
        postedPlay(game, 600, 11);
        postedPlay(game, 500, 12);

        SettingsActivity settings = openSettings(activity);
        // The maintenance buttons are reached through the help/about section of settings.
        settings.findViewById(R.id.settingsHelpAbout).performClick();
        TestApp.idle();

        settings.findViewById(R.id.maintenanceRemoveDuplicatePlays).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The neutral button is the choice that keeps the latest changed play of the duplicate
        // pair.
        press(DialogInterface.BUTTON_NEUTRAL); // keep the latest changed play
        waitFor(() -> AppUtils.getDataLoader(activity).getPlaysWithABggId().size() == 2);
        List<Play> left = AppUtils.getDataLoader(activity).getPlaysWithABggId();
        assertEquals(2, left.size());
        // Of the three plays, one with BGG id 500 and the one with 600 remain, in that order.
        assertTrue(left.get(0).getBggId() == 500 && left.get(1).getBggId() == 600);

        settings.findViewById(R.id.maintenanceRemoveDuplicateGames).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing duplicate games asks twice; both are confirmed.
        press(DialogInterface.BUTTON_POSITIVE);
        // The copy is deleted and the first game kept under its name.
        assertEquals(null, Game.getInstance(activity, copy.getId()));
        assertEquals("Lantern Harbor", Game.getInstance(activity, game.getId()).getName());
        // The play list was read before the games were merged; its first play is a play of the
        // kept game.
        assertEquals(game.getId(), left.get(0).getPlayedGameId());
    }

    // Plays that share a BGG id but not the day are reported, never removed
    @Test
    public void playsSharingABggIdOnOtherDaysAreKept() throws Exception {
        activity = TestApp.launch().get();
        Game game = seedGame(activity, "Lantern Harbor", 1001);
        postedPlay(game, 500, 10);
        Play otherDay = postedPlay(game, 500, 10);
        // The second play is moved three days back (3 * 24 * 3600 * 1000 ms, computed as a long),
        // so the two share BGG id 500 but not the day.
        otherDay.setPlayDateTime(new Date(otherDay.getPlayDateTime().getTime() - 3 * 24 * 3600 * 1000L));
        otherDay.saveToDatabase(activity);

        SettingsActivity settings = openSettings(activity);
        settings.findViewById(R.id.settingsHelpAbout).performClick();
        TestApp.idle();
        settings.findViewById(R.id.maintenanceRemoveDuplicatePlays).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // Both plays are still there after the tool ran.
        assertEquals(2, AppUtils.getDataLoader(activity).getPlaysWithABggId().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog reports invalid duplicates instead of removing any.
        assertEquals(activity.getString(R.string.alert_invalid_duplicates_found), message.getText().toString());
    }

    /**
     * Creates a play dated yesterday at the given hour, keeping the current minutes and seconds,
     * with the given BGG play id and game.
     */
    private Play postedPlay(Game game, int bggPlayId, int hour) {
        Play play = new Play();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        play.setPlayDateTime(calendar.getTime());
        play.setPlayedGame(game);
        play.setBggId(bggPlayId);
        play.saveToDatabase(activity);
        return play;
    }

    /** What the app offered to other apps through the share chooser. */
    private Intent sharedIntent() throws Exception {
        // Finds the started chooser intent and returns the intent wrapped inside it, which is what
        // other apps would receive.
        return started(activity, intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private PlaysFragment selectFirstRows(int count) {
        PlaysFragment plays = openPlays();
        // After the reorder menu item, row taps select rows rather than open plays, and the
        // selection toolbar appears.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reorder));
        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        // Rows are tapped by adapter position, from the top row down.
        for (int i = 0; i < count; i++) tapRow(list, i);
        return plays;
    }

    private static void tapRow(RecyclerView list, int position) {
        // Lays the list out again before each tap, because earlier taps can change its rows.
        layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idle runs the work the click posted before the next step.
        TestApp.idle();
    }

    // Gate P, the filter needs Power except in the imported and unposted lists
    @Test
    public void withoutPowerTheFilterOpensThePurchaseScreenExceptForImportedPlays() throws Exception {
        activity = TestApp.launch().get();
        openPlays();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_toggle_filter));
        // Without Power, toggling the filter starts the purchase screen on the Power page instead
        // of showing the bar.
        Intent purchase = started(activity, IAPActivity.class);
        assertEquals(MainActivity.FragmentToView.POWER_EXPANSION, purchase.getSerializableExtra("fragmentToView"));
        assertEquals(View.GONE, activity.findViewById(R.id.filterBar).getVisibility());

        Bundle extras = new Bundle();
        extras.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
        // The imported-plays list is opened the way the unposted list is above, with its own
        // extra.
        extras.putBoolean("onlyImported", true);
        MainActivity imported = start(MainActivity.class, new Intent(activity, MainActivity.class).putExtras(extras));
        assertTrue(shadowOf(imported).clickMenuItem(R.id.action_toggle_filter));
        TestApp.idle();
        assertEquals(View.VISIBLE, imported.findViewById(R.id.filterBar).getVisibility());
        // Every activity the imported list started is checked, and none may be the purchase
        // screen.
        for (Intent next; (next = shadowOf(imported).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(imported, IAPActivity.class), next.getComponent());
        }
    }

    // The filter screen of the plays list works on the list's own settings
    @Test
    public void theFilterScreenNarrowsTheListByPlayerCount() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        activity = controller.get();
        AppUtils.setSharedPreferenceBool(activity, "powerActive", true); // Power bought, set by the test only
        Game game = seedGame(activity, "Lantern Harbor");
        Player ann = seedPlayer(activity, "Ann", false);
        Player ben = seedPlayer(activity, "Ben", false);
        Player cas = seedPlayer(activity, "Cas", false);
        // The plays have 2, 3 and 2 players, so a filter on 2 players keeps two of them.
        withPlayers(play(game, 1), ann, ben);
        withPlayers(play(game, 2), ann, ben, cas);
        withPlayers(play(game, 3), ann, cas);
        PlaysFragment plays = openPlays();

        plays.getView().findViewById(R.id.settingsButton).performClick();
        TestApp.idle();
        // The settings button of the list opens the filter screen in the main content area.
        Fragment filterScreen = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        ((ViewGroup) ((ViewGroup) filterScreen.getView()).getChildAt(0)).getChildAt(3).performClick(); // player counts
        // The player-count popup is started for a result and launched by the test itself.
        Intent popup = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        PopupActivity counts = start(PopupActivity.class, popup);
        // Row 1 of the count list is 2 players.
        tapRow(counts.findViewById(R.id.item_list), 1); // 2 players
        assertTrue(shadowOf(counts).clickMenuItem(R.id.action_filter));
        shadowOf(activity).receiveResult(popup, shadowOf(counts).getResultCode(), shadowOf(counts).getResultIntent());
        controller.restart().resume();
        TestApp.idle();
        // Back closes the filter screen and returns to the plays list.
        activity.onBackPressed();
        TestApp.idle();

        RecyclerView list = plays.getView().findViewById(R.id.plays_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // The filter is stored for the "Plays" context as the single count 2.
        assertEquals(Collections.singletonList(2), FilterSettings.loadForContextName(activity, "Plays").getFilteredPlayerCounts());
    }

    private void withPlayers(Play play, Player... players) {
        // Each player gets its own score entry; setPlayerCount then sets the count before the play
        // is saved.
        for (Player player : players) play.addScoreInstance().setPlayer(player);
        play.setPlayerCount();
        play.saveToDatabase(activity);
    }

    private static void layOut(View view) {
        // Measures and lays the view out at exactly 1000 by 4000 px, so a RecyclerView builds its
        // rows without a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
    }

    private PlaysFragment openPlays() {
        // Selects the plays item in the drawer and returns the fragment that drawer reports as
        // shown.
        return (PlaysFragment) drawer(activity, R.id.nav_plays);
    }

    private Play play(Game game, int daysAgo) {
        // Seeds a play the given number of days ago; a null game gives a play without a game.
        return seedPlay(activity, game, PlayJobsTest.daysAgo(daysAgo));
    }
}
