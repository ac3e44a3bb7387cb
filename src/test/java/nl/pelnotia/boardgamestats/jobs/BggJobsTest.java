package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.button;
import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.dialogMessage;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.enterLogin;
import static nl.pelnotia.boardgamestats.TestApp.fetch;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedLocation;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.text;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.database.TagSyncLogEntry;
import nl.pelnotia.boardgamestats.fragments.PersonalRatingsUpdateFragment;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggCollectionSyncFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggImportPlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggPlayPostingFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggTagSyncingFragment;
import nl.pelnotia.boardgamestats.fragments.SyncChangesListFragment;
import nl.pelnotia.boardgamestats.fragments.SyncChangesLogFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import standin.BggStandIn;

/** The BGG jobs: account, play import and posting, collection and tag sync, against BggStandIn. */
@RunWith(RobolectricTestRunner.class)
public class BggJobsTest {
    private MainActivity main;
    private SettingsActivity settings;
    private ActivityController<SettingsActivity> settingsScreen;

    @Before
    public void startServers() throws Exception {
        TestApp.startServers();
    }

    /** Closes the settings screen as leaving it does, so that the collection-sync screen's queue timer stops posting (also into the next test's start). */
    @After
    public void closeSettings() {
        if (settingsScreen != null) {
            settingsScreen.pause().stop().destroy();
            settingsScreen = null;
        }
    }

    // Log in to BGG (a wrong password is refused), then log out.
    @Test
    public void logsInToBggAndOut() throws Exception {
        openBggSettings();
        logIn("alice", "wrong");
        assertEquals(settings.getString(R.string.login_failed), text(settings, R.id.bggLoggedInStatus));
        assertNull(AppUtils.getBggAuthorizer().getLoggedInUser());

        logIn("alice", "lantern-42");
        assertEquals(settings.getString(R.string.logged_in), text(settings, R.id.bggLoggedInStatus));
        assertEquals("alice", AppUtils.getBggAuthorizer().getLoggedInUser());
        assertEquals(1.0f, settings.findViewById(R.id.playPostingSettingsRow).getAlpha(), 0);

        settings.findViewById(R.id.logoutFromBggButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(settings.getString(R.string.no_username_set), text(settings, R.id.usernameValue));
        assertNull(AppUtils.getSharedPreferenceStringSecure(settings, "BGGUserName", null));
        assertNull(AppUtils.getBggAuthorizer().getLoggedInUser());
    }

    // Import alice's plays of March 2024 from BGG, see an import of all dates count them as already there, remove their BGG links, then delete them.
    @Test
    public void importsPlaysFromBggInADateRangeAndDeletesThem() throws Exception {
        openBggSettings();
        settings.findViewById(R.id.settingsImportPlaysFromBgg).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsBggImportPlaysFragment);
        ((EditText) settings.findViewById(R.id.bggUsernameText)).setText("alice");
        pickDate(R.id.fromDateRow, 2024, 2, 1);
        pickDate(R.id.toDateRow, 2024, 2, 31);

        settings.findViewById(R.id.importPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_import_button));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> plays().size() == 2);
        for (Play play : plays()) {
            assertTrue(play.getBggId() == 5500001 || play.getBggId() == 5500002);
        }
        // Importing every date then finds alice's 3 plays on BGG, of which those 2 are already here.
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        press(DialogInterface.BUTTON_POSITIVE);
        ((Switch) settings.findViewById(R.id.settingsImportEveryDate)).setChecked(true);
        settings.findViewById(R.id.importPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_import_button));
        assertEquals("3 play(s) found on BGG, 2 of them already in the app. Import the new ones?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        settings.findViewById(R.id.removeBggLinkFromPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        for (Play play : plays()) {
            assertTrue(play.getBggId() == null || play.getBggId() == 0);
        }

        settings.findViewById(R.id.deleteImportedPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        // the deletion ends by offering to delete the players only the deleted plays had
        waitFor(() -> plays().isEmpty() && latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_delete_button));
    }

    // Post a play to BGG from its overview, then delete it there together with the play.
    @Test
    public void postsAPlayToBggAndDeletesItThere() throws Exception {
        MainActivity main = TestApp.launch().get();
        storeLogin(main, "alice", "lantern-42");
        Play play = seedPlay(main, "Harbor Lights", 1101);
        // imported as the first of 2 plays split from one BGG play of quantity 2
        play.setMetaData(AppUtils.setValueForKeyInMetaData("ImportSourceQuantity", 2, play.getMetaData()));
        play.saveToDatabase(main);
        MainActivity overview = openPlay(main, play);

        shadowOf(overview).clickMenuItem(R.id.action_bgg_sync);
        pressIfShown(DialogInterface.BUTTON_POSITIVE, R.string.alert_continue_button);
        waitFor(() -> dialogMessage().equals("This play came from one BGG play with a quantity of 2, which was split into that many plays here. Post it to BGG anyway?"));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> bggId(play) > 0);
        String posted = fetch("https://boardgamegeek.com/xmlapi2/plays?username=alice", null);
        assertTrue(posted.contains("id=\"" + bggId(play) + "\""));
        assertTrue(posted.contains("location=\"Home\""));

        int bggId = bggId(play);
        shadowOf(overview).clickMenuItem(R.id.menu_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !fetchQuietly("https://boardgamegeek.com/xmlapi2/plays?username=alice", null).contains("id=\"" + bggId + "\""));
        waitFor(() -> plays(main).isEmpty());
    }

    // A play linked to bob's BGG play is refused (403) for alice; the dialog offers to upload it as a new play, which posts it.
    @Test
    public void postingAPlayLinkedToAnotherUsersBggPlayUploadsItAsNew() throws Exception {
        MainActivity main = TestApp.launch().get();
        storeLogin(main, "alice", "lantern-42");
        Play play = seedPlay(main, "Harbor Lights", 1101);
        play.setBggId(5500101);
        play.saveToDatabase(main);

        shadowOf(openPlay(main, play)).clickMenuItem(R.id.action_bgg_sync);
        pressIfShown(DialogInterface.BUTTON_POSITIVE, R.string.alert_continue_button);
        waitFor(() -> dialogMessage().equals(main.getString(R.string.alert_text_bgg_wrong_login, "alice")));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> bggId(play) > 0 && bggId(play) != 5500101);
        assertTrue(fetch("https://boardgamegeek.com/xmlapi2/plays?username=alice", null).contains("id=\"" + bggId(play) + "\""));
    }

    // Posting selected plays goes on after the user cancels the warning for an imported one, and ends.
    @Test
    public void postingSelectedPlaysGoesOnAfterAWarningIsCancelled() throws Exception {
        main = TestApp.launch().get();
        storeLogin(main, "alice", "lantern-42");
        Play imported = seedPlay(main, "Harbor Lights", 1101);
        imported.setMetaData(AppUtils.setValueForKeyInMetaData("ImportSourceId", 77, imported.getMetaData()));
        imported.saveToDatabase(main);
        Play other = seedPlay(main, "Harbor Lights", 1101);

        PlaysFragment list = (PlaysFragment) drawer(main, R.id.nav_plays);
        shadowOf(main).clickMenuItem(R.id.action_reorder);
        list.getView().findViewById(R.id.selectAllToolbarButton).performClick();
        list.getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_post_to_bgg);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> dialogMessage().equals(main.getString(R.string.alert_text_linked_play_warning)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !progress.isShowing());
        assertTrue(bggId(other) > 0);
        assertEquals(0, bggId(imported));
    }

    // Enable collection sync, which imports alice's BGG collection as game copies.
    @Test
    public void enablesCollectionSyncAndImportsTheCollection() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        enableCollectionSync();
        List<GameCopy> copies = AppUtils.getDataLoader(settings).getGameCopiesWithCollectionId();
        assertEquals(4, copies.size());
    }

    // Review the changes of a first collection sync, sync them from the overview, then save the sync log.
    @Test
    public void reviewsCollectionSyncChangesAndSavesTheLog() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        settings.findViewById(R.id.collectionSyncSettingsRow).performClick();
        TestApp.idle();
        settings.findViewById(R.id.enableSyncOrCheckForChangesButton).performClick();
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_view_list_of_changes_button));
        press(DialogInterface.BUTTON_POSITIVE);

        Intent overviewIntent = startedForResult(MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
        PopupActivity overview = start(PopupActivity.class, overviewIntent);
        assertEquals("4", text(overview, R.id.changesToImportValue));
        overview.findViewById(R.id.changesToImportRow).performClick();
        TestApp.idle();
        assertTrue(shown(overview) instanceof SyncChangesListFragment);
        assertEquals(1 + 4, ((RecyclerView) overview.findViewById(R.id.list)).getAdapter().getItemCount()); // a header, then the changes
        overview.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(overview).clickMenuItem(R.id.action_sync);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(overview.isFinishing());

        shadowOf(settings).receiveResult(overviewIntent, shadowOf(overview).getResultCode(), null);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppUtils.getBggCollectionSyncer().isSyncEnabled());
        assertEquals(4, AppUtils.getDataLoader(settings).getGameCopiesWithCollectionId().size());

        settings.findViewById(R.id.viewSyncLogButton).performClick();
        PopupActivity log = start(settings, PopupActivity.class);
        assertTrue(shown(log) instanceof SyncChangesLogFragment);
        assertTrue(((RecyclerView) log.findViewById(R.id.list)).getAdapter().getItemCount() > 0);
        shadowOf(log).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(log).getNextStartedActivityForResult().intent;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.json");
        shadowOf(log).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Harbor Lights"));
    }

    // Sync tags with BGG: BGG's pins become the game's tags, the app's own tag becomes a pin, and a log is kept.
    @Test
    public void syncsTagsWithBgg() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        Game game = seedGame(settings, "Harbor Lights", 1101);
        Tag.createTag(settings, "Solo", "Personal", "Default", false, false, false).linkToGame(settings, game);
        settings.findViewById(R.id.tagSyncingSettingsRow).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsBggTagSyncingFragment);

        syncTagsNow();
        assertEquals(new HashSet<>(Arrays.asList("Solo", "Family", "Lent-out")), tagNames(game));
        assertTrue(fetch("https://api.geekdo.com/api/tags?objectid=1101&objecttype=thing", session()).contains("\"rawtag\":\"Solo\""));
        assertTrue(AppUtils.getDataLoader(settings).getTagSyncLogEntries().size() > 0);

        // A tag taken off the game in the app is unpinned on BGG at the next sync.
        Game synced = Game.getInstance(settings, game.getId());
        synced.removeTag(AppUtils.getDataLoader(settings).getTagLike("Family", "Personal", null));
        synced.saveToDatabase(settings);
        syncTagsNow();
        waitFor(() -> !fetchQuietly("https://api.geekdo.com/api/tags?objectid=1101&objecttype=thing", session()).contains("\"rawtag\":\"Family\""));
        Thread.sleep(500);
        TestApp.idle();
        for (TagSyncLogEntry entry : AppUtils.getDataLoader(settings).getTagSyncLogEntries()) {
            assertFalse(entry.getEntry(), entry.getEntry().startsWith("Could not remove"));
        }

        // The tag-sync log is saved to the file the user picks.
        settings.findViewById(R.id.saveSyncLogButton).performClick();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tags.json");
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Tags successfully synced."));
    }

    // A tag page that BGG leaves unanswered past the scraper's minute fails the sync: it is not taken as a BGG without pins.
    @Test
    public void tagSyncFailsWhenBggDoesNotAnswer() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        settings.findViewById(R.id.tagSyncingSettingsRow).performClick();
        TestApp.idle();
        // The BGG stand-in answers nothing while its lock is held here.
        synchronized (BggStandIn.class) {
            settings.findViewById(R.id.syncTagsNowButton).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            Thread.sleep(62000);
        }
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        assertEquals(settings.getString(R.string.alert_text_tag_sync_failed), dialogMessage());
    }

    // A collection page that BGG leaves unanswered past the scraper's minute fails the check: the pages read so far are not taken as the whole collection.
    @Test
    public void collectionCheckFailsWhenBggDoesNotAnswer() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        settings.findViewById(R.id.collectionSyncSettingsRow).performClick();
        TestApp.idle();
        // The BGG stand-in answers nothing while its lock is held here.
        synchronized (BggStandIn.class) {
            settings.findViewById(R.id.enableSyncOrCheckForChangesButton).performClick();
            Thread.sleep(62000);
        }
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_OK));
        assertEquals(String.format(settings.getString(R.string.alert_could_not_read_collection_from_bgg_text), settings.getString(R.string.boardgamegeek_seems_to_be_down)), dialogMessage());
    }

    // Switch on anonymous locations and the hashtag in the play-posting settings; the next post follows them.
    @Test
    public void playPostingSettingsShapeThePost() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        settings.findViewById(R.id.playPostingSettingsRow).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsBggPlayPostingFragment);
        settings.findViewById(R.id.anonymizeLocationNamesRow).performClick();
        settings.findViewById(R.id.addHashtagToCommentsRow).performClick();
        assertTrue(((Switch) settings.findViewById(R.id.addHashtagToCommentsSwitch)).isChecked());

        Play play = seedPlay(main, "Harbor Lights", 1101);
        shadowOf(openPlay(main, play)).clickMenuItem(R.id.action_bgg_sync);
        pressIfShown(DialogInterface.BUTTON_POSITIVE, R.string.alert_continue_button);
        waitFor(() -> bggId(play) > 0);
        String posted = fetch("https://boardgamegeek.com/xmlapi2/plays?username=alice", null);
        assertTrue(posted.contains("id=\"" + bggId(play) + "\"") && posted.contains("location=\"\""));
        assertTrue(posted.contains("<comments>Close game\n\n#bgstats</comments>"));
    }

    // On an install from before personal ratings, the overview's banner opens the update screen, which turns them on.
    @Test
    public void turnsOnPersonalRatings() throws Exception {
        installedBeforeRatings();
        main = TestApp.launch().get();
        assertFalse(AppUtils.getSharedPreferenceBool(main, "EnableRatings", false));

        main.findViewById(R.id.personalRatingsUpdateBanner).performClick();
        PopupActivity ratings = start(main, PopupActivity.class);
        assertTrue(shown(ratings) instanceof PersonalRatingsUpdateFragment);
        assertTrue(AppUtils.getSharedPreferenceBool(ratings, "EnableRatings", false));
        ratings.findViewById(R.id.closeButton).performClick();
        assertTrue(AppUtils.getSharedPreferenceBool(ratings, "ratingUpdateConfirmed", false));
    }

    // Importing all dates brings each of the user's plays once; importing again finds nothing new.
    @Test
    public void importingAllDatesTwiceAddsNoDuplicates() throws Exception {
        openBggSettings();
        settings.findViewById(R.id.settingsImportPlaysFromBgg).performClick();
        TestApp.idle();
        ((EditText) settings.findViewById(R.id.bggUsernameText)).setText("alice");
        ((Switch) settings.findViewById(R.id.settingsImportEveryDate)).setChecked(true);
        settings.findViewById(R.id.importPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_import_button));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> plays().size() == 3);

        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        press(DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.importPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK)
                && dialogMessage().equals(settings.getString(R.string.alert_importing_plays_no_plays_for_user)));
        assertEquals(3, plays().size());
    }

    // Without a BGG login, posting a play offers the BGG settings and posts nothing.
    @Test
    public void postingWithoutALoginOffersTheBggSettings() throws Exception {
        main = TestApp.launch().get();
        Play play = seedPlay(main, "Harbor Lights", 1101);
        shadowOf(openPlay(main, play)).clickMenuItem(R.id.action_bgg_sync);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.bgg_settings_button));
        assertEquals(0, bggId(play));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first-run introduction
        }
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SettingsActivity.ARG_SHOW_BGG, false));
    }

    // With the collection synced before ratings existed, the update screen first imports the BGG ratings, then turns them on.
    @Test
    public void theRatingsUpdateImportsTheRatingsOfTheSyncedCollection() throws Exception {
        installedBeforeRatings();
        openBggSettingsLoggedIn("alice", "lantern-42");
        enableCollectionSync();

        main.findViewById(R.id.personalRatingsUpdateBanner).performClick();
        PopupActivity ratings = start(main, PopupActivity.class);
        ratings.findViewById(R.id.startUpdateButton).performClick();
        waitFor(() -> AppUtils.getSharedPreferenceBool(ratings, "EnableRatings", false));
        TestApp.idle();
        assertEquals(ratings.getString(R.string.rating_intro_updated), text(ratings, R.id.mainText));
        GameCopy copy = AppUtils.getDataLoader(ratings).getGameCopyByCollectionId(880001L);
        assertEquals("8", String.valueOf(AppUtils.valueForKeyInMetaData("Rating", copy.getMetaData())));
    }

    // With auto-post switched on, saving a play in the editor posts it to BGG.
    @Test
    public void savingAPlayPostsItWhenAutoPostIsOn() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        settings.findViewById(R.id.playPostingSettingsRow).performClick();
        TestApp.idle();
        settings.findViewById(R.id.autoPostToBggRow).performClick();

        Play play = seedPlay(main, "Harbor Lights", 1101);
        shadowOf(openPlay(main, play)).clickMenuItem(R.id.action_edit);
        EditActivity edit = start(main, EditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitFor(() -> bggId(play) > 0);
        assertTrue(fetch("https://boardgamegeek.com/xmlapi2/plays?username=alice", null).contains("id=\"" + bggId(play) + "\""));
    }

    // A quick check with nothing changed says so; after a change on BGG it shows the change, which syncing imports.
    @Test
    public void checkingForChangesImportsWhatChangedOnBgg() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        enableCollectionSync();
        settings.findViewById(R.id.enableSyncOrCheckForChangesButton).performClick();
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK)
                && dialogMessage().equals(settings.getString(R.string.alert_no_changes_found_in_collections)));
        press(DialogInterface.BUTTON_POSITIVE);

        Thread.sleep(1100); // BGG's modifiedsince counts whole seconds: the change comes a second after the check
        send("PUT", "https://api.geekdo.com/api/collectionitems/880003", "{\"item\":{\"objectid\":2001,\"status\":{\"own\":true}}}");
        settings.findViewById(R.id.enableSyncOrCheckForChangesButton).performClick();
        Intent overviewIntent = startedForResult(MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
        PopupActivity overview = start(PopupActivity.class, overviewIntent);
        assertEquals("1", text(overview, R.id.changesToImportValue));
        shadowOf(overview).clickMenuItem(R.id.action_sync);
        shadowOf(settings).receiveResult(overviewIntent, shadowOf(overview).getResultCode(), null);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppUtils.getDataLoader(settings).getGameCopyByCollectionId(880003L).getStatusOwned());
    }

    // A check for changes finds a game that left the BGG collection entirely, and syncing removes its copy.
    @Test
    public void checkingForChangesRemovesACopyGoneFromBgg() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        enableCollectionSync();
        send("DELETE", "https://api.geekdo.com/api/collectionitems/880004", "{}");
        settings.findViewById(R.id.enableSyncOrCheckForChangesButton).performClick();
        Intent overviewIntent = startedForResult(MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
        PopupActivity overview = start(PopupActivity.class, overviewIntent);
        assertEquals("1", text(overview, R.id.changesToImportValue));
        shadowOf(overview).clickMenuItem(R.id.action_sync);
        shadowOf(settings).receiveResult(overviewIntent, shadowOf(overview).getResultCode(), null);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        assertNull(AppUtils.getDataLoader(settings).getGameCopyByCollectionId(880004L));
    }

    // A full reload, on a later start of the app, puts BGG's details back over the ones changed in the app.
    @Test
    public void aFullReloadOverwritesLocalDetailsWithBggs() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        enableCollectionSync();
        GameCopy copy = AppUtils.getDataLoader(settings).getGameCopyByCollectionId(880001L);
        assertEquals("Best with three.", copy.getMeta("PublicComment"));
        copy.setMetaData(AppUtils.setValueForKeyInMetaData("PublicComment", "Changed in the app", copy.getMetaData()));
        copy.saveToDatabase(settings);

        openBggSettingsLoggedIn("alice", "lantern-42"); // another day: the app starts anew
        settings.findViewById(R.id.collectionSyncSettingsRow).performClick();
        TestApp.idle();
        settings.findViewById(R.id.reloadCollectionDetailsButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK)
                && dialogMessage().equals(settings.getString(R.string.alert_reloaded_bgg_collection_details_text)));
        assertEquals("Best with three.", AppUtils.getDataLoader(settings).getGameCopyByCollectionId(880001L).getMeta("PublicComment"));
    }

    // Leaving the BGG settings while game details wait to load stops the screen's refresh of the queue size.
    @Test
    public void leavingTheBggSettingsStopsItsQueueRefresh() throws Exception {
        openBggSettings();
        Set<Thread> timers = timerThreads(false);
        queueGameDetails();
        assertEquals(String.format(settings.getString(R.string.loading_details_for_n_games), 1), text(settings, R.id.collectionSyncLoadStatus));
        closeSettings();
        waitFor(() -> timers.containsAll(timerThreads(true)));
    }

    // Leaving the collection sync screen while game details wait to load stops its refresh of the queue size.
    @Test
    public void leavingTheCollectionSyncScreenStopsItsQueueRefresh() throws Exception {
        openBggSettingsLoggedIn("alice", "lantern-42");
        enableCollectionSync();
        settings.onBackPressed();
        TestApp.idle();
        Set<Thread> timers = timerThreads(false);
        settings.findViewById(R.id.collectionSyncSettingsRow).performClick();
        TestApp.idle();
        queueGameDetails();
        assertTrue(text(settings, R.id.lastSyncOrExplanationLabel).endsWith(String.format(settings.getString(R.string.loading_details_for_n_games), 1)));
        closeSettings();
        waitFor(() -> timers.containsAll(timerThreads(true)));
    }

    // region helpers

    /** From the app's start: the drawer's Settings opens SettingsActivity, whose BoardGameGeek row opens the BGG settings. */
    private void openBggSettings() throws Exception {
        closeSettings();
        main = TestApp.launch().get();
        drawer(main, R.id.nav_settings);
        settingsScreen = TestApp.startController(main, SettingsActivity.class);
        settings = settingsScreen.get();
        settings.findViewById(R.id.settingsBoardGameGeek).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsBggFragment);
    }

    /** Opens the BGG settings with the user's credentials stored as the login dialog stores them; the screen logs in. */
    private void openBggSettingsLoggedIn(String username, String password) throws Exception {
        TestApp.reset();
        storeLogin(RuntimeEnvironment.getApplication(), username, password);
        openBggSettings();
        waitFor(() -> username.equals(AppUtils.getBggAuthorizer().getLoggedInUser()));
    }

    /** The screen that the settings asked Android to open for a result, passing by the others. */
    private Intent startedForResult(MainActivity.FragmentToView screen) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(settings).getNextStartedActivityForResult()) != null; ) {
                found[0] = screen.equals(next.intent.getSerializableExtra("fragmentToView")) ? next.intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void logIn(String username, String password) throws Exception {
        settings.findViewById(R.id.loginToBggButton).performClick();
        enterLogin(username, password);
        waitFor(() -> !AppUtils.getBggAuthorizer().isBusy());
    }

    private void pickDate(int rowId, int year, int month, int day) {
        settings.findViewById(rowId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static boolean latestDialogHasButton(int which, int textId) {
        Button button = button(which);
        return button != null && ShadowDialog.getLatestDialog().isShowing() && button.getContext().getString(textId).contentEquals(button.getText());
    }

    private List<Play> plays() {
        return plays(settings);
    }

    private static List<Play> plays(FragmentActivity activity) {
        return AppUtils.getDataLoader(activity).getAllPlays(0, 0, null, null);
    }

    private void enableCollectionSync() throws Exception {
        settings.findViewById(R.id.collectionSyncSettingsRow).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsBggCollectionSyncFragment);
        settings.findViewById(R.id.enableSyncOrCheckForChangesButton).performClick();
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_enable_collection_sync_button));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppUtils.getBggCollectionSyncer().isSyncEnabled());
    }

    /** Marks the install as one from before personal ratings, so that they start switched off. */
    private static void installedBeforeRatings() throws Exception {
        TestApp.reset();
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.setSharedPreferenceInt(app, "lastAppVersionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
    }

    private void syncTagsNow() throws Exception {
        settings.findViewById(R.id.syncTagsNowButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.action_sync) || latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        if (latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.action_sync)) {
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_POSITIVE, R.string.alert_OK));
        }
        assertTrue(dialogMessage().startsWith(settings.getString(R.string.alert_text_tag_sync_completed)));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private Set<String> tagNames(Game game) {
        Set<String> names = new HashSet<>();
        for (Tag tag : Game.getInstance(settings, game.getId()).getTags()) {
            names.add(tag.getName());
        }
        return names;
    }

    /** One game waits in the details queue, and the screen shows it as it does on the user's return to it. */
    private void queueGameDetails() {
        AppUtils.getBggXmlQueuer().setAutoRun(false);
        AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(Arrays.asList(1101), null);
        settingsScreen.pause().resume();
        TestApp.idle();
    }

    /** The threads of the timers alive now; or only those with a task due, as a repeating timer always has. */
    private static Set<Thread> timerThreads(boolean due) {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && (!due || thread.getState() == Thread.State.TIMED_WAITING)) {
                timers.add(thread);
            }
        }
        return timers;
    }

    private static void storeLogin(android.content.Context activity, String username, String password) {
        AppUtils.setSharedPreferenceStringSecure(activity, "BGGUserName", username);
        AppUtils.setSharedPreferenceStringSecure(activity, "BGGPassword", password);
    }

    /** A play of the game with that BGG id, at Home, by Alice and Bob, saved as the editor saves it. */
    private static Play seedPlay(MainActivity activity, String gameName, int gameBggId) {
        Play play = new Play();
        play.setPlayedGame(seedGame(activity, gameName, gameBggId));
        play.setPlayLocation(seedLocation(activity, "Home"));
        play.setPlayDateTime(new Date(1709280000000L));
        play.setDuration(45);
        play.setComments("Close game");
        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        for (String name : new String[]{"Alice", "Bob"}) {
            Play.PlayerScore score = play.new PlayerScore();
            score.setPlayer(seedPlayer(activity, name, false));
            score.setScore(name.equals("Alice") ? "42" : "37");
            score.setWin(name.equals("Alice"));
            score.setRank(name.equals("Alice") ? 1 : 2);
            scores.add(score);
        }
        play.setScores(scores);
        play.saveToDatabase(activity);
        return play;
    }

    /** Opens the play's overview as a tap on its row in the plays list does. */
    private static MainActivity openPlay(MainActivity main, Play play) {
        main.onPlaysFragmentInteraction(play, false, AppUtils.NavigationAction.VIEW, null, 0);
        TestApp.idle();
        assertTrue(shown(main) instanceof PlayOverviewFragment);
        return main;
    }

    private static int bggId(Play play) {
        Integer id = Play.getInstance(AppUtils.getMainActivity(), play.getId()).getBggId();
        return id == null ? 0 : id;
    }

    private static void pressIfShown(int which, int textId) {
        if (latestDialogHasButton(which, textId)) {
            press(which);
        }
    }

    private static String fetchQuietly(String url, String cookie) {
        try {
            return fetch(url, cookie);
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's BGG session cookie, with which the user could change things on the web site too. */
    private static String session() {
        return AppUtils.getSharedPreferenceString(AppUtils.getMainActivity(), "BGGLoggedInCookieString", null);
    }

    /** Changes something on BGG with the app's session, as the user could on the web site. */
    private static void send(String method, String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Cookie", session());
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    // endregion
}
