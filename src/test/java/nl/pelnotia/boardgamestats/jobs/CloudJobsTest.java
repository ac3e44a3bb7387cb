/*
 * Robolectric tests that drive the cloud sync, purchase, backup, tip jar and play image settings
 * screens through their views and dialogs. Each test checks the outcome in the syncer, the shared
 * preferences, the started intents or the files on disk. Tests that reach the cloud call
 * TestApp.startServers first. They use CloudStandIn to grant subscriptions and to read what the
 * server stored. They sign up through createAccount, which returns only once the syncer is
 * authorized. reportPurchase hands a completed purchase straight to the main activity's billing
 * data source, so purchases happen without a store. A sync keeps running after its test body ends,
 * so the @After hook waits on the static syncer.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.field;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.openSettings;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.started;
import static nl.pelnotia.boardgamestats.TestApp.text;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.billing.BillingDataSource;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.fragments.SettingsExportFragment;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.main.SettingsBackupCheckActivity;
import nl.pelnotia.boardgamestats.main.SettingsTipJarActivity;
import nl.pelnotia.boardgamestats.main.SettingsCloudSyncActivity;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /** A sync a test started goes on in the background; it must end before the next test's app starts. */
    @After
    public void letTheCloudSyncFinish() throws Exception {
        // The syncer sits in a private static field of AppUtils. It is read by reflection with a
        // null target because the field is static.
        java.lang.reflect.Field field = AppUtils.class.getDeclaredField("cloudSyncer");
        field.setAccessible(true);
        BGStatsAppComSyncer syncer = (BGStatsAppComSyncer) field.get(null);
        // A null syncer means no test step created one, so the wait ends at once. Otherwise it
        // holds until the running sync is over.
        waitFor(() -> syncer == null || !syncer.isSyncing());
    }

    @Test
    public void createsACloudAccountFromTheSettings() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        SettingsCloudSyncActivity cloud = openCloudSettings(main);
        // The create-account button starts hidden. The switch is turned on before createAccount
        // clicks it.
        assertFalse(cloud.findViewById(R.id.cloud_create_account_button).isShown());
        ((Switch) cloud.findViewById(R.id.enable_cloud_sync_switch)).setChecked(true);

        createAccount(cloud, "ann@example.com");

        // A created account leaves AutoBackup.json in the app's files directory, and the syncer
        // keeps the email typed into the dialog.
        assertTrue(new File(cloud.getFilesDir(), "AutoBackup.json").exists());
        assertEquals("ann@example.com", AppUtils.getCloudSyncer(cloud).getSubscriptionEmail());
        // Once signed up, the button is hidden again.
        assertFalse(cloud.findViewById(R.id.cloud_create_account_button).isShown());
    }

    // A play and a player's picture saved on one install reach a second install on the same
    // account, which merges its own play with the cloud's
    @Test
    public void aPlaySavedOnOneInstallReachesASecondInstallOnTheSameAccount() throws Exception {
        TestApp.startServers();
        MainActivity first = TestApp.launch().get();
        SettingsCloudSyncActivity cloud = openCloudSettings(first);
        createAccount(cloud, "ann@example.com");
        // The server grants the subscription before sync is switched on. The next wait holds until
        // the syncer's hasSubscription returns 1.
        CloudStandIn.giveSubscription("ann@example.com", 30);
        ((Switch) cloud.findViewById(R.id.enable_cloud_sync_switch)).setChecked(true);
        waitFor(() -> AppUtils.getCloudSyncer(cloud).hasSubscription() == 1);

        // The false flag leaves Eva unmarked as the user. Only the picked first name gets true in
        // ExchangeJobsTest.seedPlay.
        Player eva = seedPlayer(cloud, "Eva", false);
        eva.savePlayerImage(cloud, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        eva.saveToDatabase(cloud);
        seedPlay(cloud, seedGame(cloud, "Harbor Lights"), new Date(), eva);
        // Sync now uploads the play. The wait ends when the server holds exactly one Play object
        // for the account.
        cloud.findViewById(R.id.cloud_sync_now_button).performClick();
        waitFor(() -> CloudStandIn.storedObjects("ann@example.com", "Play").size() == 1);
        // The uploaded picture is looked up by the player's uuid. fetch throws
        // FileNotFoundException until the picture exists, and the loop counts that as not yet.
        String picture = "https://bgstatsapp.com/API/player-images/" + eva.getUuid() + ".jpg";
        waitFor(() -> {
            try {
                return TestApp.fetch(picture, null).length() > 0;
            } catch (FileNotFoundException e) {
                return false;
            }
        });

        // newInstall wipes the database and both preference stores. The next launch therefore
        // starts like a fresh install, while files in the app's directories remain.
        newInstall(cloud);
        MainActivity secondMain = TestApp.launch().get();
        // The second install gets its own play, dated at epoch zero, of a game with the same name.
        // After the merge there must be two plays locally and two on the server.
        seedPlay(secondMain, seedGame(secondMain, "Harbor Lights"), new Date(0));
        SettingsCloudSyncActivity second = openCloudSettings(secondMain);
        second.findViewById(R.id.cloud_authorize_button).performClick();
        // On this install the negative button of the first authorize dialog leads to the email
        // prompt, and the positive button sends the email.
        press(DialogInterface.BUTTON_NEGATIVE);
        find(dialogView(), EditText.class).setText("ann@example.com");
        press(DialogInterface.BUTTON_POSITIVE);
        // Both conditions are needed before the passcode button is used: the server has recorded a
        // passcode for the email, and the syncer has marked the authorization as requested.
        waitFor(() -> CloudStandIn.passcodeSentTo("ann@example.com") != null && AppUtils.getCloudSyncer(second).isAuthorizationRequested());
        second.findViewById(R.id.cloud_enter_passcode_button).performClick();
        // The passcode typed is the one the server recorded as sent to that email.
        find(dialogView(), EditText.class).setText(CloudStandIn.passcodeSentTo("ann@example.com"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Both sides must hold two plays: the received one plus this install's own, locally and on
        // the server.
        waitFor(() -> new DataLoader(second).getAllPlays(10, 0, null, null).size() == 2
                && CloudStandIn.storedObjects("ann@example.com", "Play").size() == 2);

        assertEquals("Harbor Lights", new DataLoader(second).getLastPlay().getPlayedGame().getName());
        // The player's picture comes down apart from the plays, so it is polled for on its own
        // after they arrive.
        waitFor(() -> Player.getInstance(second, eva.getUuid()).getPlayerImage(second) != null);
    }

    // A role added on the overview of a group of games reaches the cloud with each game of the group
    @Test
    public void aRoleAddedToAGroupOfGamesReachesTheCloud() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        // Sets powerActive and prefPlayerRoleActiveList to 1 before any screen opens, so the
        // overview reads them from the start.
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        AppUtils.setSharedPreferenceInt(main, "prefPlayerRoleActiveList", 1);
        SettingsCloudSyncActivity cloud = openCloudSettings(main);
        createAccount(cloud, "dan@example.com");
        CloudStandIn.giveSubscription("dan@example.com", 30);
        ((Switch) cloud.findViewById(R.id.enable_cloud_sync_switch)).setChecked(true);
        waitFor(() -> AppUtils.getCloudSyncer(cloud).hasSubscription() == 1);
        // Two games exist, Alpha with a play and Beta without. The final wait expects the role on
        // both stored games.
        Game alpha = GamesJobsTest.newGame(main, "Alpha", 2001);
        GamesJobsTest.newGame(main, "Beta", 2019);
        seedPlay(main, alpha, new Date());

        // Shows the games list, picks the Custom Filter group, and opens that group's overview
        // through the filter bar's stats button.
        GamesJobsTest.gamesListShowing(main, "Beta");
        GamesJobsTest.pickGroup(main, "Custom Filter");
        main.findViewById(R.id.filterBar).findViewById(R.id.filterStatsButton).performClick();
        GameOverviewActivity overview = start(main, GameOverviewActivity.class);
        // Waits until the overview has laid out the add role button and it is visible.
        waitFor(() -> overview.findViewById(R.id.addRoleButton) != null && overview.findViewById(R.id.addRoleButton).isShown());
        overview.findViewById(R.id.addRoleButton).performClick();
        find(dialogView(), EditText.class).setText("Scout");
        // On this dialog the negative button sends the role. The wait below checks that it
        // arrived.
        press(DialogInterface.BUTTON_NEGATIVE);
        // Counts the stored Game objects whose string form contains the role name. Exactly two
        // means one per game of the group.
        waitFor(() -> CloudStandIn.storedObjects("dan@example.com", "Game").stream().filter(game -> String.valueOf(game).contains("Scout")).count() == 2);
    }

    // A play still reaches the cloud when the cloud holds a newer copy of its game than the device's unsent edit
    @Test
    public void aPlayReachesTheCloudWhenTheCloudsCopyOfItsGameIsNewer() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        SettingsCloudSyncActivity cloud = openCloudSettings(main);
        createAccount(cloud, "ann@example.com");
        // Waits for the dialog shown by the first sync after sign-up to close, so that sync is
        // over before the game is saved below.
        Dialog firstSync = ShadowDialog.getLatestDialog();
        waitFor(() -> !firstSync.isShowing());
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(cloud);
        Game game = seedGame(cloud, "Harbor Lights");
        // The game is pushed through the syncer directly. The wait also needs the syncer idle, so
        // no earlier run is still busy when the edit below is made.
        syncer.saveGameToCloud(game, false);
        waitFor(() -> CloudStandIn.storedObjects("ann@example.com", "Game").size() == 1 && !syncer.isSyncing());

        // an edit this device made before the cloud's copy was saved, not sent yet: the cloud answers "conflict"
        game.setModificationDateTime(new Date(System.currentTimeMillis() - 60000));
        // Clears the game's last cloud sync, so the edit with its older date counts as unsent.
        game.setLastCloudSync(null);
        AppUtils.getDatabaseHelper(cloud).update(game);
        // The play is saved together with its game. The test passes only if the play is stored
        // even though its game's copy is older than the cloud's.
        syncer.savePlayToCloud(seedPlay(cloud, game, new Date()), false);
        waitFor(() -> CloudStandIn.storedObjects("ann@example.com", "Play").size() == 1);
    }

    @Test
    public void aCloudPurchaseExtendsTheSubscriptionOnceAndOnlyWhenTheStoreReportsIt() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        SettingsCloudSyncActivity cloud = openCloudSettings(main);
        createAccount(cloud, "ann@example.com");
        // Before any purchase, the purchase button is disabled and the new account has no
        // subscription end date.
        assertFalse(cloud.findViewById(R.id.purchaseCloudSyncButton).isEnabled());
        assertNull(AppUtils.getCloudSyncer(cloud).getSubscriptionEndDate());

        // The purchase comes in as the billing library would report it, with order id GPA.1.
        reportPurchase(main, "cloud_sync_one_year");
        // The order id showing up in iapAppliedOrderIds is the sign that the purchase was applied
        // to the account.
        waitFor(() -> AppUtils.getSharedPreferenceString(cloud, "iapAppliedOrderIds", "").contains("GPA.1"));
        // The confirmation dialog must name the date 366 days from today, in the device's medium
        // date format.
        TextView confirmation = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(confirmation.getText().toString().contains(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                .format(java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(366)))));
    }

    @Test
    public void anExpansionUnlocksOnlyThroughAReportedPurchase() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsPower).performClick();
        IAPActivity iap = start(settings, IAPActivity.class);
        // With no purchase reported, the power button is disabled, power is off, and no deep stats
        // button exists.
        assertFalse(iap.findViewById(R.id.purchasePowerButton).isEnabled());
        assertFalse(AppUtils.hasPower(iap));
        assertNull(iap.findViewById(R.id.purchaseDeepStatsButton));
        assertEquals(iap.getString(R.string.prefs_iap_purchase), text(iap, R.id.purchasePowerButton));
        assertEquals(iap.getString(R.string.inactive), text(iap, R.id.powerActiveLabel));
        // The popup label is not shown before a purchase.
        assertFalse(iap.findViewById(R.id.iapPopupLabel).isShown());
        iap.findViewById(R.id.listFeaturesButton).performClick();
        // The features button must start an ACTION_VIEW intent.
        started(iap, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));

        // After the same report as in the cloud test, idling the main looper is enough for power
        // to count as active and the label to change.
        reportPurchase(main, "power_expansion");
        TestApp.idle();
        assertTrue(AppUtils.hasPower(iap));
        assertEquals(iap.getString(R.string.iap_active_label), text(iap, R.id.powerActiveLabel));
    }

    @Test
    public void sendsAJsonBackupThroughTheFileProvider() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Harbor Lights");
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsExportAndBackup).performClick();
        TestApp.idle();
        settings.findViewById(R.id.sendBackup).performClick();

        // The backup is sent as ACTION_SEND wrapped in a chooser. Its stream extra is a content
        // uri from the app's file provider, opened here through the content resolver.
        Intent send = started(settings, intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("nl.pelnotia.boardgamestats.fileprovider", uri.getAuthority());
        try (InputStream in = settings.getContentResolver().openInputStream(uri)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Harbor Lights"));
        }
        // A send counts as a successful export, stored as a timestamp above zero.
        assertTrue(AppUtils.getSharedPreferenceLong(settings, "LastSuccessfulExport", 0) > 0);
    }

    @Test
    public void savesTheAutomaticBackupCopyWhereTheUserPicks() throws Exception {
        MainActivity main = TestApp.launch().get();
        // Writes a small JSON as the automatic backup, so the saved copy can be compared with it
        // byte for byte.
        Files.write(new File(main.getFilesDir(), "AutoBackup.json").toPath(), "{\"games\":[]}".getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsExportAndBackup).performClick();
        TestApp.idle();
        settings.findViewById(R.id.loadAutoBackup).performClick();

        File picked = new File(settings.getCacheDir(), "BGStatsAutoBackup.json");
        // The next started activity is taken to be the picker. Its result points at a file in the
        // cache directory, and the test expects the app to write the backup to that uri.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestApp.idle();
        assertEquals("{\"games\":[]}", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backupCheckRatesTheLastExportAndLeadsToTheExportScreen() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsBackupCheck).performClick();
        Intent check = shadowOf(settings).getNextStartedActivity();
        // The check activity is built from the intent Settings started. With no
        // LastSuccessfulExport stored, its status label shows the first symbol.
        SettingsBackupCheckActivity never = Robolectric.buildActivity(SettingsBackupCheckActivity.class, check).setup().get();
        assertEquals("\uD83D\uDED1", ((TextView) never.findViewById(R.id.manualExportStatusLabel)).getText().toString());

        AppUtils.setSharedPreferenceLong(settings, "LastSuccessfulExport", System.currentTimeMillis());
        // A second instance, built after the current time is stored, shows the other symbol. The
        // rating is read when the activity is set up.
        SettingsBackupCheckActivity recent = Robolectric.buildActivity(SettingsBackupCheckActivity.class, check).setup().get();
        assertEquals("\u2705", ((TextView) recent.findViewById(R.id.manualExportStatusLabel)).getText().toString());
        recent.findViewById(R.id.manualExportExportButton).performClick();
        // The check activity's result is handed back to Settings by hand. Settings must then show
        // SettingsExportFragment in its container.
        shadowOf(settings).receiveResult(check, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
        TestApp.idle();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsExportFragment);
    }

    @Test
    public void tipJarOffersNothingToBuyWithoutAStoreButLinksToTheDonationPage() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsTipJar).performClick();
        SettingsTipJarActivity tips = start(settings, SettingsTipJarActivity.class);
        // With no store, the first tip button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, tips.findViewById(R.id.purchaseTip1button).getVisibility());

        // The donation row still opens an ACTION_VIEW intent to a fixed page.
        tips.findViewById(R.id.supportDonation).performClick();
        Intent link = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://donate.example/tipjar", link.getDataString());
    }

    @Test
    public void playImageSettingsAreKeptAndListThePlaysWithLocalImages() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsPlayImages).performClick();
        TestApp.idle();
        Switch copy = settings.findViewById(R.id.copyImagesIntoAppSwitch);
        assertTrue(copy.isChecked()); // as adding a photo treats the unset setting: copied into the app
        copy.setChecked(false);
        // Reads the preference with true as the default, so an unset value would fail the check
        // and only a written false passes.
        assertFalse(AppUtils.getSharedPreferenceBool(settings, "SaveCopyOfPlayImagesInApp", true));

        // Listing the plays with local images restarts MainActivity with onlyWithImagesType set to
        // 2.
        settings.findViewById(R.id.showPlaysWithLocalImagesRow).performClick();
        Intent plays = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), plays.getComponent().getClassName());
        assertEquals(2, plays.getIntExtra("onlyWithImagesType", 0));
    }

    /** Test code only: what the store's billing library reports after a completed purchase. */
    static void reportPurchase(MainActivity main, String sku) throws Exception {
        ((BillingDataSource) field(main, "billingDataSource")).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        // The purchase JSON carries order id GPA.1, purchaseState 0 and acknowledged true, and the
        // empty second argument is the signature. Idling afterwards lets the app's handling run
        // before the caller checks anything.
        TestApp.idle();
    }

    /**
     * Signs up through the create-account dialog and returns only once the syncer reports that it
     * is authorized. Callers rely on this before using sync.
     */
    static void createAccount(SettingsCloudSyncActivity cloud, String email) throws Exception {
        cloud.findViewById(R.id.cloud_create_account_button).performClick();
        find(dialogView(), EditText.class).setText(email);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppUtils.getCloudSyncer(cloud).isAuthorized());
    }

    /** A new install: no database and no preferences. */
    static void newInstall(Context context) {
        // Only the database and the two preference stores are cleared. Files such as
        // AutoBackup.json are left in place.
        context.deleteDatabase("bgstats.db");
        // commit writes synchronously, so the cleared preferences are on disk before the next
        // launch reads them.
        context.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Opens Settings, clicks the cloud sync row, and starts the activity that the click asked for.
     */
    static SettingsCloudSyncActivity openCloudSettings(MainActivity main) throws Exception {
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsCloudSync).performClick();
        return start(settings, SettingsCloudSyncActivity.class);
    }
}
