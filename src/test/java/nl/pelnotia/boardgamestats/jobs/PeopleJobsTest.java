/*
 * Robolectric tests that work the app's player and location screens by tapping, typing and
 * choosing menu items, then check the outcome through the database objects (Player, Play,
 * Location, Avatar) and AppUtils' data loader. Each test launches MainActivity through TestApp,
 * seeds rows with TestApp's seed helpers, and moves to the screen under test through the drawer or
 * a started activity. TestApp.idle is called after each UI step that queues work, so that saves
 * and screen changes have finished before the next tap or assertion. When a screen is opened for a
 * result, the tests catch the started intent, start that activity themselves and hand its result
 * back with receiveResult, in the order Android would. editPlayer, editor and collect are shared
 * helpers that build editor intents and search view trees.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedLocation;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.started;
import static nl.pelnotia.boardgamestats.TestApp.tapRow;
import static nl.pelnotia.boardgamestats.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.fragments.AvatarSelectorFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.LocationEditFragment;
import nl.pelnotia.boardgamestats.fragments.LocationsFragment;
import nl.pelnotia.boardgamestats.fragments.PlayerEditFragment;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

/**
 * Every test runs on Robolectric's simulated Android with the same narrow (360dp) and very tall
 * (2000dp) screen set by these qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PeopleJobsTest {

    /**
     * Runs before each test, so every test starts with the servers TestApp.startServers provides.
     */
    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    // The players list's add button opens the player editor; saving writes the player
    @Test
    public void createsAPlayerFromThePlayersList() throws Exception {
        // launch() returns an activity controller; get() gives the MainActivity it created.
        MainActivity main = TestApp.launch().get();
        drawer(main, R.id.nav_players);
        assertTrue(shown(main) instanceof PlayersFragment);
        assertFalse(main.findViewById(R.id.playersFilterGroup).isShown()); // the filter's radios show in filter mode only
        main.findViewById(R.id.fab).performClick();
        // The FAB click only asks Android to start the editor; start picks up that request from
        // main and creates the EditActivity, so the test can reach its views.
        EditActivity edit = start(main, EditActivity.class);
        assertTrue(shown(edit) instanceof PlayerEditFragment);
        assertFalse(edit.findViewById(R.id.make_anonymous_button).isShown()); // a new player can't be made anonymous
        ((EditText) edit.findViewById(R.id.editPlayerName)).setText("Anna");
        ((EditText) edit.findViewById(R.id.editBggUsername)).setText("alice");
        ((Switch) edit.findViewById(R.id.thisIsMeSwitch)).setChecked(true);
        // clickMenuItem returns true only when the activity handled the save item, so a missing or
        // ignored item fails here rather than at the database check.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        // Lets the save's queued work finish before the player is looked up by name; without it
        // the lookup could run too early.
        TestApp.idle();

        Player anna = AppUtils.getDataLoader(main).getPlayerByName("Anna");
        assertNotNull(anna);
        assertEquals("alice", anna.getBggName());
        assertTrue(anna.getMe());
    }

    // Image: a picture from the library becomes the player's image when the player is saved
    @Test
    public void givesAPlayerAPictureFromTheLibrary() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player eva = seedPlayer(main, "Eva", false);
        EditActivity edit = editPlayer(main, eva.getId());
        edit.findViewById(R.id.changeImageButton).performClick();
        // Chooses the dialog's positive button as the picture source, which makes the editor start
        // the picker activity whose intent is read next.
        press(AlertDialog.BUTTON_POSITIVE);
        // The request intent is kept so that the picker's result can be answered to this exact
        // request.
        Intent request = shadowOf(edit).getNextStartedActivity();
        Uri picture = Uri.parse("content://media/picked/eva.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a real 40 by 40 PNG to memory so the bytes served for the picked uri decode as an
        // image.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Answers the picker request with RESULT_OK and the picked uri as its data, which is how a
        // picker hands back its choice.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        TestApp.idle();
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));

        // Read again from the database after the save, so a non-null image proves the picture was
        // stored with Eva and not only shown.
        assertNotNull(Player.getInstance(main, eva.getId()).getPlayerImage(main));
    }

    // Merging a player from its editor moves its plays to the chosen player
    @Test
    public void mergesAPlayerIntoAnotherWithItsPlays() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player bert = seedPlayer(main, "Bert", false);
        Player robert = seedPlayer(main, "Robert", false);
        // Bert's only play is the one that must follow him to Robert.
        Play play = seedPlay(main, seedGame(main, "Azul"), new Date(), bert);

        drawer(main, R.id.nav_players);
        tapRow(main, "Bert");
        // the list tap opens the overview; its edit menu opens the editor
        PlayerOverviewActivity overview = start(main, PlayerOverviewActivity.class);
        assertTrue(shadowOf(overview).clickMenuItem(R.id.action_edit));
        EditActivity edit = start(overview, EditActivity.class);
        edit.findViewById(R.id.merge_button).performClick();
        // The merge opens a list of players; idling lets it show before Robert's row is tapped.
        TestApp.idle();
        tapRow(edit, "Robert");
        // In this flow the negative button performs the merge, as the checks below rely on Bert
        // being gone.
        press(AlertDialog.BUTTON_NEGATIVE);

        assertNull(Player.getInstance(main, bert.getId()));
        Play moved = Play.getInstance(main, play.getId());
        // The play kept one score row, and its player id is now Robert's.
        assertEquals(robert.getId(), moved.getScores().get(0).getPlayerId());
    }

    // The avatar editor's illustration, background and shape pages make the player's avatar
    @Test
    public void givesAPlayerAnAvatar() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player cleo = seedPlayer(main, "Cleo", false);
        EditActivity edit = editor(main, MainActivity.FragmentToView.EDIT_PLAYER, "playerId", cleo.getId());
        edit.findViewById(R.id.editAvatarButton).performClick();
        TestApp.idle();
        assertTrue(shown(edit) instanceof AvatarSelectorFragment);
        List<View> illustrations = new ArrayList<>();
        // Gathers every illustration image in the pager; the fourth found, in tree order, is the
        // one picked.
        collect(edit.findViewById(R.id.viewPager), R.id.imageView, illustrations);
        ((View) illustrations.get(3).getParent()).performClick();
        TabLayout pages = edit.findViewById(R.id.tabLayout);
        // Tab 1 holds the background colours and tab 2 the shapes; idling after each switch lets
        // the page show before its button is clicked.
        pages.getTabAt(1).select();
        TestApp.idle();
        edit.findViewById(R.id.color_4_color).performClick();
        pages.getTabAt(2).select();
        TestApp.idle();
        edit.findViewById(R.id.shape_1_shape).performClick();
        TestApp.idle();
        // Going back leaves the avatar selector for the player editor, whose save then writes the
        // avatar.
        edit.onBackPressed();
        TestApp.idle();
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();

        Avatar avatar = Avatar.forPlayer(Player.getInstance(main, cleo.getId()), false, false);
        // shape_1 was clicked, so the stored shape must be entry 1 of Avatar.avatarShapes.
        assertEquals(Avatar.avatarShapes[1], avatar.shape);
        assertTrue(avatar.imageName, avatar.imageName.endsWith(".webp"));
        assertTrue(avatar.saturation > 0);
    }

    // The avatar editor comes back after a rotation, with the illustration already picked
    @Test
    public void theAvatarEditorSurvivesARotation() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player cleo = seedPlayer(main, "Cleo", false);
        // Built through an ActivityController instead of start so that the same activity can later
        // be recreated.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, new Intent(main, EditActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_PLAYER).putExtra("playerId", cleo.getId())).setup();
        controller.get().findViewById(R.id.editAvatarButton).performClick();
        TestApp.idle();
        List<View> illustrations = new ArrayList<>();
        collect(controller.get().findViewById(R.id.viewPager), R.id.imageView, illustrations);
        ((View) illustrations.get(3).getParent()).performClick();
        // The pick is read before recreation; the assertion below compares it with what the
        // rebuilt selector reports.
        String picked = ((AvatarSelectorFragment) shown(controller.get())).getSelectedIllustration().getValue();
        // recreate destroys and rebuilds the activity with its saved state, as a screen rotation
        // does.
        controller.recreate();
        TestApp.idle();
        assertEquals(picked, ((AvatarSelectorFragment) shown(controller.get())).getSelectedIllustration().getValue());
    }

    // A tap in the players list opens the player's overview with the player's games
    @Test
    public void showsAPlayersOverview() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player dana = seedPlayer(main, "Dana", false);
        seedPlay(main, seedGame(main, "Carcassonne"), new Date(), dana);
        drawer(main, R.id.nav_players);
        tapRow(main, "Dana");
        PlayerOverviewActivity overview = start(main, PlayerOverviewActivity.class);
        // The collapsing toolbar's title is the seeded player's name.
        assertEquals("Dana", ((CollapsingToolbarLayout) overview.findViewById(R.id.toolbar_layout)).getTitle().toString());
        // a header, the one game played, a footer
        RecyclerView games = overview.findViewById(R.id.gamesList);
        assertEquals(3, games.getAdapter().getItemCount());
        assertNotNull(find((View) overview.findViewById(R.id.valueHIndex).getParent(), "H-index")); // the figure has its caption
    }

    // A location is created from the locations list with default players
    @Test
    public void createsALocationWithDefaultPlayers() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player emma = seedPlayer(main, "Emma", false);
        drawer(main, R.id.nav_locations);
        assertTrue(shown(main) instanceof LocationsFragment);
        assertFalse(main.findViewById(R.id.selectAllFilterButton).isShown()); // select all/none show in filter mode only
        main.findViewById(R.id.fab).performClick();
        EditActivity edit = start(main, EditActivity.class);
        assertTrue(shown(edit) instanceof LocationEditFragment);
        ((EditText) edit.findViewById(R.id.editLocationName)).setText("Club house");
        // Opens the player list for the location's default players; back then returns to the
        // location editor with the choice shown in default_players_text.
        edit.findViewById(R.id.default_players_row).performClick();
        TestApp.idle();
        tapRow(edit, "Emma");
        edit.onBackPressed();
        TestApp.idle();
        assertEquals("Emma", text(edit, R.id.default_players_text));
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();

        Location club = null;
        // Walks all locations and keeps the one named Club house; a null result means the save
        // wrote no such location.
        for (Location location : AppUtils.getDataLoader(main).getAllLocations(AppUtils.SortOption.ALPHABETICAL, true)) {
            if ("Club house".equals(location.getName())) club = location;
        }
        assertNotNull(club);
        // The default players are kept in the location's metadata, which must hold Emma's uuid.
        assertTrue(club.getMetaData().contains(emma.getUuid()));
    }

    /**
     * A null playerId opens the editor for a new player, as the rules test does.
     */
    static EditActivity editPlayer(Activity from, Long playerId) {
        return editor(from, MainActivity.FragmentToView.EDIT_PLAYER, "playerId", playerId);
    }

    /** The editor of the screen, opened with the intent the app builds, for the object with the id (none: a new one). */
    static EditActivity editor(Activity from, MainActivity.FragmentToView screen, String idName, Long id) {
        Intent intent = new Intent(from, EditActivity.class).putExtra(MainActivity.FRAGMENT_TO_VIEW, screen);
        // With a null id no extra is put, so the editor finds no id and starts on a new object.
        if (id != null) intent.putExtra(idName, id);
        // Starts the editor directly from this intent instead of taking a request another activity
        // made.
        return start(EditActivity.class, intent);
    }

    // Rules: a name must be given and free (in any case); one player only is me; a non-player is marked in its name
    @Test
    public void playerEditorRefusesEmptyOrTakenNamesAndKeepsOneMe() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player anna = seedPlayer(main, "Anna", false);
        // Anna is made the me player and saved first, so the one-me rule has an existing me to act
        // on.
        anna.setMe(true);
        anna.saveToDatabase(main);

        EditActivity edit = editPlayer(main, null);
        // Saving with no name must be refused: the editor stays open.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.editPlayerName)).setText("ANNA");
        ((Switch) edit.findViewById(R.id.thisIsMeSwitch)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertFalse(edit.isFinishing());
        assertEquals(1, AppUtils.getDataLoader(main).getAllPlayers(AppUtils.SortOption.ALPHABETICAL, true).size());
        assertTrue(Player.getInstance(main, anna.getId()).getMe());

        ((EditText) edit.findViewById(R.id.editPlayerName)).setText("Bob");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(edit.isFinishing());
        assertEquals("Bob", Player.getMeInstance(main).getName());
        assertFalse(Player.getInstance(main, anna.getId()).getMe());

        EditActivity robot = editPlayer(main, null);
        ((EditText) robot.findViewById(R.id.editPlayerName)).setText("Timer");
        ((Switch) robot.findViewById(R.id.non_player_switch)).setChecked(true);
        shadowOf(robot).clickMenuItem(R.id.menu_save);
        // The non-player is found only under its name with the marker the app adds for a
        // non-player.
        Player timer = AppUtils.getDataLoader(main).getPlayerByName("Timer \uD83E\uDD16");
        assertNotNull(timer);
        assertTrue(timer.isNpc());
    }

    // Bulk actions: selected players become non-players, get one avatar part, then become anonymous
    @Test
    public void bulkActionsSetNonPlayerAvatarShapeAndAnonymity() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player anna = seedPlayer(main, "Anna", false);
        Player bert = seedPlayer(main, "Bert", false);
        Play play = seedPlay(main, seedGame(main, "Azul"), new Date(), anna);
        drawer(main, R.id.nav_players);
        // The select action puts the list in selection mode, so the following taps select rows
        // instead of opening them.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_select));
        TestApp.idle();
        tapRow(main, "Anna");
        tapRow(main, "Bert");
        // The same toolbar button is used for all three bulk actions; the selection stays on both
        // players between them.
        View editButton = shown(main).getView().findViewById(R.id.action2ToolbarButton);

        editButton.performClick();
        clickPopupItem(R.id.menu_set_non_player);
        // Each selected player becomes a non-player: Anna has the flag, and Bert's name carries
        // the non-player marker.
        assertTrue(Player.getInstance(main, anna.getId()).isNpc());
        assertTrue(Player.getInstance(main, bert.getId()).getName().endsWith("\uD83E\uDD16"));

        editButton.performClick();
        clickPopupItem(R.id.menu_set_avatar_shape);
        // The avatar-shape action starts an editor for a result; its intent is caught so the
        // editor can be run and answered to that request.
        Intent request = started(main, EditActivity.class);
        EditActivity avatar = start(EditActivity.class, request);
        avatar.findViewById(R.id.shape_2_shape).performClick();
        assertTrue(shadowOf(avatar).clickMenuItem(R.id.menu_save));
        // The editor's result is handed back to main, which then applies the chosen shape to every
        // selected player.
        shadowOf(main).receiveResult(request, shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
        TestApp.idle();
        // The shape expected is the one the editor returned in its avatarJson extra.
        Avatar chosen = Avatar.fromJson(shadowOf(avatar).getResultIntent().getStringExtra("avatarJson"));
        Avatar annas = Avatar.forPlayer(Player.getInstance(main, anna.getId()), false, true);
        assertEquals(chosen.shape, annas.shape);
        assertEquals(chosen.shape, Avatar.forPlayer(Player.getInstance(main, bert.getId()), false, true).shape);

        editButton.performClick();
        clickPopupItem(R.id.menu_make_anonymous);
        // Anonymity is confirmed with the dialog's positive button.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(Player.getInstance(main, anna.getId()));
        assertNull(Player.getInstance(main, bert.getId()));
        // Both players are deleted, and Anna's play now scores the anonymous player instead.
        assertEquals(Player.getAnonymousPlayer(main).getId(), Play.getInstance(main, play.getId()).getScores().get(0).getPlayerId());
    }

    // Rules: two players of one play can't be merged; a merge gives the target only the user names it lacks
    @Test
    public void mergeIsRefusedWithinOnePlayAndFillsOnlyMissingUserNames() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player carl = seedPlayer(main, "Carl", false);
        Player dora = seedPlayer(main, "Dora", false);
        seedPlay(main, seedGame(main, "Azul"), new Date(), carl, dora);
        // Carl and Dora sit in one play, so a merge of one into the other is refused.
        assertFalse(carl.canMergeIntoPlayer(main, dora));

        Player bert = seedPlayer(main, "Bert", false);
        // Bert has both a BGG and a BGA user name, Robert only a BGG one: after the merge Robert
        // keeps his own BGG name and gains only Bert's BGA name.
        bert.setBggName("bert_bgg");
        bert.setMetaData(AppUtils.setValueForKeyInMetaData("bgaUsername", "bert_bga", bert.getMetaData()));
        bert.saveToDatabase(main);
        Player robert = seedPlayer(main, "Robert", false);
        robert.setBggName("robert_bgg");
        robert.saveToDatabase(main);
        seedPlay(main, seedGame(main, "Catan"), new Date(), bert);
        assertTrue(bert.canMergeIntoPlayer(main, robert));
        bert.mergeIntoPlayer(main, robert);
        Player merged = Player.getInstance(main, robert.getId());
        assertEquals("robert_bgg", merged.getBggName());
        assertEquals("bert_bga", AppUtils.valueForKeyInMetaData("bgaUsername", merged.getMetaData()));
        // Robert had no plays, so the one play found is Bert's Catan play, now on Robert.
        assertEquals(1, AppUtils.getDataLoader(main).getPlaysForPlayerId(robert.getId(), null, null).size());
    }

    // Rules: the linked player tag needs the power expansion and then links the chosen tag; a merge moves the plays to the other location
    @Test
    public void locationEditorGatesTheLinkedTagAndMergesLocations() throws Exception {
        MainActivity main = TestApp.launch().get();
        Location home = seedLocation(main, "Home");
        Location club = seedLocation(main, "Club");
        Play play = seedPlay(main, seedGame(main, "Azul"), new Date(), seedPlayer(main, "Anna", false));
        play.setPlayLocation(home);
        play.saveToDatabase(main);

        EditActivity edit = editor(main, MainActivity.FragmentToView.EDIT_LOCATION, "locationId", home.getId());
        edit.findViewById(R.id.linkedPlayerTagRow).performClick();
        // Without the power expansion the linked tag row opens the in-app purchase screen instead
        // of a tag choice.
        assertEquals(IAPActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        edit.findViewById(R.id.merge_button).performClick();
        TestApp.idle();
        tapRow(edit, "Club");
        // As with players, the negative button performs the merge; Home is deleted and its play
        // moves to Club.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(Location.getInstance(main, home.getId()));
        assertEquals(club.getId(), Play.getInstance(main, play.getId()).getPlayLocationId());

        // Turning the power flag on makes the same row open the tag picker.
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Tag.createTag(main, "Regulars", "Player", null, false, false, false);
        EditActivity clubEditor = editor(main, MainActivity.FragmentToView.EDIT_LOCATION, "locationId", club.getId());
        clubEditor.findViewById(R.id.linkedPlayerTagRow).performClick();
        Intent request = started(clubEditor, PopupActivity.class);
        PopupActivity tags = start(PopupActivity.class, request);
        tapRow(tags, "Regulars");
        // The filter action closes the picker with the tapped tag as its result, which is handed
        // back to the club editor before it saves.
        assertTrue(shadowOf(tags).clickMenuItem(R.id.action_filter));
        shadowOf(clubEditor).receiveResult(request, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        TestApp.idle();
        assertTrue(shadowOf(clubEditor).clickMenuItem(R.id.menu_save));
        assertEquals("Regulars", AppUtils.valueForKeyInMetaData("linkedPlayerTag", Location.getInstance(main, club.getId()).getMetaData()));
    }

    // Bulk: a player tag linked to the selected locations is saved with them
    @Test
    public void linksAPlayerTagToSelectedLocations() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Tag.createTag(main, "Regulars", "Player", null, false, false, false);
        Location club = seedLocation(main, "Club");
        drawer(main, R.id.nav_locations);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_select));
        TestApp.idle();
        tapRow(main, "Club");
        shown(main).getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_set_linked_player_tag);
        Intent request = started(main, PopupActivity.class);
        PopupActivity tags = start(PopupActivity.class, request);
        tapRow(tags, "Regulars");
        assertTrue(shadowOf(tags).clickMenuItem(R.id.action_filter));
        shadowOf(main).receiveResult(request, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        TestApp.idle();

        // TestApp.reset comes before the lookup, so the tag must be read back from what was saved,
        // not from the location already held in memory.
        TestApp.reset();
        assertEquals("Regulars", AppUtils.valueForKeyInMetaData("linkedPlayerTag", Location.getInstance(main, club.getId()).getMetaData()));
    }

    // Menu: the overview links to the player's BGG page and to the plays list of the player
    @Test
    public void playerOverviewMenuOpensBggAndThePlayersPlays() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player alice = seedPlayer(main, "Alice", false);
        alice.setBggName("alice");
        alice.saveToDatabase(main);
        seedPlay(main, seedGame(main, "Azul"), new Date(), alice);
        seedPlay(main, seedGame(main, "Catan"), new Date(), seedPlayer(main, "Other", false));
        // Started directly with the player's id, skipping the players list.
        PlayerOverviewActivity overview = start(PlayerOverviewActivity.class, new Intent(main, PlayerOverviewActivity.class).putExtra("playerId", alice.getId()));

        assertTrue(shadowOf(overview).clickMenuItem(R.id.action_view_on_bgg));
        // The BGG item opens a view of the user page built from the player's BGG name.
        assertEquals("https://boardgamegeek.com/user/alice", shadowOf(overview).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(overview).clickMenuItem(R.id.action_view_plays));
        MainActivity plays = start(overview, MainActivity.class);
        assertTrue(shown(plays) instanceof PlaysFragment);
        // Waits for the plays list's background calculations, through ChallengeJobsTest's helper,
        // before the rows are read.
        ChallengeJobsTest.waitForCalculations();
        RecyclerView list = find(shown(plays).getView(), RecyclerView.class);
        assertNotNull(find(list, "Azul"));
        // Catan was played only by Other, so its absence shows the list holds only Alice's plays.
        assertNull(find(list, "Catan"));
    }

    /**
     * Depth-first search that visits a view before its children and appends each view whose id
     * matches, the starting view included; found keeps that visiting order, which the illustration
     * index above relies on.
     */
    static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
