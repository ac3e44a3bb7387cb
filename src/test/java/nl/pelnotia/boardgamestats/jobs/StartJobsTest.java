/*
 * Runs the app's start-up and main-screen flows under Robolectric on a tall screen. Each test
 * launches MainActivity through TestApp, seeds rows or preferences with the static helpers, and
 * clicks views and dialog buttons. It then checks the shown fragment, the next started activity's
 * intent, or a stored shared preference. Tests that need network answers call TestApp.startServers
 * before launching and poll with waitFor, because those answers arrive off the main thread. The
 * default Locale and night mode are process-wide, so the tests that change them set them back.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.enterLogin;
import static nl.pelnotia.boardgamestats.TestApp.field;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.openSettings;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedLocation;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.tap;
import static nl.pelnotia.boardgamestats.TestApp.text;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.fragments.LocationsFragment;
import nl.pelnotia.boardgamestats.fragments.OverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlayEditFragment;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsExportFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsHelpFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsHtmlViewerFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsIntroFragment;
import nl.pelnotia.boardgamestats.fragments.VersionHistoryFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.main.SettingsCloudSyncActivity;
import standin.CloudStandIn;
import standin.StatusStandIn;

/** A tall screen, so that lists show all their rows as a user scrolling through them sees them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StartJobsTest {

    // The dashboard shows the last play, and the status line what the status server answered, which leads to the store
    @Test
    public void dashboardShowsTheLastPlayAndTheServersStatus() throws Exception {
        // The servers must run before the launch, because the launch itself makes the status check
        // that the test waits for.
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        seedPlay(main, seedGame(main, "Lantern Harbor"), new Date(), seedPlayer(main, "Alice", true), seedPlayer(main, "Bob", false));
        // The check finishes asynchronously; once it has written the LatestVersionCheck timestamp,
        // the server must have seen exactly one check.
        waitFor(() -> AppUtils.getSharedPreferenceLong(main, "LatestVersionCheck", 0) != 0);
        assertEquals(1, StatusStandIn.checks().size());

        // The play was seeded after the first activity built its overview, so a second launch is
        // what shows the seeded play together with the stored status.
        MainActivity again = TestApp.launch().get();
        View overview = shown(again).getView();
        assertEquals("Lantern Harbor", text(overview, R.id.gameName));
        // the collection-status tip and its buttons show only for a collection without status
        assertFalse(overview.findViewById(R.id.setStatusButton).isShown());
        // The status line is the update-available string formatted with the version the status
        // server reported.
        assertEquals(String.format(again.getString(R.string.bg_stats_version_update_available), "1.1"), text(overview, R.id.statusView));

        // Clicking the status line opens a dialog, and its positive button starts a view intent
        // for this package's store page.
        overview.findViewById(R.id.statusView).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + again.getPackageName(), shadowOf(again).getNextStartedActivity().getDataString());
    }

    // Checks are made once an hour unless forced, and a message for this install beats the update notice
    @Test
    public void statusCheckIsThrottledAndAMessageWins() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        waitFor(() -> AppUtils.getSharedPreferenceLong(main, "LatestVersionCheck", 0) != 0);
        // Not forced: the launch's check has just stamped LatestVersionCheck, so this call sends
        // no request and the count stays at one.
        AppUtils.checkMessages(main, false, false);
        // Any work the call posted runs here, before the checks are counted.
        TestApp.idle();
        assertEquals(1, StatusStandIn.checks().size());

        // With a Dutch default locale the forced check gets its message title in Dutch, which the
        // asserts below compare against.
        Locale.setDefault(new Locale("nl"));
        try {
            // The first flag forces the check past the hourly throttle, so the server's count goes
            // from one to two.
            AppUtils.checkMessages(main, true, false);
            waitFor(() -> StatusStandIn.checks().size() == 2 && !AppUtils.getSharedPreferenceString(main, "MessageTitle", "").isEmpty());
        } finally {
            // The default locale is restored even if the wait fails, so the following tests do not
            // run in Dutch.
            Locale.setDefault(Locale.ENGLISH);
        }
        assertEquals("Nieuwe versie", AppUtils.getSharedPreferenceString(main, "MessageTitle", ""));
        // As in the dashboard test, a play is seeded before the relaunch, so the overview shows
        // its dashboard with the status line.
        seedPlay(main, seedGame(main, "Lantern Harbor"), new Date());
        MainActivity again = TestApp.launch().get();
        // The stored message title replaces the update notice on the status line.
        assertEquals("Nieuwe versie", text(shown(again).getView(), R.id.statusView));
    }

    // The drawer switches sections, also back to one it showed before, opens insights and settings, and its header opens "me"
    @Test
    public void drawerMovesBetweenSections() throws Exception {
        MainActivity main = TestApp.launch().get();
        Player me = seedPlayer(main, "Alice", true);
        // The launch already queued an activity, so clearing the queue makes the next started
        // activity at the insights step the one the drawer started.
        shadowOf(main).clearNextStartedActivities();
        // These are parallel arrays: index i pairs a drawer item with the fragment it must show.
        // For example, i = 2 repeats the plays item after games to check that going back to an
        // earlier section works.
        int[] items = {R.id.nav_plays, R.id.nav_games, R.id.nav_plays, R.id.nav_games, R.id.nav_players, R.id.nav_locations, R.id.nav_players, R.id.nav_locations, R.id.nav_overview};
        Class<?>[] screens = {PlaysFragment.class, GamesFragment.class, PlaysFragment.class, GamesFragment.class, PlayersFragment.class, LocationsFragment.class, PlayersFragment.class, LocationsFragment.class, OverviewFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            // The simple name is the failure message, so a failing step names its screen.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
        }
        drawer(main, R.id.nav_insights);
        assertEquals(InsightsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(openSettings(main)) instanceof SettingsFragment);

        // The "me" player was seeded after launch, so the header is refreshed before it is
        // clicked.
        AppUtils.updateNavigationDrawer(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // The header click started PlayerOverviewActivity, and its playerId extra must be the id
        // of the player seeded as "me".
        PlayerOverviewActivity overview = start(main, PlayerOverviewActivity.class);
        assertEquals(me.getId().longValue(), overview.getIntent().getLongExtra("playerId", 0));
        assertTrue(overview.viewingMe());
    }

    // Challenges open only behind gate C; without it the drawer offers the challenges expansion
    @Test
    public void drawerChallengesNeedTheChallengesExpansion() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The queue is cleared for the same reason as in the drawer test, so the popup intent read
        // below comes from the challenges item.
        shadowOf(main).clearNextStartedActivities();
        drawer(main, R.id.nav_challenges);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), popup.getComponent().getClassName());
        // The fragmentToView extra tells the purchase screen which expansion to present, and the
        // main screen keeps its overview.
        assertEquals(MainActivity.FragmentToView.CHALLENGES_EXPANSION, popup.getSerializableExtra("fragmentToView"));
        assertTrue(shown(main) instanceof OverviewFragment);

        // With iapChallengesActive set, the same drawer item now shows ChallengesFragment instead
        // of starting the purchase screen.
        AppUtils.setSharedPreferenceBool(main, "iapChallengesActive", true);
        assertTrue(drawer(main, R.id.nav_challenges) instanceof ChallengesFragment);
    }

    // The first start shows the introduction, paged with "next"; Help lists what is new per version
    @Test
    public void firstStartShowsTheIntroductionAndHelpTheVersionHistory() throws Exception {
        MainActivity main = TestApp.launch().get();
        // The first launch started PopupActivity, and it shows the introduction fragment.
        PopupActivity intro = start(main, PopupActivity.class);
        View page = shown(intro).getView();
        assertTrue(shown(intro) instanceof SettingsIntroFragment);
        ViewPager pager = page.findViewById(R.id.introPager);
        // Five pages means indices 0 to 4, so four clicks on next reach the last page.
        assertEquals(5, pager.getAdapter().getCount());
        Button next = page.findViewById(R.id.nextButton);
        assertEquals(intro.getString(R.string.intro_next_button), next.getText().toString());
        for (int i = 0; i < 4; i++) {
            next.performClick();
            // Each click's scroll is settled before the next click, so the pager has finished the
            // page change the click began.
            settle(pager);
        }
        assertEquals(4, pager.getCurrentItem());
        // On the last page, next is disabled.
        assertFalse(next.isEnabled());

        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsHelpAbout).performClick();
        // The help fragment's transaction has to be committed before its version-history row can
        // be found.
        TestApp.idle();
        settings.findViewById(R.id.versionHistory).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof VersionHistoryFragment);
        RecyclerView versions = shown(settings).getView().findViewById(R.id.item_list);
        assertTrue(versions.getAdapter().getItemCount() > 0);
    }

    // A returning user picks cloud sync in the introduction; the cloud is asked for a passcode for that address
    @Test
    public void returningUserRecoversThroughCloudSync() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        // This JSON registers an earlier device under the address used below, so cloud sync has an
        // account to find.
        String oldDevice = "{\"email\":\"alice@mail.example\",\"deviceName\":\"old phone\"}";
        post("https://cloudsync.example/API/index3.php?cmd=register", oldDevice);
        // This is the introduction intent queued by the launch.
        Intent introIntent = shadowOf(main).getNextStartedActivity();
        // Picking the cloud sync answer finishes the introduction.
        assertTrue(returningUser(introIntent, R.string.alert_i_use_cloud_sync_button).isFinishing());

        SettingsCloudSyncActivity cloud = start(main, SettingsCloudSyncActivity.class);
        // The cloud sync screen asks for the address in a dialog, and its positive button requests
        // a passcode.
        find(dialogView(), EditText.class).setText("alice@mail.example");
        press(DialogInterface.BUTTON_POSITIVE);
        // The request is asynchronous; the cloud server records which address it sent a passcode
        // to.
        waitFor(() -> CloudStandIn.passcodeSentTo("alice@mail.example") != null);
        assertNotNull(cloud);
    }

    // The export-file route opens the import with its file picker, the BGG route logs in to BGG
    @Test
    public void returningUserRoutesToImportAndBgg() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        // One intent serves both routes, because returningUser builds a new PopupActivity from it
        // each time.
        Intent introIntent = shadowOf(main).getNextStartedActivity();

        returningUser(introIntent, R.string.alert_i_have_an_export_file_button);
        SettingsActivity importing = start(main, SettingsActivity.class);
        assertTrue(shown(importing) instanceof SettingsExportFragment);
        // Opening the import screen starts the file picker at once.
        Intent picker = shadowOf(importing).getNextStartedActivity();
        assertNotNull(picker);

        returningUser(introIntent, R.string.alert_i_backup_on_bgg_button);
        SettingsActivity bgg = start(main, SettingsActivity.class);
        assertTrue(shown(bgg) instanceof SettingsBggFragment);
        // The login runs against the BGG server asynchronously, so the test waits until the
        // authorizer reports the user.
        enterLogin("alice", "lantern-42");
        waitFor(() -> "alice".equals(AppUtils.getBggAuthorizer().getLoggedInUser()));
    }

    // Default players and location chosen in Settings are filled in on a new play
    @Test
    public void defaultPlayersAndLocationFillANewPlay() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedPlayer(main, "Alice", true);
        Player bob = seedPlayer(main, "Bob", false);
        Location attic = seedLocation(main, "Attic");
        SettingsActivity settings = openSettings(main);

        // On the default-players screen only the non-"me" player is tapped, and back returns to
        // the settings list so the location row can be used.
        settings.findViewById(R.id.settingsDefaultPlayers).performClick();
        TestApp.idle();
        tap(shown(settings).getView(), "Bob");
        settings.onBackPressed();
        TestApp.idle();
        settings.findViewById(R.id.settingsDefaultLocation).performClick();
        TestApp.idle();
        tap(shown(settings).getView(), "Attic");
        TestApp.idle();
        assertEquals("Bob", text(shown(settings).getView(), R.id.defaultPlayersLabel));
        assertEquals("Attic", text(shown(settings).getView(), R.id.defaultLocationLabel));
        // Defaults are stored as a set of UUIDs, and the set holds only the tapped player.
        Set<String> uuids = AppUtils.getSharedPreferenceStringSet(main, "DefaultPlayerUuids", null);
        assertEquals(Set.of(bob.getUuid()), uuids);

        // the new play as the editor makes it, before the editor goes on to ask for its game
        main.findViewById(R.id.fab).performClick();
        // The floating button starts EditActivity for a new play.
        Intent newPlay = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), newPlay.getComponent().getClassName());
        // The editor is only created and started, not resumed, so the play is read before it asks
        // for a game.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, newPlay).create().start().get();
        // The play under edit is read from the fragment's mPlay field.
        Play play = (Play) field(findFragment(edit, PlayEditFragment.class), "mPlay");
        assertEquals(attic.getId(), play.getPlayLocationId());
        // The new play has exactly one score row, for the default player.
        assertEquals(1, play.getScores().size());
        assertEquals(bob.getId(), play.getScores().get(0).getPlayerId());
    }

    // Preferences set in Settings are read back where the app uses them
    @Test
    public void settingsAreReadBackWhereTheAppUsesThem() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openSettings(main);

        settings.findViewById(R.id.ignoredArticlesRow).performClick();
        // The input is split at commas, trimmed, lowercased and given a trailing space: "The, Der"
        // gives "the " and "der ".
        find(dialogView(), EditText.class).setText("The, Der");
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{"the ", "der "}, AppUtils.articlesForSorting(main));

        ((View) settings.findViewById(R.id.settingsLanguage)).performClick();
        // The language dialog lists display names from languageMap, and picking the Dutch one
        // stores its code.
        tap(dialogView(), AppUtils.languageMap().get("nl"));
        assertEquals("nl", AppUtils.getSharedPreferenceString(main, "CustomLanguage", null));

        // A new SettingsActivity is opened for the remaining rows.
        settings = openSettings(main);
        settings.findViewById(R.id.add_minute_button).performClick();
        // The timer margin defaults to 2 minutes, so one add-minute click stores 3.
        assertEquals(3, AppUtils.getSharedPreferenceInt(main, "PlayTimerMarginValue", 2));
        // This toggles the auto-start preference from false to true.
        settings.findViewById(R.id.settingsAutoStartPlayTimer).performClick();
        assertTrue(AppUtils.getSharedPreferenceBool(main, "PlayAutoStartTimer", false));

        settings.findViewById(R.id.settingsAppTheme).performClick();
        tap(dialogView(), settings.getString(R.string.app_theme_dark));
        // Dark is stored as 2 and applied as MODE_NIGHT_YES.
        assertEquals(2, AppUtils.getSharedPreferenceInt(main, "AppThemePreference", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Night mode is process-wide, so it is reset here to keep later tests out of dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // Help shows its pages in the HTML viewer and builds the support intents
    @Test
    public void helpShowsPagesAndContactLinks() throws Exception {
        MainActivity main = TestApp.launch().get();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsHelpAbout).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsHelpFragment);
        // The queue is cleared so each started activity read below comes from a contact row.
        shadowOf(settings).clearNextStartedActivities();

        settings.findViewById(R.id.contactEmail).performClick();
        // The e-mail row starts a chooser, and the mail intent sits in its EXTRA_INTENT. That
        // intent's string is the failure message.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.toString(), String.valueOf(mail.getData()).startsWith("mailto:" + settings.getString(R.string.contact_email_address_address)));
        settings.findViewById(R.id.contactMastodon).performClick();
        // The Mastodon row starts a view intent for the profile page.
        assertEquals("https://mastodon.example/@sampleproduct", shadowOf(settings).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.helpAbout).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsHtmlViewerFragment);
        WebView web = shown(settings).getView().findViewById(R.id.webView);
        // The about page is loaded with loadDataWithBaseURL, so the loaded HTML must contain the
        // about title.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(settings.getString(R.string.help_text_about_title)));
    }

    // ---- helpers ----

    /** The introduction's "returning user" button, and the answer picked in the dialog it opens. */
    static PopupActivity returningUser(Intent introIntent, int answer) throws Exception {
        // A fresh introduction is built from the given intent each time.
        PopupActivity intro = start(PopupActivity.class, introIntent);
        // The returning-user button opens a dialog, and the answer is picked by its text.
        intro.findViewById(R.id.returningUserButton).performClick();
        tap(dialogView(), intro.getString(answer));
        // The activity is returned so callers can check whether the answer finished it.
        return intro;
    }

    /** What another install does: posts JSON to a server the app uses. */
    static void post(String url, String json) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Enabling output makes the connection send a POST with the JSON body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Reading the response code sends the request, and anything other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        // The response body is read to the end to complete the exchange.
        connection.getInputStream().readAllBytes();
    }

    /** Lets a pager's smooth scroll run to its end, as the screen's redraws do on a device. */
    static void settle(ViewPager pager) {
        // One second of main-looper time lets the pager's smooth scroll run its frames.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // computeScroll moves the pager to where its scroller now is, and the idle after it runs
        // the page-change work this posts.
        pager.computeScroll();
        TestApp.idle();
    }

    /**
     * Returns the first fragment in the activity's support fragment list that is an instance of
     * the given type. If there is none, it throws an AssertionError naming the type, so the test
     * fails.
     */
    static Fragment findFragment(androidx.fragment.app.FragmentActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
