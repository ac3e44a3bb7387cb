/*
 * Robolectric tests for moving plays between devices and other sources. They cover sharing plays
 * by QR code, scanning codes and links, restoring backups, opening play files from other apps, and
 * importing from two online game sites and from .realm files. Most flows end on the receive
 * screen, a ReceivePlaysFragment whose RecyclerView is its whole view. There the test imports
 * through the action bar and then checks the database through DataLoader. share() posts the
 * compressed PLAY_FILE to the QR server and returns its code and manage code. cameraSees hands a
 * URL to the scanner's barcode processor as if the camera had read it. pickFile answers whichever
 * file picker the screen opened last.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.dialogMessage;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.enterLogin;
import static nl.pelnotia.boardgamestats.TestApp.field;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.openSettings;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedLocation;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.startController;
import static nl.pelnotia.boardgamestats.TestApp.started;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.ReceivePlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SharedPlaysFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImportActivity;
import nl.pelnotia.boardgamestats.main.ImportYucata;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;
import nl.pelnotia.boardgamestats.main.ScanQrActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.realm.GameRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayParticipantsRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayerRealm;
import io.realm.Realm;
import io.realm.RealmList;
import standin.QrStandIn;
import standin.YucataStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen lays out every row of the receive list
public class ExchangeJobsTest {

    /** A play file as another device's app sends it: Sam (the sender) and Alice played Harbor Lights at the Harbor Cafe. */
    static final String PLAY_FILE = """
            {"about":"A Play file","userInfo":{"meRefId":1},
             "players":[{"uuid":"sam-uuid","id":1,"name":"Sam","isAnonymous":false,"modificationDate":"2025-03-01 10:00:00"},
                        {"uuid":"alice-uuid","id":2,"name":"Alice","isAnonymous":false,"modificationDate":"2025-03-01 10:00:00"}],
             "locations":[{"uuid":"cafe-uuid","id":1,"name":"Harbor Cafe","modificationDate":"2025-03-01 10:00:00"}],
             "games":[{"uuid":"harbor-uuid","id":1,"name":"Harbor Lights","modificationDate":"2025-03-01 10:00:00",
                       "cooperative":false,"highestWins":true,"noPoints":false,"usesTeams":false,"bggId":1101}],
             "plays":[{"uuid":"play-uuid","modificationDate":"2025-03-01 10:00:00","entryDate":"2025-03-01 10:00:00",
                       "playDate":"2025-03-01 09:00:00","usesTeams":false,"durationMin":45,"ignored":false,
                       "manualWinner":false,"rounds":0,"locationRefId":1,"gameRefId":1,
                       "playerScores":[{"score":"54","winner":true,"newPlayer":false,"startPlayer":true,"playerRefId":1},
                                       {"score":"47","winner":false,"newPlayer":false,"startPlayer":false,"playerRefId":2}]}]}
            """;

    // Plays selected in the list are shared by QR code; the server keeps the play file and the screen shows its code
    @Test
    public void sharesSelectedPlaysByQrCode() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        // One play of Harbor Lights at Harbor Cafe, with Alice as the first player and so marked
        // as the user.
        seedPlay(main, "Harbor Lights", "Harbor Cafe", "Alice", "Bob");

        PlaysFragment plays = (PlaysFragment) drawer(main, R.id.nav_plays);
        // The reorder item comes first. Then every play is selected and the QR item is picked from
        // the popup of the second toolbar button.
        shadowOf(main).clickMenuItem(R.id.action_reorder);
        plays.getView().findViewById(R.id.selectAllToolbarButton).performClick();
        plays.getView().findViewById(R.id.action2ToolbarButton).performClick();
        clickPopupItem(R.id.menu_qr);

        ActivityController<QRActivity> controller = startController(main, QRActivity.class);
        QRActivity qr = controller.get();
        // Waits until the server holds a payload and the link label has switched to an https link.
        waitFor(() -> !QrStandIn.payloads().isEmpty() && ((TextView) qr.findViewById(R.id.linkLabel)).getText().toString().startsWith("https"));

        // The single payload's key is the code, and its value is the compressed play file.
        Map.Entry<String, byte[]> shared = QrStandIn.payloads().entrySet().iterator().next();
        assertTrue(AppUtils.uncompressString(shared.getValue()).contains("Harbor Lights"));
        // The label shows the share host's link, while the QR image encodes the tracker host's
        // link. Both end in the same code.
        assertEquals("https://app.qrshare.example/qr/" + shared.getKey(), ((TextView) qr.findViewById(R.id.linkLabel)).getText().toString());
        assertEquals("https://app.tracker.example/qr/" + shared.getKey(), decodeQr(qr.findViewById(R.id.qrImageView)));
        // The media permission is granted on the application before the picture is saved.
        shadowOf(qr.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        qr.findViewById(R.id.saveImageButton).performClick(); // the picture of the code is saved
        waitFor(() -> find(qr.findViewById(android.R.id.content), qr.getString(R.string.image_saved_confirmation)) != null);
        controller.pause();
    }

    // The shared codes list shows a code's reads, and a code opened from it is deleted from the server
    @Test
    public void managesSharedQrCodes() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        // codes[0] is the QR code and codes[1] its manage code.
        String[] codes = share(PLAY_FILE);
        // Puts the manage code into this device's list of created codes, which the shared plays
        // screen reads.
        AppUtils.setSharedPreferenceString(main, "createdQRManageCodes", codes[1]);
        AtomicReference<Boolean> read = new AtomicReference<>();
        // Reading the code once gives it one read, which the list must show as " 1x".
        QRHelper.readQR(main, codes[0], (success, message, data, status) -> read.set(success));
        waitFor(() -> read.get() != null);

        SettingsActivity settings = openExportSettings(main);
        shown(settings).getView().findViewById(R.id.sharedPlaysRow).performClick();
        TestApp.idle();
        Fragment shared = shown(settings);
        assertTrue(shared instanceof SharedPlaysFragment);
        RecyclerView list = shared.getView().findViewById(R.id.item_list);
        // The expiry label fills in after its row appears, so the wait covers both.
        waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.accessExpiryLabel)).getText().length() > 0);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.accessExpiryLabel)).getText().toString().contains(" 1x"));

        list.getChildAt(0).findViewById(R.id.listItem).performClick();
        QRActivity qr = start(settings, QRActivity.class);
        // Delete asks for confirmation. After the positive button the QR screen finishes and the
        // server holds no payload.
        shadowOf(qr).clickMenuItem(R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> qr.isFinishing());
        assertTrue(QrStandIn.payloads().isEmpty());
    }

    // A scanned code of the app is read from the server and its plays open on the receive screen
    @Test
    public void receivesPlaysByScanningAQrCode() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        String qrCode = share(PLAY_FILE)[0];

        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        // The scan menu item starts ScanQrActivity. The test starts it from that intent, feeds it
        // a code URL, and passes its result back to main.
        Intent scanIntent = started(main, ScanQrActivity.class);
        ScanQrActivity scan = start(ScanQrActivity.class, scanIntent);
        cameraSees(scan, "https://app.tracker.example/qr/" + qrCode);
        assertTrue(scan.isFinishing());
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        // A count above one waits until the received data is listed, not just a first row.
        waitFor(() -> shown(main) instanceof ReceivePlaysFragment && list(main).getAdapter().getItemCount() > 1);
        assertNotNull(find(shown(main).getView(), "Harbor Lights"));
        assertNotNull(find(shown(main).getView(), "Sam"));
    }

    // A JSON backup picked in Settings is read in a dry run, confirmed, and then written to the database
    @Test
    public void restoresAJsonBackupFromSettings() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The backup is written to the cache directory and picked from there.
        Uri backup = file(main, "backup.json", PLAY_FILE);
        SettingsActivity settings = openExportSettings(main);
        // without an auto backup file the screen offers none to load
        assertFalse(shown(settings).getView().findViewById(R.id.loadAutoBackup).isShown());
        shown(settings).getView().findViewById(R.id.importFile).performClick();
        pickFile(settings, backup);

        // The first dialog is the dry run, so the game is not in the database yet.
        waitFor(() -> dialogMessage().contains(settings.getString(R.string.import_continue_message)));
        assertNull(data(main).getGameByName("Harbor Lights"));
        // On this dialog the negative button continues, and the import then reports completion.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> dialogMessage().equals(settings.getString(R.string.import_completed_dialog_text)));

        Game game = data(main).getGameByName("Harbor Lights");
        // The file's bggId arrives, and the play is linked to that game, to Harbor Cafe and to
        // both scores.
        assertEquals(Integer.valueOf(1101), game.getBggId());
        Play play = data(main).getAllPlays(0, 0, null, null).get(0);
        assertEquals(game.getId(), play.getPlayedGameId());
        assertEquals("Harbor Cafe", play.getPlayLocation().getName());
        assertEquals(2, play.getScores(main).size());
    }

    // A backup's new copy of a game that is here already, and not older there, joins that game
    @Test
    public void aRestoredCopyOfAGameThatIsHereJoinsIt() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The local game has the same uuid as the file's game. The file's game gets one owned
        // copy, inserted into the JSON after bggId.
        Game game = new Game();
        game.setName("Harbor Lights");
        game.setUuid("harbor-uuid");
        game.saveToDatabase(main);
        Uri backup = file(main, "backup.json", PLAY_FILE.replace("\"bggId\":1101}",
                "\"bggId\":1101,\"copies\":[{\"uuid\":\"copy-uuid\",\"modificationDate\":\"2025-03-01 10:00:00\",\"statusOwned\":true}]}"));
        SettingsActivity settings = openExportSettings(main);
        shown(settings).getView().findViewById(R.id.importFile).performClick();
        pickFile(settings, backup);
        waitFor(() -> dialogMessage().contains(settings.getString(R.string.import_continue_message)));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> dialogMessage().equals(settings.getString(R.string.import_completed_dialog_text)));

        // The copy is found on the existing game, looked up by its local id, so it was not added
        // to a second game.
        List<GameCopy> copies = Game.getInstance(main, game.getId()).getCopies();
        assertEquals(1, copies.size());
        assertTrue(copies.get(0).getStatusOwned());
    }

    // A play file opened from another app is matched to my own player and location by name, and imported onto them
    @Test
    public void matchesReceivedPlaysToMyPlayersAndLocations() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity main = controller.get();
        // Alice, marked as the user, and the cafe exist here with the same names as in the file.
        Player alice = seedPlayer(main, "Alice", true);
        Location cafe = seedLocation(main, "Harbor Cafe");

        // The .bgsplay file is opened with a generic MIME type. MainActivity must be the resolved
        // handler, and newIntent delivers the file to the running activity.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(file(main, "harbor.bgsplay", PLAY_FILE), "application/octet-stream");
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        controller.newIntent(open);
        waitFor(() -> shown(main) instanceof ReceivePlaysFragment && list(main).getAdapter().getItemCount() > 1);
        // The list offers at least one match suggestion.
        assertNotNull(find(list(main), main.getString(R.string.match_suggestion)));
        // the game's row, which the code makes tappable to pick another match, holds its names
        assertTrue(TestApp.find(list(main), v -> v.getId() == R.id.row && find(v, "Harbor Lights") != null).hasOnClickListeners());
        shadowOf(main).clickMenuItem(R.id.action_import);
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming the import, the dialog shows the completed text.
        assertEquals(main.getString(R.string.alert_import_completed_text), dialogMessage());

        Play play = data(main).getAllPlays(0, 0, null, null).get(0);
        // The play uses the local cafe and Alice. Sam is created because nothing local matched
        // him, and no numbered duplicate of Alice or the cafe was made.
        assertEquals(cafe.getId(), play.getPlayLocationId());
        List<Long> players = new ArrayList<>();
        for (Play.PlayerScore score : play.getScores(main)) {
            players.add(score.getPlayerId());
        }
        assertTrue(players.contains(alice.getId()));
        assertNotNull(data(main).getPlayerByName("Sam"));
        assertNull(data(main).getPlayerByName("Alice 2"));
        assertNull(data(main).getLocationByName("Harbor Cafe 2"));
    }

    // Plays of a Board Game Arena account are listed after logging in, and the selected ones are imported
    @Test
    public void importsPlaysFromBoardGameArena() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openExportSettings(main);
        shown(settings).getView().findViewById(R.id.importFromBoardGameArenaRow).performClick();
        TestApp.idle();
        View screen = shown(settings).getView();
        // Load all becomes enabled once the screen is ready. Pressing it asks for a login, and
        // importing becomes possible once the account's plays are listed.
        waitFor(() -> screen.findViewById(R.id.loadAllButton).isEnabled());
        screen.findViewById(R.id.loadAllButton).performClick();
        TestApp.idle();
        enterLogin("harbor_hank", "bga-hank-1");
        waitFor(() -> screen.findViewById(R.id.importToolbarButton).isEnabled());
        screen.findViewById(R.id.importToolbarButton).performClick();

        // importAll returns the play saved with import id 500100001.
        assertEquals("Harbor Lights", importAll(settings, 500100001).getPlayedGame().getName());
    }

    // Plays in a ScorePal .realm file picked in Settings are converted and imported
    @Test
    public void importsPlaysFromAScorePalFile() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The .realm file holds one play: game id 7, play id 31, a duration of 150000, and two
        // participants, with Nora winning 12 to 9.
        GameRealm game = new GameRealm();
        game.setId(7);
        game.setName("Quick Quills");
        game.setBggID(4001);
        PlayRealm play = new PlayRealm();
        play.setId(31);
        play.setGame(game);
        play.setDateLong(1735689600000L);
        play.setDuration(150000);
        play.setListParticipants(new RealmList<>());
        for (String name : new String[]{"Nora", "Otto"}) {
            PlayerRealm player = new PlayerRealm();
            // The id is the name's length plus its first character's code: Nora gets 4 + 78 = 82
            // and Otto 4 + 79 = 83, two distinct ids.
            player.setId(name.length() + name.charAt(0));
            player.setName(name);
            PlayParticipantsRealm participant = new PlayParticipantsRealm();
            participant.setPlayer(player);
            participant.setScore(name.equals("Nora") ? 12 : 9);
            participant.setIsWinner(name.equals("Nora"));
            play.getListParticipants().add(participant);
        }
        // Realm.putObjects writes the play into scorepal.realm in the files directory.
        Realm.putObjects(new File(main.getFilesDir(), "scorepal.realm").getAbsolutePath(), Collections.singletonList(play));
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);

        SettingsActivity settings = openExportSettings(main);
        shown(settings).getView().findViewById(R.id.importFromScorePalRow).performClick();
        // The picked file has a .realm name but holds only the word realm.
        pickFile(settings, file(main, "backup.realm", "realm"));

        Play imported = importAll(settings, 31);
        assertEquals("Quick Quills", imported.getPlayedGame().getName());
        // The play set with a duration of 150000 must come in with a duration of 3.
        assertEquals(Integer.valueOf(3), imported.getDuration());
        assertEquals(2, imported.getScores(main).size());
    }

    // Rule: the scanner takes the app's own codes and share links, and shows an error for any other code
    @Test
    public void scannerAcceptsOnlyTheAppsOwnCodesAndLinks() throws Exception {
        MainActivity main = TestApp.launch().get();
        // Two URLs on the app's hosts and one on another host.
        for (String url : new String[]{"https://app.tracker.example/qr/abc", "https://app.qrshare.example/qr/abc", "https://example.com/qr/abc"}) {
            ScanQrActivity scan = start(ScanQrActivity.class, new Intent(main, ScanQrActivity.class));
            cameraSees(scan, url);
            // own is true for the first two. Those must finish the scanner with the URL as result
            // and hide the error; the third leaves the scanner open with the error shown.
            boolean own = !url.contains("example.com");
            assertEquals(url, own, scan.isFinishing());
            assertEquals(url, own ? View.GONE : View.VISIBLE, scan.findViewById(R.id.errorLabel).getVisibility());
            if (own) {
                assertEquals(url, shadowOf(scan).getResultIntent().getStringExtra(ScanQrActivity.RESULT_QR_CODE));
            }
        }
    }

    // Rule: a share link opened from another app brings its plays in; once the code is deleted the link says so
    @Test
    public void sharedLinksOpenTheirPlaysUntilTheCodeIsDeleted() throws Exception {
        TestApp.startServers();
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity main = controller.get();
        String[] codes = share(PLAY_FILE);
        // A share-host link to the posted code. MainActivity must be the resolved handler.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.qrshare.example/qr/" + codes[0]));
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        controller.newIntent(link);
        waitFor(() -> shown(main) instanceof ReceivePlaysFragment && list(main).getAdapter().getItemCount() > 1);
        assertNotNull(find(list(main), "Harbor Lights"));

        AtomicReference<Boolean> deleted = new AtomicReference<>();
        // Deleting needs the manage code. Opening the same link afterwards must show the
        // no-longer-available message.
        QRHelper.deleteQR(main, codes[1], (success, message) -> deleted.set(success));
        waitFor(() -> deleted.get() != null);
        assertTrue(deleted.get());
        controller.newIntent(link);
        waitFor(() -> dialogMessage().equals(main.getString(R.string.this_link_is_no_longer_available)));
    }

    // Rule: Settings sends a play file to the receive screen, a backup it cannot read to an error, and a non-.realm file away from the ScorePal import
    @Test
    public void settingsImportTellsFilesApart() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openExportSettings(main);
        View screen = shown(settings).getView();

        // A .bgsplay file picked in Settings starts MainActivity on RECEIVE_PLAYS.
        screen.findViewById(R.id.importFile).performClick();
        pickFile(settings, file(main, "harbor.bgsplay", PLAY_FILE));
        Intent receive = started(settings, MainActivity.class);
        assertEquals(MainActivity.FragmentToView.RECEIVE_PLAYS, receive.getSerializableExtra("fragmentToView"));

        screen.findViewById(R.id.importFile).performClick();
        // Truncated JSON must end in the import failed dialog.
        pickFile(settings, file(main, "broken.json", "{\"games\": [ {\"name\": "));
        waitFor(() -> dialogMessage().startsWith(settings.getString(R.string.import_failed_dialog_text)));

        screen.findViewById(R.id.importFile).performClick();
        // JSON holding finalScoringCategories gets a dialog naming the catalog kind of file.
        pickFile(settings, file(main, "catalog.json", "{\"finalScoringCategories\": []}"));
        waitFor(() -> dialogMessage().contains("BG Catalog"));

        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        screen.findViewById(R.id.importFromScorePalRow).performClick();
        // From the .realm import row, a .txt file is refused with the select-a-realm-file message.
        pickFile(settings, file(main, "scores.txt", "text"));
        assertEquals(settings.getString(R.string.message_please_select_a_realm_file), dialogMessage());
    }

    // Rule: ImportActivity hands the picked file (MainActivity.selectedUri) to the receive screen once, with its name
    @Test
    public void importActivityHandsThePickedFileOnOnce() throws Exception {
        MainActivity main = TestApp.launch().get();
        // selectedUri is a static handoff. ImportActivity must finish at once and set it back to
        // null.
        MainActivity.selectedUri = file(main, "harbor.bgsplay", PLAY_FILE);
        ImportActivity handOff = start(ImportActivity.class, new Intent(main, ImportActivity.class));
        assertTrue(handOff.isFinishing());
        assertNull(MainActivity.selectedUri);
        Intent receive = shadowOf(handOff).getNextStartedActivity();
        // The started intent carries the picked file's name under ARG_FILE_NAME.
        assertEquals("harbor.bgsplay", receive.getStringExtra(ReceivePlaysFragment.ARG_FILE_NAME));

        MainActivity shown = start(MainActivity.class, receive);
        waitFor(() -> shown(shown) instanceof ReceivePlaysFragment && list(shown).getAdapter().getItemCount() > 1);
        assertNotNull(find(list(shown), "Harbor Lights"));

        // Drains every intent main has started before the second handoff.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        ImportActivity again = start(ImportActivity.class, new Intent(main, ImportActivity.class));
        assertTrue(again.isFinishing());
        // With selectedUri cleared, a second ImportActivity finishes without starting anything.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    // Rule: the matches of an import are remembered, so the same file from the same sender updates its play instead of adding one
    @Test
    public void aSecondImportFromTheSameSenderUpdatesItsPlay() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity main = controller.get();
        Uri received = file(main, "harbor.bgsplay", PLAY_FILE);
        // The same file is opened twice. Only the second round must show the play as existing and
        // about to be updated.
        for (int round = 0; round < 2; round++) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, received));
            waitFor(() -> shown(main) instanceof ReceivePlaysFragment && list(main).getAdapter().getItemCount() > 1);
            assertEquals(round == 1, find(list(main), main.getString(R.string.play_already_exists_and_will_be_updated)) != null);
            shadowOf(main).clickMenuItem(R.id.action_import);
            // Two positive presses per round: the import confirmation, then the dialog that
            // follows it.
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // One play in all, and neither a numbered copy of the game nor one of the sender.
        assertEquals(1, data(main).getAllPlays(0, 0, null, null).size());
        assertNull(data(main).getGameByName("Harbor Lights 2"));
        assertNull(data(main).getPlayerByName("Sam 2"));
    }

    // Rule: Yucata refuses a wrong password, then lists the account's games and imports the selected ones; a hundred
    // newer games, all but one ignored, fill the first page, so the account's own games are new on page 2
    @Test
    @SuppressWarnings("unchecked")
    public void importsPlaysFromYucataAfterAFailedLogin() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        // The server's static data map is reached by reflection so games can be appended to its
        // list.
        Field data = YucataStandIn.class.getDeclaredField("data");
        data.setAccessible(true);
        List<Object> games = (List<Object>) ((Map<?, ?>) data.get(null)).get("games");
        List<String> ignored = new ArrayList<>();
        // Ids 9200000 through 9200099 get finish times of the fixed instant plus the id in
        // seconds. Every id but 9200000 goes on the ignored list, 99 ids in all, so only 9200000
        // is not ignored.
        for (long id = 9200000; id < 9200100; id++) {
            games.add(Map.of("gameId", id, "finished", Instant.parse("2026-01-01T00:00:00Z").plusSeconds(id).toString(),
                    "idName", "HarborLights", "bggId", 1101L, "customName", "Harbor Lights " + id, "startPlayer", 310001L,
                    "players", List.of(Map.of("pid", 310001L, "position", 1L, "ResultLevel1", 10L))));
            if (id > 9200000) {
                ignored.add("" + id);
            }
        }
        // The ignored ids are stored comma-joined under the preference key that ImportYucata uses.
        AppUtils.setSharedPreferenceString(main, ImportYucata.YUCATA_IGNORED_GAME_IDS, String.join(",", ignored));
        SettingsActivity settings = openExportSettings(main);
        shown(settings).getView().findViewById(R.id.importFromYucataRow).performClick();
        TestApp.idle();
        View screen = shown(settings).getView();
        TextView status = screen.findViewById(R.id.statusLabel);
        // The first round uses a wrong password and must show login_failed. The second logs in.
        for (String password : new String[]{"wrong", "yuc-lisa-1"}) {
            // Each round waits until the status has left the loading text before Load all is
            // pressed.
            waitFor(() -> !status.getText().toString().equals(settings.getString(R.string.loading_ellipsis)));
            screen.findViewById(R.id.loadAllButton).performClick();
            TestApp.idle();
            enterLogin("LanternLisa", password);
            if (password.equals("wrong")) {
                waitFor(() -> status.getText().toString().equals(settings.getString(R.string.login_failed)));
            }
        }
        waitFor(() -> screen.findViewById(R.id.importToolbarButton).isEnabled());
        screen.findViewById(R.id.importToolbarButton).performClick();

        // The play imported from the account's own games has import id 9100001.
        assertEquals("Harbor Lights", importAll(settings, 9100001).getPlayedGame().getName());
    }

    /**
     * Takes the activity's barcodeDetector and, from it, the first field declared on Detector
     * typed Detector.Processor. It then feeds that processor one barcode whose URL bookmark holds
     * the link.
     */
    static void cameraSees(ScanQrActivity scan, String url) throws Exception {
        Object detector = field(scan, "barcodeDetector");
        @SuppressWarnings("unchecked")
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) fieldOfType(detector, Detector.class, Detector.Processor.class);
        Barcode barcode = new Barcode();
        barcode.url = new Barcode.UrlBookmark("", url);
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The detections hold the barcode at key 0, no frame metadata, and true for the detector
        // being ready.
        processor.receiveDetections(new Detector.Detections<>(items, null, true));
        // Idles so the processor's work on the main thread has run before the caller checks the
        // scanner.
        TestApp.idle();
    }

    // ---- helpers ----

    static DataLoader data(Activity activity) {
        return AppUtils.getDataLoader(activity);
    }

    /**
     * Writes the content as UTF-8 to a cache file of that name, replacing any earlier one, and
     * returns a file uri. The name's extension is kept for screens that look at it.
     */
    static Uri file(Activity activity, String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Answers the file chooser that the screen opened with the file the user picks. */
    static void pickFile(Activity activity, Uri uri) {
        TestApp.idle();
        // Takes the next activity started for a result. If there is none it is null, and reading
        // its intent throws.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestApp.idle();
    }

    /** Opens the receive screen (PopupActivity RECEIVE_PLAYS) that an import started, once its matching is done. */
    static MainActivity receivePlays(Activity from) throws Exception {
        // Matches the started intent for PopupActivity whose fragmentToView is RECEIVE_PLAYS. The
        // enum value is compared with ==.
        MainActivity popup = start(PopupActivity.class, started(from, next -> next.getComponent() != null
                && PopupActivity.class.getName().equals(next.getComponent().getClassName())
                && next.getSerializableExtra("fragmentToView") == MainActivity.FragmentToView.RECEIVE_PLAYS));
        // Returns only once the popup shows the receive list with more than one item.
        waitFor(() -> shown(popup) instanceof ReceivePlaysFragment && list(popup).getAdapter().getItemCount() > 1);
        return popup;
    }

    /** Imports every play of the receive screen that an import opened; the play with the import id, once it is saved. */
    static Play importAll(Activity from, int importPlayId) throws Exception {
        MainActivity popup = receivePlays(from);
        shadowOf(popup).clickMenuItem(R.id.action_import);
        press(DialogInterface.BUTTON_POSITIVE);
        // The play may be saved after the dialog closes, so it is polled for by its import id and
        // then read again to return it.
        waitFor(() -> data(from).getPlayWithImportPlayId(importPlayId) != null);
        return data(from).getPlayWithImportPlayId(importPlayId);
    }

    /** Posts a play file to the QR server as the sending app does; returns its QR code and manage code. */
    static String[] share(String playFile) throws Exception {
        AtomicReference<String[]> codes = new AtomicReference<>();
        // postQR gets the compressed file, a location name and 1. The callback's codes end the
        // wait, and a missing QR code fails the assert.
        QRHelper.postQR(AppUtils.compressString(playFile), "Harbor Cafe", 1, (success, message, qrCode, expiration, manageCode) -> codes.set(new String[]{qrCode, manageCode}));
        waitFor(() -> codes.get() != null);
        assertNotNull(codes.get()[0]);
        return codes.get();
    }

    /** A play of the user's (the first player is "me"). */
    static Play seedPlay(Activity activity, String gameName, String locationName, String... playerNames) {
        Play play = new Play(activity);
        play.setPlayedGame(seedGame(activity, gameName));
        play.setPlayLocation(seedLocation(activity, locationName));
        for (String name : playerNames) {
            // The user flag is true only for the first name given.
            play.addScoreInstance().setPlayer(seedPlayer(activity, name, name.equals(playerNames[0])));
        }
        play.saveToDatabase(activity);
        return play;
    }

    /** Opens Settings from the drawer, and in it the export and backup screen. */
    static SettingsActivity openExportSettings(MainActivity main) throws Exception {
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsExportAndBackup).performClick();
        TestApp.idle();
        return settings;
    }

    /** The receive screen's list of received games, players, locations and plays. */
    static RecyclerView list(androidx.fragment.app.FragmentActivity activity) {
        // The shown fragment's view is the RecyclerView itself.
        return (RecyclerView) shown(activity).getView();
    }

    /** The view below the root whose text holds the part (a label may say more). */
    static View find(View root, String part) {
        // Finds the first TextView under root whose text contains part, so a longer label also
        // matches.
        return TestApp.find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(part));
    }

    /** Reads the QR code that the view shows, as a phone's camera would (four pixels a dot, on a white margin). */
    static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Each pixel becomes a 4 by 4 block inside a 16-pixel white margin on every side. A
        // 25-pixel bitmap gives (25 + 8) * 4 = 132, and the 25 * 4 = 100 pixels of code sit from
        // 16 to 115.
        int size = (bitmap.getWidth() + 8) * 4;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < bitmap.getHeight() * 4; y++) {
            for (int x = 0; x < bitmap.getWidth() * 4; x++) {
                // Offset 16 is the margin, and x / 4 and y / 4 map back to the source pixel.
                pixels[(y + 16) * size + x + 16] = bitmap.getPixel(x / 4, y / 4);
            }
        }
        // ZXing binarizes the enlarged image and returns the text the QR code holds.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)))).getText();
    }

    /**
     * Returns the value on target of owner's first declared field whose type equals fieldType
     * exactly, or null if none matches. Fields of owner's supertypes are not searched.
     */
    static Object fieldOfType(Object target, Class<?> owner, Class<?> fieldType) throws Exception {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getType() == fieldType) {
                field.setAccessible(true);
                return field.get(target);
            }
        }
        return null;
    }
}
