package nl.pelnotia.boardgamestats.jobs;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PeopleJobsTest {

    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    // J46: the players list's add button opens the player editor; saving writes the player
    @Test
    public void createsAPlayerFromThePlayersList() throws Exception {
        MainActivity main = TestApp.launch().get();
        drawer(main, R.id.nav_players);
        assertTrue(shown(main) instanceof PlayersFragment);
        main.findViewById(R.id.fab).performClick();
        EditActivity edit = started(main, EditActivity.class);
        assertTrue(shown(edit) instanceof PlayerEditFragment);
        ((EditText) edit.findViewById(R.id.editPlayerName)).setText("Anna");
        ((EditText) edit.findViewById(R.id.editBggUsername)).setText("alice");
        ((Switch) edit.findViewById(R.id.thisIsMeSwitch)).setChecked(true);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();

        Player anna = AppUtils.getDataLoader(main).getPlayerByName("Anna");
        assertNotNull(anna);
        assertEquals("alice", anna.getBggName());
        assertTrue(anna.getMe());
    }

    // J46 image: a picture from the library becomes the player's image when the player is saved
    @Test
    public void givesAPlayerAPictureFromTheLibrary() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player eva = player(main, "Eva");
        EditActivity edit = editPlayer(main, eva.getId());
        edit.findViewById(R.id.changeImageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent request = shadowOf(edit).getNextStartedActivity();
        Uri picture = Uri.parse("content://media/picked/eva.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        TestApp.idle();
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));

        assertNotNull(Player.getInstance(main, eva.getId()).getPlayerImage(main));
    }

    // J47: merging a player from its editor moves its plays to the chosen player
    @Test
    public void mergesAPlayerIntoAnotherWithItsPlays() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player bert = player(main, "Bert");
        Player robert = player(main, "Robert");
        Play play = play(main, game(main, "Azul"), bert);

        drawer(main, R.id.nav_players);
        tapRow(main, "Bert");
        // the list tap opens the overview; its edit menu opens the editor
        PlayerOverviewActivity overview = started(main, PlayerOverviewActivity.class);
        assertTrue(shadowOf(overview).clickMenuItem(R.id.action_edit));
        EditActivity edit = started(overview, EditActivity.class);
        edit.findViewById(R.id.merge_button).performClick();
        TestApp.idle();
        tapRow(edit, "Robert");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();

        assertNull(Player.getInstance(main, bert.getId()));
        Play moved = Play.getInstance(main, play.getId());
        assertEquals(robert.getId(), moved.getScores().get(0).getPlayerId());
    }

    // J48: the avatar editor's illustration, background and shape pages make the player's avatar
    @Test
    public void givesAPlayerAnAvatar() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player cleo = player(main, "Cleo");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(main, EditActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_PLAYER)
                .putExtra("playerId", cleo.getId())).setup().get();
        TestApp.idle();
        edit.findViewById(R.id.editAvatarButton).performClick();
        TestApp.idle();
        assertTrue(shown(edit) instanceof AvatarSelectorFragment);
        List<View> illustrations = new ArrayList<>();
        collect(edit.findViewById(R.id.viewPager), R.id.imageView, illustrations);
        ((View) illustrations.get(3).getParent()).performClick();
        TabLayout pages = edit.findViewById(R.id.tabLayout);
        pages.getTabAt(1).select();
        TestApp.idle();
        edit.findViewById(R.id.color_4_color).performClick();
        pages.getTabAt(2).select();
        TestApp.idle();
        edit.findViewById(R.id.shape_1_shape).performClick();
        TestApp.idle();
        edit.onBackPressed();
        TestApp.idle();
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();

        Avatar avatar = Avatar.forPlayer(Player.getInstance(main, cleo.getId()), false, false);
        assertEquals(Avatar.avatarShapes[1], avatar.shape);
        assertTrue(avatar.imageName, avatar.imageName.endsWith(".webp"));
        assertTrue(avatar.saturation > 0);
    }

    // J49: a tap in the players list opens the player's overview with the player's games
    @Test
    public void showsAPlayersOverview() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player dana = player(main, "Dana");
        play(main, game(main, "Carcassonne"), dana);
        drawer(main, R.id.nav_players);
        tapRow(main, "Dana");
        PlayerOverviewActivity overview = started(main, PlayerOverviewActivity.class);
        assertEquals("Dana", ((CollapsingToolbarLayout) overview.findViewById(R.id.toolbar_layout)).getTitle().toString());
        // a header, the one game played, a footer
        RecyclerView games = overview.findViewById(R.id.gamesList);
        assertEquals(3, games.getAdapter().getItemCount());
    }

    // J50: a location is created from the locations list with default players
    @Test
    public void createsALocationWithDefaultPlayers() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player emma = player(main, "Emma");
        drawer(main, R.id.nav_locations);
        assertTrue(shown(main) instanceof LocationsFragment);
        main.findViewById(R.id.fab).performClick();
        EditActivity edit = started(main, EditActivity.class);
        assertTrue(shown(edit) instanceof LocationEditFragment);
        ((EditText) edit.findViewById(R.id.editLocationName)).setText("Club house");
        edit.findViewById(R.id.default_players_row).performClick();
        TestApp.idle();
        tapRow(edit, "Emma");
        edit.onBackPressed();
        TestApp.idle();
        assertEquals("Emma", ((TextView) edit.findViewById(R.id.default_players_text)).getText().toString());
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();

        Location club = null;
        for (Location location : AppUtils.getDataLoader(main).getAllLocations(AppUtils.SortOption.ALPHABETICAL, true)) {
            if ("Club house".equals(location.getName())) club = location;
        }
        assertNotNull(club);
        assertTrue(club.getMetaData().contains(emma.getUuid()));
    }

    static EditActivity editPlayer(Activity from, Long playerId) {
        Intent intent = new Intent(from, EditActivity.class).putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_PLAYER);
        if (playerId != null) intent.putExtra("playerId", playerId);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        TestApp.idle();
        return edit;
    }

    // J46 rules: a name must be given and free (in any case); one player only is me; a non-player is marked in its name
    @Test
    public void playerEditorRefusesEmptyOrTakenNamesAndKeepsOneMe() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player anna = player(main, "Anna");
        anna.setMe(true);
        anna.saveToDatabase(main);

        EditActivity edit = editPlayer(main, null);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.editPlayerName)).setText("ANNA");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertFalse(edit.isFinishing());
        assertEquals(1, AppUtils.getDataLoader(main).getAllPlayers(AppUtils.SortOption.ALPHABETICAL, true).size());

        ((EditText) edit.findViewById(R.id.editPlayerName)).setText("Bob");
        ((Switch) edit.findViewById(R.id.thisIsMeSwitch)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(edit.isFinishing());
        assertEquals("Bob", Player.getMeInstance(main).getName());
        assertFalse(Player.getInstance(main, anna.getId()).getMe());

        EditActivity robot = editPlayer(main, null);
        ((EditText) robot.findViewById(R.id.editPlayerName)).setText("Timer");
        ((Switch) robot.findViewById(R.id.non_player_switch)).setChecked(true);
        shadowOf(robot).clickMenuItem(R.id.menu_save);
        Player timer = AppUtils.getDataLoader(main).getPlayerByName("Timer \uD83E\uDD16");
        assertNotNull(timer);
        assertTrue(timer.isNpc());
    }

    // J46/J48 bulk actions: selected players become non-players, get one avatar part, then become anonymous
    @Test
    public void bulkActionsSetNonPlayerAvatarShapeAndAnonymity() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player anna = player(main, "Anna");
        Player bert = player(main, "Bert");
        Play play = play(main, game(main, "Azul"), anna);
        drawer(main, R.id.nav_players);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_select));
        TestApp.idle();
        tapRow(main, "Anna");
        tapRow(main, "Bert");
        View editButton = shown(main).getView().findViewById(R.id.action2ToolbarButton);

        editButton.performClick();
        popupItem(R.id.menu_set_non_player);
        assertTrue(Player.getInstance(main, anna.getId()).isNpc());
        assertTrue(Player.getInstance(main, bert.getId()).getName().endsWith("\uD83E\uDD16"));

        editButton.performClick();
        popupItem(R.id.menu_set_avatar_shape);
        Intent request = shadowOf(main).getNextStartedActivity();
        EditActivity avatar = Robolectric.buildActivity(EditActivity.class, request).setup().get();
        TestApp.idle();
        avatar.findViewById(R.id.shape_2_shape).performClick();
        assertTrue(shadowOf(avatar).clickMenuItem(R.id.menu_save));
        shadowOf(main).receiveResult(request, shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
        TestApp.idle();
        Avatar chosen = Avatar.fromJson(shadowOf(avatar).getResultIntent().getStringExtra("avatarJson"));
        Avatar annas = Avatar.forPlayer(Player.getInstance(main, anna.getId()), false, true);
        assertEquals(chosen.shape, annas.shape);
        assertEquals(chosen.shape, Avatar.forPlayer(Player.getInstance(main, bert.getId()), false, true).shape);

        editButton.performClick();
        popupItem(R.id.menu_make_anonymous);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNull(Player.getInstance(main, anna.getId()));
        assertNull(Player.getInstance(main, bert.getId()));
        assertEquals(Player.getAnonymousPlayer(main).getId(), Play.getInstance(main, play.getId()).getScores().get(0).getPlayerId());
    }

    // J47 rules: two players of one play can't be merged; a merge gives the target only the user names it lacks
    @Test
    public void mergeIsRefusedWithinOnePlayAndFillsOnlyMissingUserNames() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player carl = player(main, "Carl");
        Player dora = player(main, "Dora");
        play(main, game(main, "Azul"), carl, dora);
        assertFalse(carl.canMergeIntoPlayer(main, dora));

        Player bert = player(main, "Bert");
        bert.setBggName("bert_bgg");
        bert.setMetaData(AppUtils.setValueForKeyInMetaData("bgaUsername", "bert_bga", bert.getMetaData()));
        bert.saveToDatabase(main);
        Player robert = player(main, "Robert");
        robert.setBggName("robert_bgg");
        robert.saveToDatabase(main);
        play(main, game(main, "Catan"), bert);
        assertTrue(bert.canMergeIntoPlayer(main, robert));
        bert.mergeIntoPlayer(main, robert);
        Player merged = Player.getInstance(main, robert.getId());
        assertEquals("robert_bgg", merged.getBggName());
        assertEquals("bert_bga", AppUtils.valueForKeyInMetaData("bgaUsername", merged.getMetaData()));
        assertEquals(1, AppUtils.getDataLoader(main).getPlaysForPlayerId(robert.getId(), null, null).size());
    }

    // J50 rules: the linked player tag needs the power expansion and then links the chosen tag; a merge moves the plays to the other location
    @Test
    public void locationEditorGatesTheLinkedTagAndMergesLocations() throws Exception {
        MainActivity main = TestApp.launch().get();
        Location home = location(main, "Home");
        Location club = location(main, "Club");
        Play play = play(main, game(main, "Azul"), player(main, "Anna"));
        play.setPlayLocation(home);
        play.saveToDatabase(main);

        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(main, EditActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_LOCATION)
                .putExtra("locationId", home.getId())).setup().get();
        TestApp.idle();
        edit.findViewById(R.id.linkedPlayerTagRow).performClick();
        assertEquals(IAPActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        edit.findViewById(R.id.merge_button).performClick();
        TestApp.idle();
        tapRow(edit, "Club");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertNull(Location.getInstance(main, home.getId()));
        assertEquals(club.getId(), Play.getInstance(main, play.getId()).getPlayLocationId());

        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Tag.createTag(main, "Regulars", "Player", null, false, false, false);
        EditActivity clubEditor = Robolectric.buildActivity(EditActivity.class, new Intent(main, EditActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_LOCATION)
                .putExtra("locationId", club.getId())).setup().get();
        TestApp.idle();
        clubEditor.findViewById(R.id.linkedPlayerTagRow).performClick();
        Intent request = shadowOf(clubEditor).getNextStartedActivity();
        PopupActivity tags = Robolectric.buildActivity(PopupActivity.class, request).setup().get();
        TestApp.idle();
        tapRow(tags, "Regulars");
        assertTrue(shadowOf(tags).clickMenuItem(R.id.action_filter));
        shadowOf(clubEditor).receiveResult(request, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        TestApp.idle();
        assertTrue(shadowOf(clubEditor).clickMenuItem(R.id.menu_save));
        assertEquals("Regulars", AppUtils.valueForKeyInMetaData("linkedPlayerTag", Location.getInstance(main, club.getId()).getMetaData()));
    }

    // J49 menu: the overview links to the player's BGG page and to the plays list of the player
    @Test
    public void playerOverviewMenuOpensBggAndThePlayersPlays() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player alice = player(main, "Alice");
        alice.setBggName("alice");
        alice.saveToDatabase(main);
        play(main, game(main, "Azul"), alice);
        play(main, game(main, "Catan"), player(main, "Other"));
        PlayerOverviewActivity overview = Robolectric.buildActivity(PlayerOverviewActivity.class,
                new Intent(main, PlayerOverviewActivity.class).putExtra("playerId", alice.getId())).setup().get();
        TestApp.idle();

        assertTrue(shadowOf(overview).clickMenuItem(R.id.action_view_on_bgg));
        assertEquals("https://boardgamegeek.com/user/alice", shadowOf(overview).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(overview).clickMenuItem(R.id.action_view_plays));
        MainActivity plays = started(overview, MainActivity.class);
        assertTrue(shown(plays) instanceof PlaysFragment);
        ChallengeJobsTest.waitForCalculations();
        RecyclerView list = findList(shown(plays).getView());
        assertTrue(holds(list, "Azul"));
        assertFalse(holds(list, "Catan"));
    }

    static Location location(Activity activity, String name) {
        Location location = new Location();
        location.setName(name);
        location.saveToDatabase(activity);
        return location;
    }

    static Player player(Activity activity, String name) {
        Player player = new Player();
        player.setName(name);
        player.setUuid(java.util.UUID.randomUUID().toString());
        player.saveToDatabase(activity);
        return player;
    }

    static Game game(Activity activity, String name) {
        Game game = new Game();
        game.setName(name);
        game.saveToDatabase(activity);
        return game;
    }

    static Play play(Activity activity, Game game, Player... players) {
        Play play = new Play();
        play.setPlayedGame(game);
        play.setPlayDateTime(new Date());
        play.setEntryDateTime(new Date());
        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        for (Player player : players) {
            Play.PlayerScore score = play.new PlayerScore();
            score.setPlayer(player);
            scores.add(score);
        }
        play.setScores(scores);
        play.saveToDatabase(activity);
        return play;
    }

    static void drawer(Activity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
        TestApp.idle();
    }

    static Fragment shown(Activity activity) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the shown list that holds the text. */
    static void tapRow(Activity activity, String text) {
        RecyclerView list = findList(shown(activity).getView());
        assertNotNull(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (holds(row, text)) {
                row.performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + list.getChildCount() + " rows of " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()) + " " + list.getWidth() + "x" + list.getHeight());
    }

    static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean holds(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Taps the item of the popup menu that shows. */
    static void popupItem(int itemId) {
        ListView list = (ListView) findView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                list.performItemClick(list, i, list.getAdapter().getItemId(i));
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.idle();
        return activity;
    }
}
