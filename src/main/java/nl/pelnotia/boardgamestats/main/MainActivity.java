/*
 * Hosts the app's main screens and routes between fragments. handleFragmentSelection reads an
 * intent, from onCreate or onNewIntent, and then either replaces the whole stack through
 * setInitialViewController or pushes a screen on top of the current one. Fragments answer through
 * the listener methods. Choices from selector screens wait in fields until a pop method hands them
 * over once, and results from EditActivity arrive in onActivityResult. Image picking, saving and
 * sharing share imageIntentCallback, outputFileUri, tempFileUri and playToShare, which must be set
 * before the system result or permission answer arrives, because onActivityResult and
 * onRequestPermissionsResult read them back. Helper classes in this package reach private members
 * through the static bridges at the end.
 */
package nl.pelnotia.boardgamestats.main;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.AchievementLevelsFragment;
import nl.pelnotia.boardgamestats.fragments.AdvancedAddRuleFragment;
import nl.pelnotia.boardgamestats.fragments.AvatarSelectorFragment;
import nl.pelnotia.boardgamestats.fragments.BggFilterDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.BggFilterFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeEditFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateListFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateSettingsFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.CollectionEditFragment;
import nl.pelnotia.boardgamestats.fragments.EditFragment;
import nl.pelnotia.boardgamestats.fragments.EditableDropDownFragment;
import nl.pelnotia.boardgamestats.fragments.FilterAdvancedFragment;
import nl.pelnotia.boardgamestats.fragments.FilterAnythingFragment;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.fragments.FilterMenuEditFragment;
import nl.pelnotia.boardgamestats.fragments.FilterPlayerCountFragment;
import nl.pelnotia.boardgamestats.fragments.GameEditFragment;
import nl.pelnotia.boardgamestats.fragments.GameNotesFragment;
import nl.pelnotia.boardgamestats.fragments.GamePropertiesFragment;
import nl.pelnotia.boardgamestats.fragments.GameViewOptionsFragment;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.fragments.GamesSortDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.fragments.LocationEditFragment;
import nl.pelnotia.boardgamestats.fragments.LocationsFragment;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.OverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PersonalRatingsUpdateFragment;
import nl.pelnotia.boardgamestats.fragments.PlayEditFragment;
import nl.pelnotia.boardgamestats.fragments.PlayEditScoreSheetFragment;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlayedExpansionsFragment;
import nl.pelnotia.boardgamestats.fragments.PlayerEditFragment;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.QuickCollectionPopupFragment;
import nl.pelnotia.boardgamestats.fragments.RatingDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.ReceivePlaysFragment;
import nl.pelnotia.boardgamestats.fragments.RequestSheetFragment;
import nl.pelnotia.boardgamestats.fragments.SelectGameCopyFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.fragments.SetSelectorFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggCollectionSyncFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsChallengesFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsDeepStatsFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsExportFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsHtmlViewerFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsIntroFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsPlayImagesFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsPowerFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsTaggingFragment;
import nl.pelnotia.boardgamestats.fragments.ShareNineFragment;
import nl.pelnotia.boardgamestats.fragments.SyncChangesLogFragment;
import nl.pelnotia.boardgamestats.fragments.SyncChangesOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.TagSelectorFragment;
import nl.pelnotia.boardgamestats.fragments.VersionListFragment;
import nl.pelnotia.boardgamestats.main.billing.BillingDataSource;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen of the app. It implements the listener interfaces of its fragments, so fragments
 * call back here for navigation, selection results, filters, sharing, QR transfer and purchases.
 */
public class MainActivity extends NavigationActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SelectableListFragment.OnSelectableListFragmentInteractionListener,
        PlayOverviewFragment.OnPlaysFragmentInteractionListener,
        EditFragment.ItemSelector,
        PlayOverviewFragment.PlayListBrowser,
        ActivityCompat.OnRequestPermissionsResultCallback,
        AppUtils.StatusListener,
        ChallengesFragment.OnChallengesListFragmentInteractionListener,
        ChallengeOverviewFragment.OnChallengeFragmentInteractionListener,
        ReceivePlaysFragment.OnReceivePlaysFragmentInteractionListener,
        CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener,
        QuickCollectionPopupFragment.OnGameCopyStatusEditFragmentInteractionListener,
        EditableDropDownFragment.OnEditableDropDownInteractionListener,
        SetSelectorFragment.OnSetSelectorInteractionListener,
        BggFilterDropdownFragment.OnBggFilterFragmentInteractionListener,
        AdvancedAddRuleFragment.OnAdvancedAddRuleFragmentInteractionListener,
        GamesSortDropdownFragment.OnGamesSortDropdownFragmentInteractionListener,
        GameViewOptionsFragment.OnGameViewOptionsFragmentInteractionListener,
        RatingDropdownFragment.OnRatingDropdownFragmentInteractionListener

{

    /**
     * The FileProvider declared in the manifest. Camera photos go to files/images/ and exported
     * play files to cache/play_files/.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "nl.pelnotia.boardgamestats.fileprovider";

    /**
     * The play file that PlaysFragment picked for import; ImportActivity reads and clears it.
     */
    public static Uri selectedUri;

    /**
     * Makes an empty JPEG file in files/images for the camera to write into. createTempFile adds a
     * random part after the timestamp prefix, so two photos taken in the same second still get
     * separate files. If the folder can't be created, createTempFile throws an IOException, which
     * openOriginalImageIntent passes to errorOccurred.
     */
    private File createImageFile() throws IOException {
        File imagesDir = new File(getFilesDir(), "images");
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        // Locale.US keeps the digits in the name ASCII, whatever language the device uses.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", imagesDir);
    }

    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult tell the replies apart only by these numbers, so each code must
     * stay unique among the codes of its kind. ACTIVITY_RESULT_OBJECT_SELECTED is used
     * differently: setResult sends it as a result code, not a request code.
     */
    public static final int ACTIVITY_RESULT_SELECT_PICTURE = 3;
    public static final int PERMISSION_REQ_SHARE_PLAY = 2;
    public static final int ACTIVITY_RESULT_PLAY_SAVED = 1;
    /**
     * Extra key for a serialized FilterSettings. handleFragmentSelection stores the value as the
     * reference object, and filterSettingsForSelection reads it from the launching intent and
     * returns an updated clone under the same key.
     */
    public static final String ARG_FILTER_SETTINGS = "filterSettings";
    public static final String ARG_FILTER_CHOICES = "filterChoices";
    public static final int ACTIVITY_RESULT_OBJECT_CREATED = 7;
    public static final int ACTIVITY_RESULT_FILTER = 8;
    public static final int ACTIVITY_RESULT_OBJECT_SELECTED = 9;
    public static final int ACTIVITY_RESULT_FILTER_ANYTHING = 10;
    /**
     * When this extra is true, handleFragmentSelection treats the request as drawer navigation: it
     * reuses the cached list fragment and replaces the stack instead of pushing.
     */
    public static final String NAVIGATION_MENU_ACTION = "navigationMenuAction";
    public static final int ACTIVITY_RESULT_SYNC_CHANGES = 11;
    public static final int ACTIVITY_RESULT_SET_SELECTOR = 12;
    public static final int ACTIVITY_RESULT_TAG_SELECTOR = 13;
    public static final int ACTIVITY_RESULT_ADVANCED_FILTER = 14;
    public static final int ACTIVITY_RESULT_TAG_EDITOR = 15;
    public static final int ACTIVITY_RESULT_BGG_FILTER = 16;

    /**
     * Names the screen to open, passed under FRAGMENT_TO_VIEW. MainActivityFragmentToViewSwitchMap maps these by
     * ordinal(), so reordering them is harmless. A constant without an entry there, such as
     * INSIGHTS, maps to 0 and matches no case.
     */
    public enum FragmentToView {
        OVERVIEW, INSIGHTS, PLAYS, GAMES, PLAYERS, LOCATIONS, SETTINGS,
        EDIT_GAME, EDIT_PLAY, EDIT_LOCATION, EDIT_PLAYER, PERIOD_FILTER,
        PLAYER_COUNT_FILTER, DEEP_STATS_EXPANSION, HELP_HTML_VIEWER, SETTINGS_INTRO,
        CHALLENGES, EDIT_CHALLENGE, VIEW_CHALLENGE, CHALLENGES_EXPANSION,
        RECEIVE_PLAYS, GAME_NOTES, EDIT_COLLECTION, GAME_COPIES,
        VERSIONS, ANYTHING_FILTER, SETTINGS_BGG, SETTINGS_BGG_COLLECTION,
        SETTINGS_EXPORT_IMPORT_BACKUP, SYNC_CHANGES_OVERVIEW, SYNC_CHANGES_LOG,
        SET_SELECTOR, CHALLENGE_TEMPLATES, TAG_SELECTOR, ADVANCED_FILTER, EDIT_FILTER_MENU,
        TAGGING_EXPANSION, HEATMAP, SHARE_NINE, SCORE_SHEET, SETTINGS_IMAGE_HANDLING_SETTINGS,
        GAME_PROPERTIES, BGG_FILTER, PERSONAL_RATINGS_UPDATE, EDIT_AVATAR, POWER_EXPANSION,
        ACHIEVEMENT_LEVELS, REQUEST_TEMPLATE, PLAY_OVERVIEW
    }
    /**
     * Extras key for a FragmentToView. It is read with getSerializable, so the enum constant
     * itself must be put, not its name.
     */
    public static final String FRAGMENT_TO_VIEW = "fragmentToView";
    /**
     * Carries the previous text from onSelectableListFragmentInteraction into the EditActivity
     * extras on CREATE.
     */
    private static final String FRAGMENT_ARG_SUGGESTED_NAME = "suggestedName";

    /**
     * The drawer items switch the screen in place. Insights and settings have their own
     * activities, and challenges open only with the challenges expansion.
     */
    void handleNavigationItemSelected(int navigationId) {
        if (navigationId == R.id.nav_overview) {
            setInitialViewController(getOverviewFragment(), false);
        } else if (navigationId == R.id.nav_insights) {
            startActivity(new Intent(this, InsightsActivity.class));
        } else if (navigationId == R.id.nav_plays) {
            setInitialViewController(getPlaysFragment(), false);
        } else if (navigationId == R.id.nav_games) {
            setInitialViewController(getGamesFragment(), false);
        } else if (navigationId == R.id.nav_players) {
            setInitialViewController(getPlayersFragment(), false);
        } else if (navigationId == R.id.nav_locations) {
            setInitialViewController(getLocationsFragment(), false);
        } else if (navigationId == R.id.nav_challenges) {
            // Challenges need the iapChallengesActive flag, which a purchase or the manual
            // override sets. Without it the purchase info popup opens and the current screen
            // stays.
            if (AppUtils.getSharedPreferenceBool(this, "iapChallengesActive", false)) {
                setInitialViewController(getChallengesFragment(), false);
            } else {
                popupChallengesInfo();
            }
        } else if (navigationId == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        // Closing is posted to the drawer's queue, so it runs after this click has been handled. A
        // drawer locked open beside the content on a wide screen is left as it is.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && !AppUtils.isDrawerIsLocked()) {
            drawer.post(new MainActivityCloseDrawerRunnable(drawer));
        }
    }

    /**
     * Always false in this class. handleFragmentSelection and onSelectableListFragmentInteraction
     * check it, so a subclass that returns true gets the replace-stack path and the
     * selection-result path.
     */
    boolean isPopup() {
        return false;
    }

    /**
     * Set from the ARG_IS_FILTER_POPUP extra in handleFragmentSelection. After recreation onCreate
     * reads it from the intent again.
     */
    public boolean isFilterPopup() {
        return isFilterPopup;
    }

    /**
     * Back-stack entry name for screens that an intent asked for (links, play files,
     * FRAGMENT_TO_VIEW) and for the QR import screen.
     */
    static public final String BACK_STACK_OTHER_ACTIVITY = "activity";
    static public final String BACK_STACK_BROWSE_ITEM = "browse";


    /**
     * Each drawer target is created once and the same instance is shown on every drawer switch.
     * Requests that don't come from the menu get fresh instances carrying their own arguments
     * instead.
     */
    private OverviewFragment getOverviewFragment() {
        if (overviewFragment == null) {
            overviewFragment = new OverviewFragment();
        }
        return overviewFragment;
    }
    private PlaysFragment getPlaysFragment() {
        if (playsFragment == null) {
            playsFragment = new PlaysFragment();
        }
        return playsFragment;
    }
    private LocationsFragment getLocationsFragment() {
        if (locationsFragment == null) {
            locationsFragment = new LocationsFragment();
        }
        return locationsFragment;
    }
    private PlayersFragment getPlayersFragment() {
        if (playersFragment == null) {
            playersFragment = new PlayersFragment();
        }
        return playersFragment;
    }
    private GamesFragment getGamesFragment() {
        if (gamesFragment == null) {
            gamesFragment = new GamesFragment();
        }
        return gamesFragment;
    }
    /**
     * The challenges list is built with newInstance(false) and cached like the other drawer
     * targets.
     */
    private ChallengesFragment getChallengesFragment() {
        if (challengesFragment == null) {
            challengesFragment = ChallengesFragment.newInstance(false);
        }
        return challengesFragment;
    }
    /**
     * Filled by the getters above and null until first shown. They are not saved with the instance
     * state, so a recreated activity builds new ones.
     */
    private ChallengesFragment challengesFragment;
    private PlaysFragment playsFragment;
    private LocationsFragment locationsFragment;
    private PlayersFragment playersFragment;
    private GamesFragment gamesFragment;
    private OverviewFragment overviewFragment;

    /**
     * Shows the screen the intent asks for. Links and files from other apps come first: a QR
     * share link, a BGG game link (imported through MainActivityBggLinkImportHandler when the game is new) or a
     * play file. Otherwise FRAGMENT_TO_VIEW names the screen, and without it the overview shows.
     * Drawer targets and the first screen of an activity replace the stack; a screen asked for
     * while this activity already shows one is pushed on top.
     */
    private void handleFragmentSelection(Intent intent) {
        // getExtras returns null when the intent has none. The empty bundle lets every lookup
        // below fall back to its default, so a bare launch intent ends at the overview.
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // Read again on each call, because onNewIntent passes each new intent in.
        isFilterPopup = extras.getBoolean(ARG_IS_FILTER_POPUP, false);
        if (extras.getSerializable(ARG_FILTER_SETTINGS) instanceof FilterSettings) {
            // the filter screens edit the settings they were opened with, found as the reference object
            setRefObject(extras.getSerializable(ARG_FILTER_SETTINGS));
        }
        // No fragment is shown yet, which means this is the first call from onCreate. The flag
        // decides the animation and whether an overview is put beneath a pushed screen.
        boolean isLaunch = currentFragment == null;

        Uri data = intent.getData();
        // A share (ACTION_SEND) carries the file under EXTRA_STREAM instead of the data URI.
        if (data == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (data != null && (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()))) {
            // getPath can be null, for example for opaque URIs. The empty string then fails every
            // startsWith check below.
            String path = data.getPath() == null ? "" : data.getPath();
            if ("http".equals(data.getScheme()) || "https".equals(data.getScheme())) {
                List<String> segments = data.getPathSegments();
                // A path such as /qr/X has the segments [qr, X], so the size is 2 and the code
                // read is X, the last segment.
                if (path.startsWith("/qr/") && segments.size() > 1) {
                    // At launch the overview is shown first, so the import screen pushed later by
                    // showQrCodeResult has a screen to go back to.
                    if (isLaunch) {
                        setInitialViewController(getOverviewFragment(), true);
                    }
                    String qrCode = segments.get(segments.size() - 1);
                    // Returns at once; the outcome is handled through
                    // MainActivityQrCodeReadCallback.
                    QRHelper.readQR(this, qrCode, new MainActivityQrCodeReadCallback(this, qrCode));
                    return;
                }
                // The first segment only has to start with boardgame, so longer forms such as
                // boardgameexpansion match too. The second segment is the BGG id.
                if (segments.size() > 1 && segments.get(0).startsWith("boardgame")) {
                    int bggId;
                    try {
                        bggId = Integer.parseInt(segments.get(1));
                    } catch (NumberFormatException e) {
                        // An id that isn't a number counts as 0. That skips the lookup and the
                        // fetch, and ends in the invalid-link dialog.
                        bggId = 0;
                    }
                    Game game = bggId == 0 ? null : AppUtils.getDataLoader(this).getGameByBggId(bggId);
                    // An unknown game is fetched and imported. MainActivityBggLinkImportHandler
                    // adds InvalidBggId to the intent on failure and then calls this method again,
                    // so the second pass finds the saved game, or skips the fetch and falls into
                    // the dialog below.
                    if (game == null && bggId != 0 && !intent.hasExtra("InvalidBggId")) {
                        new BGGThingXmlReader().readDetailsForGameIds(Collections.singletonList(bggId), new MainActivityBggLinkImportHandler(this, intent));
                        return;
                    }
                    if (game == null) {
                        // The dialog can't be cancelled; it is left only through its button, which
                        // MainActivityInvalidLinkFinishClickListener handles.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.alert_title_loading_details)
                                .setMessage(R.string.invalid_link_or_qr_code)
                                .setPositiveButton(R.string.alert_OK, new MainActivityInvalidLinkFinishClickListener(this))
                                .setCancelable(false)
                                .create().show();
                        return;
                    }
                    if (isLaunch) {
                        setInitialViewController(getOverviewFragment(), true);
                    }
                    // Game links open the game overview activity, by the same path as a tap on a
                    // game in a plays list.
                    onPlaysFragmentInteraction(game, AppUtils.NavigationAction.VIEW);
                    return;
                }
            } else {
                // Any URI whose scheme isn't http or https, such as a content or file URI of a
                // shared play file, goes to the import screen.
                if (isLaunch) {
                    setInitialViewController(getOverviewFragment(), true);
                }
                pushViewController(ReceivePlaysFragment.newInstance(data, true), true, true, false, false, BACK_STACK_OTHER_ACTIVITY);
                return;
            }
        }

        FragmentToView fragmentToView = (FragmentToView) extras.getSerializable(FRAGMENT_TO_VIEW);
        // fromMenu is also true when no screen is named, so a plain launch uses the cached
        // overview and replaces the stack.
        boolean fromMenu = extras.getBoolean(NAVIGATION_MENU_ACTION, false) || fragmentToView == null;
        NavFragment fragment = null;
        // A null FragmentToView selects case 1, the overview. The case numbers come from
        // MainActivityFragmentToViewSwitchMap, not from the enum order, so each case below must
        // match the number that map gives its constant.
        switch (fragmentToView == null ? 1 : MainActivityFragmentToViewSwitchMap.CASE_BY_ORDINAL[fragmentToView.ordinal()]) {
            case 1:
                fragment = getOverviewFragment();
                break;
            case 2:
                // From the drawer the cached list is reused. Otherwise a new instance gets the
                // whole extras bundle as its arguments, so any filter the caller passed applies to
                // it.
                fragment = fromMenu ? getPlaysFragment() : withArguments(new PlaysFragment(), extras);
                break;
            case 3:
                fragment = fromMenu ? getGamesFragment() : withArguments(new GamesFragment(), extras);
                break;
            case 4:
                fragment = fromMenu ? getPlayersFragment() : withArguments(new PlayersFragment(), extras);
                break;
            case 5:
                fragment = fromMenu ? getLocationsFragment() : withArguments(new LocationsFragment(), extras);
                break;
            case 6:
                // The same purchase check as in the drawer: without the challenges flag the info
                // popup opens instead.
                if (AppUtils.getSharedPreferenceBool(this, "iapChallengesActive", false)) {
                    fragment = getChallengesFragment();
                } else {
                    popupChallengesInfo();
                    // At launch something must show, so the overview is used. Otherwise the null
                    // fragment leaves the current screen in place.
                    fragment = isLaunch ? getOverviewFragment() : null;
                }
                break;
            case 7:
                // getLong gives 0 when challengeId is missing.
                fragment = ChallengeOverviewFragment.newInstance(extras.getLong("challengeId"),
                        extras.getLongArray(ChallengeOverviewFragment.ARG_PARAM_FOCUS_GAME_IDS));
                break;
            case 8:
                fragment = new SettingsFragment();
                break;
            case 9:
                fragment = withArguments(new SettingsBggFragment(), extras);
                break;
            case 10:
                fragment = new SettingsBggCollectionSyncFragment();
                break;
            case 11:
                fragment = new SettingsPlayImagesFragment();
                break;
            case 12:
                fragment = withArguments(new SettingsExportFragment(), extras);
                break;
            case 13:
                fragment = SettingsHtmlViewerFragment.newInstance(extras.getString(SettingsActivity.ARG_HELP_TITLE),
                        extras.getString(SettingsActivity.ARG_HELP_PATH), extras.getString(SettingsActivity.ARG_HELP_HTML),
                        extras.getBoolean(SettingsActivity.ARG_HELP_DISALLOW_DARK));
                break;
            case 14:
                fragment = withArguments(new SettingsIntroFragment(), extras);
                break;
            case 15:
                fragment = new PersonalRatingsUpdateFragment();
                break;
            case 16:
                fragment = withArguments(new PlayEditFragment(), extras);
                break;
            case 17:
                fragment = withArguments(new GameEditFragment(), extras);
                break;
            case 18:
                // Optional ids and status are passed as null when their key is absent, because
                // getLong and getInt would give 0 instead.
                fragment = CollectionEditFragment.newInstance(extras.getLong("gameId"),
                        extras.containsKey("showGameCopyId") ? extras.getLong("showGameCopyId") : null,
                        extras.containsKey("gameCopyStatus") ? extras.getInt("gameCopyStatus") : null,
                        extras.getSerializable("firstStatelessCollectionItem"));
                break;
            case 19:
                fragment = withArguments(new PlayerEditFragment(), extras);
                break;
            case 20:
                fragment = withArguments(new AvatarSelectorFragment(), extras);
                break;
            case 21:
                fragment = withArguments(new LocationEditFragment(), extras);
                break;
            case 22:
                fragment = withArguments(new ChallengeEditFragment(), extras);
                break;
            case 23:
                fragment = FilterDateFragment.newInstance(new FilterDateFragment(), extras);
                break;
            case 24:
                fragment = FilterPlayerCountFragment.newInstance(new FilterPlayerCountFragment(),
                        AppUtils.getDataLoader(this).getPlayerCounts(null, null), extras);
                break;
            case 25:
                fragment = withArguments(new FilterAnythingFragment(), extras);
                break;
            case 26:
                // The filter type arrives as the ordinal of FilterRule.FilterType, and a missing
                // value means ordinal 0. An ordinal past the end throws
                // ArrayIndexOutOfBoundsException. A type with no fragment gives null, and then
                // nothing is shown.
                BggFilterFragment bggFilterFragment = BggFilterFragment.fragmentForFilterType(
                        FilterRule.FilterType.values()[extras.getInt(BggFilterRule.ARG_FILTER_TYPE, 0)]);
                fragment = bggFilterFragment == null ? null : withArguments(bggFilterFragment, extras);
                break;
            case 27:
                fragment = FilterAdvancedFragment.newInstance(null, extras);
                break;
            case 28:
                fragment = withArguments(new SetSelectorFragment(), extras);
                break;
            case 29:
                fragment = withArguments(new TagSelectorFragment(), extras);
                break;
            case 30:
                fragment = AchievementLevelsFragment.newInstance();
                break;
            case 31:
                fragment = withArguments(new HeatmapFragment(), extras);
                break;
            case 32:
                fragment = withArguments(new ShareNineFragment(), extras);
                break;
            case 33:
                fragment = withArguments(new PlayEditScoreSheetFragment(), extras);
                break;
            case 34:
                fragment = new FilterMenuEditFragment();
                break;
            case 35:
                fragment = withArguments(new RequestSheetFragment(), extras);
                break;
            case 36:
                fragment = new SyncChangesOverviewFragment();
                break;
            case 37:
                fragment = new SyncChangesLogFragment();
                break;
            case 38:
                fragment = new ChallengeTemplateListFragment();
                break;
            case 39:
                fragment = withArguments(new SelectGameCopyFragment(), extras);
                break;
            case 40:
                fragment = withArguments(new VersionListFragment(), extras);
                break;
            case 41:
                fragment = new SettingsDeepStatsFragment();
                break;
            case 42:
                fragment = new SettingsChallengesFragment();
                break;
            case 43:
                fragment = new SettingsTaggingFragment();
                break;
            case 44:
                fragment = new SettingsPowerFragment();
                break;
            case 45:
                // The play data comes as a file URI, or as JSON text that the sender stored on
                // the main activity through setRefObject.
                String dataUri = extras.getString(ReceivePlaysFragment.ARG_DATA_URI);
                // When another instance is the registered main activity, the JSON is taken from
                // that instance's reference object.
                MainActivity mainActivity = AppUtils.getMainActivity() == null ? this : AppUtils.getMainActivity();
                if (dataUri != null) {
                    fragment = ReceivePlaysFragment.newInstance(Uri.parse(dataUri), false);
                } else if (mainActivity.getObjectRef() instanceof String) {
                    fragment = ReceivePlaysFragment.newInstance((String) mainActivity.getObjectRef(), false);
                    // Cleared after it is taken, so the same JSON can't be imported a second time.
                    mainActivity.setRefObject(null);
                }
                // Neither a URI nor JSON text was found, so the import can't go on. The dialog can
                // only be closed through MainActivityImportFailedFinishClickListener.
                if (fragment == null) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.import_failed_dialog_text)
                            .setMessage(R.string.an_error_occurred)
                            .setPositiveButton(R.string.alert_OK, new MainActivityImportFailedFinishClickListener(this))
                            .setCancelable(false)
                            .create().show();
                    return;
                }
                // The sending platform from the request is copied into the fragment's arguments.
                fragment.getArguments().putString(ReceivePlaysFragment.ARG_PLATFORM, extras.getString(ReceivePlaysFragment.ARG_PLATFORM));
                break;
            case 46:
                fragment = withArguments(new GameNotesFragment(), extras);
                break;
            case 47:
                fragment = GamePropertiesFragment.newInstance(extras.getLong("gameId"));
                break;
            case 48:
                fragment = PlayOverviewFragment.newInstance(extras.getLong("playId"), false);
                break;
            default:
                break;
        }
        // Some cases leave no fragment: an unmapped constant, a filter type without a fragment, or
        // challenges not bought after launch. These change nothing.
        if (fragment == null) {
            return;
        }
        // Drawer requests, the first screen and popup activities replace the stack. Every other
        // request is pushed, so back returns to the screen that was showing.
        if (fromMenu || isLaunch || isPopup()) {
            setInitialViewController(fragment, isLaunch);
        } else {
            pushViewController(fragment, true, true, false, false, BACK_STACK_OTHER_ACTIVITY);
        }
    }

    /**
     * The same Bundle becomes the fragment's arguments, so activity keys such as FRAGMENT_TO_VIEW
     * and ARG_FILTER_SETTINGS reach the fragment too.
     */
    private static NavFragment withArguments(NavFragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Set by each image, share or save request, and read when the picker, camera or permission
     * answer returns. A new request replaces the previous listener, so only the latest caller is
     * told the outcome.
     */
    private ImageIntentCallback imageIntentCallback;
    /**
     * The image waiting to be saved until write permission is granted.
     * retrySaveImageToLocalStorage uses it and then clears it.
     */
    private Uri tempFileUri;
    /**
     * The provider URI the camera writes to. It is reset on each original-image request, and
     * onActivityResult uses it when the reply carries no data.
     */
    private Uri outputFileUri;
    /**
     * Kept for openOriginalImageIntent, which may run later, from a dialog button or after a
     * permission grant.
     */
    private boolean imageIntentAllowCamera;
    private boolean imageIntentSkipGalleryCopy;
    /**
     * The system photo picker needs no storage permission. The answer returns through pickMedia or
     * pickMultipleMedia to onMediaPicked or onMultipleMediaPicked.
     */
    private void openImageIntentLibraryImage(boolean allowMultiple) {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        if (allowMultiple) {
            pickMultipleMedia.launch(request);
        } else {
            pickMedia.launch(request);
        }
    }

    /**
     * Opens the document picker, which hands over the original file, together with the camera
     * when the request allows it. Without read access the permission is asked first; the callback
     * then hears permissionGranted or missingPermissions.
     */
    private void openOriginalImageIntent(final MainActivity.ImageIntentCallback callback, boolean readExternalPermissionObtained) {
        imageIntentCallback = callback;
        // When readExternalPermissionObtained is true the check is skipped entirely; the dialog's
        // original-image button passes true.
        if (!readExternalPermissionObtained && ContextCompat.checkSelfPermission(this, readImagesPermission()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{readImagesPermission()}, PERMISSION_REQ_READ_IMAGE);
            return;
        }
        List<Intent> cameraIntents = new ArrayList<>();
        // Cleared first, so a later camera reply can't pick up the file of an earlier request.
        outputFileUri = null;
        if (imageIntentAllowCamera) {
            try {
                // The photo file is created before the camera starts. The camera writes into it
                // through the provider URI, using the read and write grants added below.
                outputFileUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, createImageFile());
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntents.add(cameraIntent);
            } catch (IOException | IllegalArgumentException e) {
                callback.errorOccurred(e.getMessage());
                return;
            }
        }
        Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        documentIntent.setType("image/*");
        documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(documentIntent, getString(R.string.original_image));
        // EXTRA_INITIAL_INTENTS puts the camera next to the document picker in the chooser. The
        // array is empty when the camera isn't allowed.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        startActivityForResult(chooserIntent, ACTIVITY_RESULT_SELECT_PICTURE);
    }

    /**
     * Asks for one image, or several with allowMultiple. allowCamera adds the camera to the
     * original-image route; skipGalleryCopy keeps a new camera photo out of the gallery even when
     * "SaveCopyOfNewPhotosToGallery" is on (images that are not play images). reference 2 (the
     * take-picture button) goes to the camera route at once; with other values, such as
     * AppUtils.IMAGE_FLAG_NO_IMAGE_WIDTH_LIMIT (images are not scaled here), the user chooses
     * between the library and the original image.
     */
    public void openImageIntent(ImageIntentCallback callback, boolean allowCamera, boolean allowMultiple,
            boolean skipGalleryCopy, int reference) {
        imageIntentCallback = callback;
        imageIntentAllowCamera = allowCamera;
        imageIntentSkipGalleryCopy = skipGalleryCopy;
        if (!allowCamera) {
            openImageIntentLibraryImage(allowMultiple);
        } else if (reference == 2) {
            openOriginalImageIntent(callback, false);
        } else {
            // Each dialog button carries allowMultiple or the callback. The original-image button
            // opens the chooser without asking for read permission first.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_image_source)
                    .setPositiveButton(R.string.image_library_button, new MainActivityLibraryImageClickListener(this, allowMultiple))
                    .setNegativeButton(R.string.original_image, new MainActivityOriginalImageClickListener(this, callback))
                    .create().show();
        }
    }

    public static final int ACTIVITY_RESULT_BGG_GAME = 5;

    /**
     * Shows the plays of the tapped game within the challenge's period.
     */
    @Override
    public void onChallengeFragmentInteraction(Game game, Challenge challenge, Challenge.ChallengeCalculations challengeCalculations) {
        FilterSettings filterSettings = new FilterSettings();
        // Without any date bound the settings stay inactive and empty, so every play of the game
        // shows.
        if (challenge.getStartDate() != null || challenge.getEndDate() != null) {
            filterSettings.setFilterActive(true);
            filterSettings.setFilterFromDate(challenge.getStartDate());
            filterSettings.setFilterToDate(challenge.getEndDate());
            filterSettings.setPeriodSelectionFilter(FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal());
            filterSettings.setPeriodSelectionTitle(challenge.getName());
        }
        pushViewController(PlaysFragment.newInstance(game.getId(), null, null, filterSettings), true, true, false, false);
    }


    /**
     * Listener for the image requests. imageSelectionCompleted gets true only for a new camera
     * photo in this app's own file; picked images come with false, after their read grant has been
     * made persistable where possible. missingPermissions answers a refused read, save or share
     * permission.
     */
    public interface ImageIntentCallback {
        void imageSelectionCompleted(Uri imageUri, boolean isImportedImage);
        void imagesSelectionCompleted(List<Uri> imageUri);
        void errorOccurred(String message);
        void permissionGranted();
        void missingPermissions();
    }


    public static final int PERMISSION_REQ_SAVE_IMAGE = 4;
    public static final int PERMISSION_REQ_READ_IMAGE = 6;
    /**
     * Result extras of a selector popup. ARG_SELECTED_OBJECT_TYPE holds the class's simple name,
     * or ARG_OBJECT_TYPE_VERSION for a version. A DataClass sends its id under
     * ARG_SELECTED_OBJECT_ID, and a version sends its JSON under ARG_SELECTED_OBJECT.
     */
    final static public String ARG_SELECTED_OBJECT = "selectedObject";
    final static public String ARG_SELECTED_OBJECT_ID = "selectedObjectId";
    final static public String ARG_SELECTED_OBJECT_TYPE = "selectedObjectType";
    final static public String ARG_REF_OBJECT_ID = "refObjectId";
    final static public String ARG_OBJECT_TYPE_GAME = "Game";
    final static public String ARG_OBJECT_TYPE_LOCATION = "Location";
    final static public String ARG_OBJECT_TYPE_PLAYER = "Player";
    final static public String ARG_OBJECT_TYPE_VERSION = "Version";
    final static public String ARG_OBJECT_TYPE_GAME_COPY = "GameCopy";

    final static public String ARG_IS_FILTER_POPUP = "isFilterPopup";
    final static public String ARG_IS_LAUNCH = "isLaunch";
    /**
     * Set by popupChallengesInfo on the IAPActivity intent.
     */
    final static public String ARG_IS_IAP_POPUP = "isIapPopup";

    private boolean isFilterPopup;
    /**
     * Null when the layout has no drawer; syncActionBarArrowState and onOptionsItemSelected check
     * for that.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * The plays list the open play was chosen from. The PlayListBrowser methods below delegate to
     * it. While it is null they answer as for an empty list: index 0 and no previous or next play.
     * Each VIEW replaces it.
     */
    private PlaysFragment mPlayBrowseSource;

    /**
     * Code of the last drop-down or set selector that answered, returned by getPopReference next
     * to the selection.
     */
    private int selectedItemReference;
    /**
     * The latest selection of each kind. Each pop method returns its own and clears it, so a
     * selection is delivered only once, and null means nothing new was chosen.
     */
    private ArrayList<Player> selectedPlayers;
    private ArrayList<Location> selectedLocations;
    private ArrayList<Game> selectedGames;
    private ArrayList<GameCopy> selectedGameCopies;
    private ArrayList<BGGBoardGameVersion> selectedVersions;
    private SelectableSet selectedSet;
    private List<String> selectedEditableDropDownItems;
    /**
     * A share request kept while write permission is asked for. onRequestPermissionsResult calls
     * sharePlay again with these values and then clears playToShare.
     */
    private Play playToShare = null;
    private boolean playShareTextOnly = false;
    private boolean playShareImageOnly = false;
    /**
     * Ids from EditActivity replies. The play id is taken whatever the result code is; the object
     * id is taken only with RESULT_OK.
     */
    private Long justCreatedPlayId = null;
    private Long justCreatedObjectId = null;

    /**
     * Keeps the drawer icon or back arrow matched to the depth of the back stack. onDestroy
     * removes it.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            MainActivity.this.syncActionBarArrowState();
        }
    };

    /**
     * The layout returned by getContentViewResourceId. The field isn't final, so a subclass can
     * assign another layout.
     */
    int contentLayoutResourceId = nl.pelnotia.boardgamestats.R.layout.activity_main;

    /**
     * Launchers must be registered before the activity is started, which field initializers
     * satisfy. PickMultipleVisualMedia(10) caps a selection at ten images.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(10),
            uris -> onMultipleMediaPicked(this, uris));
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> onMediaPicked(this, uri));

    @Override
    public void setCurrentItemIndex(int ind) {
        if (mPlayBrowseSource != null) {
            mPlayBrowseSource.browseSetCurrentIndex(ind);
        }
    }

    @Override
    public int getCurrentItemIndex() {
        // 0 without a source list, the same value as for the first play of a list.
        return mPlayBrowseSource == null ? 0 : mPlayBrowseSource.browseGetCurrentIndex();
    }

    @Override
    public boolean hasPreviousItem() {
        return mPlayBrowseSource != null && mPlayBrowseSource.browseHasPreviousItem();
    }

    @Override
    public Play getPreviousItem() {
        return mPlayBrowseSource == null ? null : mPlayBrowseSource.browseGetPreviousItem();
    }

    @Override
    public boolean hasNextItem() {
        return mPlayBrowseSource != null && mPlayBrowseSource.browseHasNextItem();
    }

    @Override
    public Play getNextItem() {
        return mPlayBrowseSource == null ? null : mPlayBrowseSource.browseGetNextItem();
    }

    @Override
    public int getPopReference() {
        return selectedItemReference;
    }


    /**
     * Each instance, subclasses included, makes its own BillingDataSource. Only the plain
     * MainActivity observes its purchases.
     */
    BillingDataSource billingDataSource;

    /**
     * Product ids as the store knows them. _lambda$onCreate$0 matches new purchases against the
     * four expansion ids.
     */
    static final String IAP_SKU_CHALLENGES_EXPANSION = "challenges_expansion";
    static final String IAP_SKU_CLOUD_SYNC_ONE_YEAR = "cloud_sync_one_year";
    static final String IAP_SKU_DEEP_STATS_EXPANSION = "deep_stats_expansion";
    static final String IAP_SKU_POWER_EXPANSION = "power_expansion";
    static final String IAP_SKU_TAGGING_EXPANSION = "tagging_expansion";
    static final String IAP_SKU_TIP_1 = "tip_1";
    static final String IAP_SKU_TIP_2 = "tip_2";
    static final String IAP_SKU_TIP_3 = "tip_3";
    static final String IAP_SKU_TIP_4 = "tip_4";

    // SKUs for in-app products
    static final String[] INAPP_SKUS = {IAP_SKU_CHALLENGES_EXPANSION, IAP_SKU_CLOUD_SYNC_ONE_YEAR,
            IAP_SKU_DEEP_STATS_EXPANSION, IAP_SKU_POWER_EXPANSION, IAP_SKU_TAGGING_EXPANSION,
            IAP_SKU_TIP_1, IAP_SKU_TIP_2, IAP_SKU_TIP_3, IAP_SKU_TIP_4};
    // SKUs for subscriptions
    static final String[] SUBSCRIPTION_SKUS = {};
    // in-app SKUs that are consumed automatically
    static final String[] AUTO_CONSUME_SKUS = {IAP_SKU_TIP_1, IAP_SKU_TIP_2, IAP_SKU_TIP_3, IAP_SKU_TIP_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses are screens on top of the main one; they become the main activity only when
        // none exists yet.
        boolean isMainScreen = getClass() == MainActivity.class;
        if (isMainScreen || AppUtils.getMainActivity() == null) {
            AppUtils.setMainActivity(this);
        }
        // The same three product lists go to every instance: the in-app products, the (empty)
        // subscriptions and the tips that are consumed automatically.
        billingDataSource = new BillingDataSource(getApplication(), INAPP_SKUS, SUBSCRIPTION_SKUS, AUTO_CONSUME_SKUS);

        // Without a drawer in the layout, mDrawerToggle stays null.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(mDrawerToggle);
            // syncState matches the toggle icon to whether the drawer is open right now.
            mDrawerToggle.syncState();
        }
        // Runs on every create, so a rotation or a resize that crosses the width limit updates the
        // lock.
        lockDrawerIfNecessary(this, false);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
        // Registers for cloud sync status text, which statusUpdated shows; onDestroy removes the
        // registration.
        AppUtils.addStatusListener(this);

        if (isMainScreen) {
            // The observers are bound to this activity's lifecycle and stop when it is destroyed.
            // Subclass screens don't observe at all.
            billingDataSource.observeNewPurchases().observe(this, new MainActivity$$ExternalSyntheticLambda1(this));
            billingDataSource.observeConsumedPurchases().observe(this, new MainActivity$$ExternalSyntheticLambda2());
        }

        // Only on a fresh start. After recreation the FragmentManager brings back the fragments
        // that were shown.
        if (savedInstanceState == null) {
            handleFragmentSelection(getIntent());
            if (isMainScreen) {
                // The corrections, the introduction and the message check run only on the plain
                // main screen.
                runCorrections();
                BGSIntroduction.doIntroduction(this);
                AppUtils.checkMessages(this, false, false);
                // An edit that the system did not bring back itself is restored after a moment;
                // PlayEditFragment clears the flag when the system restores it first.
                if (AppUtils.getSharedPreferenceBool(this, "shouldRestoreEditPlay", false)) {
                    AppUtils.setSharedPreferenceBool(this, "RestorePlayIfNotRestoredBySystem", true);
                    // MainActivityRestoreEditPlayRunnable checks both flags again when it runs, so
                    // a restore the system made in the meantime takes precedence.
                    new Handler(getMainLooper()).postDelayed(new MainActivityRestoreEditPlayRunnable(this), 1000);
                }
            }
        } else {
            // The intent isn't handled again after recreation, but fields start fresh, so the
            // popup flag is read from it.
            isFilterPopup = getIntent().getBooleanExtra(ARG_IS_FILTER_POPUP, false);
        }
        // Called last, so the icon matches the fragments just shown or restored.
        syncActionBarArrowState();
    }

    /**
     * New purchases switch on the bought expansion, as IAPActivity does, unless a manual override
     * is set for it.
     */
    private void _lambda$onCreate$0(List list) {
        if (list == null) {
            return;
        }
        // Each row holds a product id, the preference flag it switches on, and its manual override
        // key. A non-empty override string leaves the flag as it is.
        String[][] expansions = {
                {IAP_SKU_DEEP_STATS_EXPANSION, "iapDeepStatsActive", "ManualDeepStats"},
                {IAP_SKU_CHALLENGES_EXPANSION, "iapChallengesActive", "ManualChallenges"},
                {IAP_SKU_TAGGING_EXPANSION, "taggingActive", "ManualTagging"},
                {IAP_SKU_POWER_EXPANSION, "powerActive", "ManualPower"}};
        // Products that match no row, such as tips and cloud sync, change nothing here.
        for (Object sku : list) {
            for (String[] expansion : expansions) {
                if (expansion[0].equals(sku) && AppUtils.getSharedPreferenceString(this, expansion[2], "").isEmpty()) {
                    AppUtils.setSharedPreferenceBool(this, expansion[1], true);
                }
            }
        }
        // The drawer is refreshed even when nothing matched.
        AppUtils.updateNavigationDrawer(this);
    }

    /**
     * Auto-consumed products set no flag; they are only logged.
     */
    static void _lambda$onCreate$1(List list) {
        Log.d("MainActivity", "Consumed purchases: " + list);
    }

    /**
     * Clears restore flags whose cache file is gone, so no restore is offered for a play that
     * cannot be read back.
     */
    private void runCorrections() {
        // getFileStreamPath points into the app's private files folder, where the cache files are
        // looked for.
        if (AppUtils.getSharedPreferenceBool(this, "shouldRestoreEditPlay", false)
                && !getFileStreamPath("editPlayCache.bundle").exists()) {
            AppUtils.setSharedPreferenceBool(this, "shouldRestoreEditPlay", false);
        }
        if (AppUtils.getSharedPreferenceBool(this, "HasMinimizedPlay", false)
                && !getFileStreamPath("minimizedPlayCache.bundle").exists()) {
            AppUtils.setSharedPreferenceBool(this, "HasMinimizedPlay", false);
        }
        // The games list and its dropdown pick their groups ("All Games", the collections) by name.
        Group.createInitialGroups(this);
    }

    @Override
    int getContentViewResourceId() {
        return contentLayoutResourceId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home opens the drawer while the drawer icon shows; otherwise it reaches the fragments, which
     * handle it as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes back first, unless it is locked open beside the content; then back
        // goes straight on to the fragments.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START) && !AppUtils.isDrawerIsLocked()) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A HashSet, so adding the same observer twice registers it once, and the notification order
     * is undefined. MainActivityNotifyObserversRunnable walks this set with an iterator, so an observer must not add
     * or remove observers from inside notifyOfChanges, or a ConcurrentModificationException
     * follows.
     */
    private Set<NotificationObserver> observers = new HashSet<NotificationObserver>();

    /**
     * updatedObjects passes through from notifyObservers unchanged.
     */
    public interface NotificationObserver {
        public void notifyOfChanges(List<Integer> updatedObjects);
    }

    public void addObserver(NotificationObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(NotificationObserver observer) {
        observers.remove(observer);
    }

    /**
     * Can be called from any thread. The walk over the observers runs on the UI thread, at once if
     * the caller is already on it, so observers may touch views.
     */
    public void notifyObservers(final List<Integer> updatedObserverViews) {
        runOnUiThread(new MainActivityNotifyObserversRunnable(this, updatedObserverViews));
    }


    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate, so status updates and back-stack changes stop
        // reaching an activity that is gone.
        AppUtils.removeStatusListener(this);
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so later getIntent calls, such as the one in
        // filterSettingsForSelection, see the new request.
        setIntent(intent);
        handleFragmentSelection(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is rebuilt on every return to this screen.
        AppUtils.updateNavigationDrawer(this);
        syncActionBarArrowState();
        if (getClass() == MainActivity.class) {
            // Only the plain main screen checks the sync status. A positive result refreshes the
            // current fragment through MainActivitySyncRefreshHandler.
            AppUtils.checkSyncStatus(this, new MainActivitySyncRefreshHandler(this));
        }
    }

    /**
     * Runs on the UI thread with the outcome of a QR link: the plays open for import, or the
     * failure is shown.
     */
    private void showQrCodeResult(final String qrCode,
                                  final boolean readCompleted, final byte[] zipContent,
                                  final String failureMessage) {
        // A failed read, missing data or content that can't be decoded all end in the alert. The
        // reader's own message is preferred over the generic text.
        JSONObject json = readCompleted && zipContent != null ? handleQrData(zipContent) : null;
        if (json != null) {
            pushViewController(ReceivePlaysFragment.newInstance(json.toString(), true), true, true, false, false, BACK_STACK_OTHER_ACTIVITY);
        } else {
            Log.d(getClass().getName(), "Could not read QR code " + qrCode);
            displayAlert(getString(R.string.alert_title_loading_details),
                    failureMessage != null ? failureMessage : getString(R.string.invalid_link_or_qr_code));
        }
    }

    private void onQrCodeRead(final String qrCode, boolean readCompleted, String failureMessage,
                              byte[] zipContent, int errorCode) {
        // errorCode isn't passed on. The outcome is moved to the UI thread, where the dialog and
        // the fragment change must run.
        runOnUiThread(new MainActivityQrCodeResultRunnable(this, qrCode, readCompleted, zipContent, failureMessage));
    }

    /**
     * QR payloads are the play file JSON, raw-deflated (AppUtils.compressString).
     */
    public JSONObject handleQrData(byte[] data) {
        String json = AppUtils.uncompressString(data);
        if (json == null) {
            return null;
        }
        try {
            // Any parse error gives null, which showQrCodeResult reports as an invalid link or QR
            // code.
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.d(getClass().getName(), "QR data is not JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Edit screens report a new play under "createdPlayId" and other new objects under
     * "createdObjectId"; the pop methods hand them to the screen that resumes. The image chooser
     * returns a camera photo (no data, the file is outputFileUri) or picked documents.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == ACTIVITY_RESULT_PLAY_SAVED || requestCode == ACTIVITY_RESULT_OBJECT_CREATED) {
            if (imageReturnedIntent != null && imageReturnedIntent.hasExtra("createdPlayId")) {
                justCreatedPlayId = imageReturnedIntent.getLongExtra("createdPlayId", -1L);
            }
            if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.hasExtra("createdObjectId")) {
                justCreatedObjectId = imageReturnedIntent.getLongExtra("createdObjectId", 0L);
            }
        } else if (requestCode == ACTIVITY_RESULT_SELECT_PICTURE && resultCode == RESULT_OK && imageIntentCallback != null) {
            // Camera replies may come with no intent, or with an intent that has no data. Any of
            // the three signs counts as a camera photo, whose file is outputFileUri.
            boolean isCamera = imageReturnedIntent == null
                    || MediaStore.ACTION_IMAGE_CAPTURE.equals(imageReturnedIntent.getAction())
                    || (imageReturnedIntent.getData() == null && imageReturnedIntent.getClipData() == null);
            if (isCamera) {
                // outputFileUri is null when the camera wasn't offered. It is also null after
                // recreation, because the field isn't saved.
                if (outputFileUri == null) {
                    imageIntentCallback.errorOccurred(getString(R.string.an_error_occurred));
                    return;
                }
                // The gallery copy is made before the callback runs. On older Android it may ask
                // for write permission first; the copy is then retried later, while the callback
                // goes on with the app's own file.
                if (!imageIntentSkipGalleryCopy && AppUtils.getSharedPreferenceBool(this, "SaveCopyOfNewPhotosToGallery", false)) {
                    saveImageToLocalStorage(outputFileUri, false, getString(R.string.title_play_image) + " "
                            + new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date()));
                }
                imageIntentCallback.imageSelectionCompleted(outputFileUri, true);
            } else if (imageReturnedIntent.getClipData() != null && imageReturnedIntent.getClipData().getItemCount() > 1) {
                List<Uri> uris = new ArrayList<>();
                for (int i = 0; i < imageReturnedIntent.getClipData().getItemCount(); i++) {
                    uris.add(keepReadAccess(imageReturnedIntent.getClipData().getItemAt(i).getUri()));
                }
                imageIntentCallback.imagesSelectionCompleted(uris);
            } else {
                // The data URI is preferred. ClipData is used only when the data is null, and
                // isCamera has already ruled out both being null.
                Uri uri = imageReturnedIntent.getData() != null ? imageReturnedIntent.getData()
                        : imageReturnedIntent.getClipData().getItemAt(0).getUri();
                imageIntentCallback.imageSelectionCompleted(keepReadAccess(uri), false);
            }
        }
    }

    /**
     * Picked images may be linked to a play instead of copied, so the read grant is kept when the
     * provider allows it.
     */
    private Uri keepReadAccess(Uri uri) {
        try {
            // Only providers that offer persistable grants, such as the document picker, accept
            // this. Others throw a SecurityException, which is logged, and the URI is still
            // returned.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.d(getClass().getName(), "No persistable permission for " + uri);
        }
        return uri;
    }

    private static String readImagesPermission() {
        // Android 13 (TIRAMISU) replaced READ_EXTERNAL_STORAGE with READ_MEDIA_IMAGES for reading
        // images.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean needsWritePermission() {
        // From Android 10 (Q) an insert into the MediaStore needs no storage permission, so only
        // older versions ask.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request gives empty arrays, which count as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_REQ_SHARE_PLAY) {
            if (granted && playToShare != null) {
                sharePlay(playToShare, true, playShareTextOnly, playShareImageOnly, imageIntentCallback);
            } else if (!granted && imageIntentCallback != null) {
                imageIntentCallback.missingPermissions();
            }
            // Cleared in every case, so a later, unrelated grant can't share the play again.
            playToShare = null;
        } else if (requestCode == PERMISSION_REQ_SAVE_IMAGE) {
            if (granted) {
                // Only the save in tempFileUri is retried; the callback isn't told that it
                // succeeded.
                retrySaveImageToLocalStorage();
            } else if (imageIntentCallback != null) {
                imageIntentCallback.missingPermissions();
            }
        } else if (requestCode == PERMISSION_REQ_READ_IMAGE) {
            // imageIntentCallback is null when getReadExternalStoragePermission asked, which leads
            // to the refresh branch below.
            if (imageIntentCallback != null) {
                if (granted) {
                    imageIntentCallback.permissionGranted();
                } else {
                    imageIntentCallback.missingPermissions();
                }
            } else if (granted && currentFragment != null && currentFragment.getActivity() != null) {
                // images that showed as not allowed load now
                currentFragment.onResume();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        handleNavigationItemSelected(item.getItemId());
        // Returning true shows the item as selected in the drawer.
        return true;
    }

    /**
     * On a wide screen the drawer stays open beside the content (not while a play is edited), and
     * AppUtils.isDrawerIsLocked() tells the screens so.
     */
    public static void lockDrawerIfNecessary(Activity activity, boolean isPlayEdit) {
        // 840dp is the start of the expanded width class: a 600dp-wide window stays unlocked, and
        // a 900dp-wide one locks, except while a play is being edited.
        boolean lock = !isPlayEdit && activity.getResources().getConfiguration().screenWidthDp >= 840;
        AppUtils.setDrawerIsLocked(lock);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer == null) {
            return;
        }
        drawer.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED);
        // The first child of the DrawerLayout is the content. The start margin of drawerMargin
        // keeps it from lying under the locked drawer, and it goes back to 0 when the drawer
        // unlocks.
        View content = drawer.getChildAt(0);
        if (content != null && content.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            params.setMarginStart(lock ? (int) activity.getResources().getDimension(R.dimen.drawerMargin) : 0);
            content.setLayoutParams(params);
        }
    }

    /**
     * CREATE, EDIT and VIEW open the editor or overview of the object. Selections are kept for the
     * pop methods; in a selector popup they go back to the caller as the activity result instead:
     * a single choice under ACTIVITY_RESULT_OBJECT_SELECTED, a changed filter selection as
     * updated filter settings.
     */
    @Override
    public void onSelectableListFragmentInteraction(Class itemClass, List selectedItem, String previous, AppUtils.NavigationAction forwardOrCycle) {
        // Only the first item drives CREATE, EDIT and VIEW. An empty or null list gives null, and
        // then EDIT, VIEW and VIEW_AND_CREATE_PLAY do nothing, while CREATE still opens an empty
        // editor.
        Object item = selectedItem == null || selectedItem.isEmpty() ? null : selectedItem.get(0);
        switch (forwardOrCycle) {
            case CREATE: {
                Bundle extras = new Bundle();
                if (itemClass == Game.class) {
                    extras.putSerializable(FRAGMENT_TO_VIEW, FragmentToView.EDIT_GAME);
                    // For a game the item, when Serializable, becomes the default status of the
                    // new game.
                    if (item instanceof Serializable) {
                        extras.putSerializable(GameEditFragment.ARG_DEFAULT_STATUS, (Serializable) item);
                    }
                } else if (itemClass == Player.class) {
                    extras.putSerializable(FRAGMENT_TO_VIEW, FragmentToView.EDIT_PLAYER);
                } else if (itemClass == Location.class) {
                    extras.putSerializable(FRAGMENT_TO_VIEW, FragmentToView.EDIT_LOCATION);
                } else {
                    // Only games, players and locations can be created from a list.
                    return;
                }
                if (previous != null) {
                    extras.putString(FRAGMENT_ARG_SUGGESTED_NAME, previous);
                }
                // The new object's id comes back under createdObjectId through onActivityResult
                // and popNewCreatedObjectId.
                startActivityForResult(new Intent(this, EditActivity.class).putExtras(extras), ACTIVITY_RESULT_OBJECT_CREATED);
                break;
            }
            case EDIT:
                if (item instanceof Game) {
                    startEditActivity(FragmentToView.EDIT_GAME, "gameId", ((Game) item).getId());
                } else if (item instanceof Player) {
                    startEditActivity(FragmentToView.EDIT_PLAYER, "playerId", ((Player) item).getId());
                } else if (item instanceof Location) {
                    startEditActivity(FragmentToView.EDIT_LOCATION, "locationId", ((Location) item).getId());
                }
                break;
            case VIEW:
                if (item instanceof Game) {
                    onPlaysFragmentInteraction((Game) item, forwardOrCycle);
                } else if (item instanceof Player) {
                    onPlaysFragmentInteraction((Player) item, forwardOrCycle);
                } else if (item instanceof Location) {
                    // A location opens the plays list filtered to that location.
                    pushViewController(PlaysFragment.newInstance(null, null, ((Location) item).getId(), null), true, true, false, false);
                }
                break;
            case VIEW_AND_CREATE_PLAY:
                if (item instanceof Game) {
                    PlaysFragment fragment = PlaysFragment.newInstance(((Game) item).getId(), null, null, null);
                    fragment.getArguments().putBoolean("addPlay", true);
                    pushViewController(fragment, true, true, false, false);
                }
                break;
            case SELECTED:
            case SELECTION_CHANGED:
                storeSelection(itemClass, selectedItem);
                // A selector popup is a popup whose list is still its only screen, with nothing
                // pushed above it.
                boolean isSelectorPopup = isPopup() && getSupportFragmentManager().getBackStackEntryCount() == 0;
                if (isSelectorPopup && forwardOrCycle == AppUtils.NavigationAction.SELECTED) {
                    Intent result = new Intent();
                    result.putExtra(ARG_SELECTED_OBJECT_TYPE, itemClass == BGGBoardGameVersion.class ? ARG_OBJECT_TYPE_VERSION : itemClass.getSimpleName());
                    if (item instanceof DataClass) {
                        result.putExtra(ARG_SELECTED_OBJECT_ID, ((DataClass) item).getId());
                    } else if (item instanceof BGGBoardGameVersion) {
                        result.putExtra(ARG_SELECTED_OBJECT, ((BGGBoardGameVersion) item).jsonValue());
                    }
                    // Filter settings go with the choice too, so a caller that opened the list as
                    // a filter can read them.
                    result.putExtra(ARG_FILTER_SETTINGS, filterSettingsForSelection(itemClass, selectedItem));
                    // The result code is ACTIVITY_RESULT_OBJECT_SELECTED (9), not RESULT_OK, so
                    // callers must check for that code.
                    setResult(ACTIVITY_RESULT_OBJECT_SELECTED, result);
                    finish();
                } else if (isSelectorPopup) {
                    // Each change updates the pending result without closing the popup, so going
                    // back returns the latest selection.
                    setResult(RESULT_OK, new Intent().putExtra(ARG_FILTER_SETTINGS, filterSettingsForSelection(itemClass, selectedItem)));
                } else if (forwardOrCycle == AppUtils.NavigationAction.SELECTED) {
                    // back to the screen that asked, after the tap has been handled
                    new Handler(getMainLooper()).post(new MainActivityPopBackStackRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The id is optional; without it the editor gets no id key. Replies come back under
     * ACTIVITY_RESULT_OBJECT_CREATED.
     */
    private void startEditActivity(FragmentToView fragmentToView, String idKey, Long id) {
        Bundle extras = new Bundle();
        extras.putSerializable(FRAGMENT_TO_VIEW, fragmentToView);
        if (id != null) {
            extras.putLong(idKey, id);
        }
        startActivityForResult(new Intent(this, EditActivity.class).putExtras(extras), ACTIVITY_RESULT_OBJECT_CREATED);
    }

    /**
     * Copies the list, so later changes in the fragment don't alter the stored selection. Null
     * becomes an empty list, which means "nothing chosen" rather than "no answer". Other classes
     * are not stored.
     */
    private void storeSelection(Class itemClass, List items) {
        if (itemClass == Player.class) {
            selectedPlayers = items == null ? new ArrayList<Player>() : new ArrayList<Player>(items);
        } else if (itemClass == Location.class) {
            selectedLocations = items == null ? new ArrayList<Location>() : new ArrayList<Location>(items);
        } else if (itemClass == Game.class) {
            selectedGames = items == null ? new ArrayList<Game>() : new ArrayList<Game>(items);
        } else if (itemClass == GameCopy.class) {
            selectedGameCopies = items == null ? new ArrayList<GameCopy>() : new ArrayList<GameCopy>(items);
        } else if (itemClass == BGGBoardGameVersion.class) {
            selectedVersions = items == null ? new ArrayList<BGGBoardGameVersion>() : new ArrayList<BGGBoardGameVersion>(items);
        }
    }

    /**
     * The filter settings the selector popup was opened with, with the chosen ids of the list's
     * kind put in.
     */
    private FilterSettings filterSettingsForSelection(Class itemClass, List items) {
        FilterSettings filterSettings = (FilterSettings) getIntent().getSerializableExtra(ARG_FILTER_SETTINGS);
        // Cloned, so the launching intent's settings stay as they were.
        filterSettings = filterSettings == null ? new FilterSettings() : filterSettings.clone();
        ArrayList<Long> ids = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                // Items that aren't a DataClass add no id. For game copies and versions no filter
                // field is set, so the settings come back unchanged.
                if (item instanceof DataClass) {
                    ids.add(((DataClass) item).getId());
                }
            }
        }
        if (itemClass == Player.class) {
            filterSettings.setFilteredPlayerIds(ids);
        } else if (itemClass == Location.class) {
            filterSettings.setFilteredLocationIds(ids);
        } else if (itemClass == Game.class) {
            filterSettings.setFilteredGameIds(ids);
        }
        return filterSettings;
    }

    @Override
    public void onPlaysFragmentInteraction(Game game, AppUtils.NavigationAction action) {
        // The action is ignored: any game with an id opens its overview activity.
        if (game == null || game.getId() == null) {
            return;
        }
        Intent intent = new Intent(this, GameOverviewActivity.class);
        intent.putExtra("gameId", game.getId());
        startActivity(intent);
    }

    @Override
    public void onPlaysFragmentInteraction(Player player, AppUtils.NavigationAction action) {
        // The same as for games: any player with an id opens the player overview activity.
        if (player == null || player.getId() == null) {
            return;
        }
        Intent intent = new Intent(this, PlayerOverviewActivity.class);
        intent.putExtra("playerId", player.getId());
        startActivity(intent);
    }

    @Override
    public void onPlaysFragmentInteraction(Challenge challenge, AppUtils.NavigationAction action, long[] playIds) {
        pushViewController(ChallengeOverviewFragment.newInstance(challenge.getId(), playIds), true, true, false, false);
    }

    @Override
    public void onPlayExpansionsFragmentInteraction(Play play, AppUtils.NavigationAction forwardOrCycle) {
        pushViewController(PlayedExpansionsFragment.newInstance(play.getId()), true, true, false, false);
    }

    /**
     * VIEW opens the play; from a plays list, browsing then walks that list starting at
     * borderLocation. EDIT and CREATE open the play editor, whose result comes back as
     * ACTIVITY_RESULT_PLAY_SAVED. A new play restores a minimized one first, and otherwise copies
     * the given play: its players and location, and with isRefCurrentPlay also its game.
     */
    @Override
    public void onPlaysFragmentInteraction(Play play, boolean isRefCurrentPlay, AppUtils.NavigationAction action,
                                           PlaysFragment playsFragment, int borderLocation) {
        if (action == AppUtils.NavigationAction.VIEW) {
            if (play == null || play.getId() == null) {
                return;
            }
            // Replaced even with null, so browsing stops when a play is opened from somewhere
            // other than a list.
            mPlayBrowseSource = playsFragment;
            if (playsFragment != null) {
                // borderLocation becomes the list's current index, where previous and next start.
                playsFragment.browseSetCurrentIndex(borderLocation);
            }
            pushViewController(PlayOverviewFragment.newInstance(play.getId(), playsFragment != null), true, true, false, false);
            return;
        }
        Bundle extras = new Bundle();
        extras.putSerializable(FRAGMENT_TO_VIEW, FragmentToView.EDIT_PLAY);
        if (action == AppUtils.NavigationAction.EDIT) {
            if (play == null || play.getId() == null) {
                return;
            }
            extras.putLong("playId", play.getId());
        } else if (action == AppUtils.NavigationAction.CREATE) {
            // A minimized, unfinished play comes first; the given play is then ignored.
            if (AppUtils.getSharedPreferenceBool(this, "HasMinimizedPlay", false)) {
                extras.putBoolean("restoreMinimizedPlay", true);
            } else if (play != null && play.getId() != null && play.getId() != 0) {
                extras.putLong("copyPlayId", play.getId());
                extras.putBoolean("copyGame", isRefCurrentPlay);
            } else if (play != null && play.getPlayedGameId() != null) {
                extras.putLong("copyGameId", play.getPlayedGameId());
                extras.putBoolean("copyGame", true);
            }
        } else {
            // Any other action opens nothing.
            return;
        }
        startActivityForResult(new Intent(this, EditActivity.class).putExtras(extras), ACTIVITY_RESULT_PLAY_SAVED);
    }

    @Override
    public void onSetRating(BigDecimal rating, boolean isOverallRating) {
        // Passed on only while the games list shows; otherwise the rating is dropped.
        if (currentFragment instanceof GamesFragment) {
            ((GamesFragment) currentFragment).onSetRating(rating, isOverallRating);
        }
    }

    @Override
    public ArrayList<Player> popSelectedPlayers() {
        ArrayList<Player> result = selectedPlayers;
        selectedPlayers = null;
        return result;
    }

    @Override
    public ArrayList<Location> popSelectedLocations() {
        ArrayList<Location> result = selectedLocations;
        selectedLocations = null;
        return result;
    }

    @Override
    public ArrayList<Game> popSelectedGames() {
        ArrayList<Game> result = selectedGames;
        selectedGames = null;
        return result;
    }

    @Override
    public ArrayList<GameCopy> popSelectedGameCopies() {
        ArrayList<GameCopy> result = selectedGameCopies;
        selectedGameCopies = null;
        return result;
    }

    @Override
    public ArrayList<BGGBoardGameVersion> popSelectedVersions() {
        ArrayList<BGGBoardGameVersion> result = selectedVersions;
        selectedVersions = null;
        return result;
    }

    @Override
    public ArrayList<String> popSelectedOptions() {
        // Handed over as a new list, and the stored one is cleared.
        ArrayList<String> result = selectedEditableDropDownItems == null ? null : new ArrayList<>(selectedEditableDropDownItems);
        selectedEditableDropDownItems = null;
        return result;
    }

    @Override
    public SelectableSet popSelectedSet() {
        SelectableSet result = selectedSet;
        selectedSet = null;
        return result;
    }

    /**
     * Null means nothing new since the last call. onActivityResult fills it from an EditActivity
     * reply.
     */
    public Long popNewCreatedObjectId() {
        Long result = justCreatedObjectId;
        justCreatedObjectId = null;
        return result;
    }

    public Long popNewCreatedPlayId() {
        Long result = justCreatedPlayId;
        justCreatedPlayId = null;
        return result;
    }

    /**
     * A single choice closes the drop-down; with multiple choice the list is kept until the user
     * goes back.
     */
    @Override
    public void onEditableDropDownInteraction(final List<String> listItems, AppUtils.NavigationAction action, int resultCodeReference) {
        // Copied, so later edits in the drop-down don't change what is handed over.
        selectedEditableDropDownItems = listItems == null ? null : new ArrayList<>(listItems);
        selectedItemReference = resultCodeReference;
        if (action == AppUtils.NavigationAction.SELECTED) {
            new Handler(getMainLooper()).post(new MainActivityPopBackStackRunnable(this));
        }
    }

    @Override
    public void onSetSelectorInteraction(SelectableSet item, AppUtils.NavigationAction action, int resultCodeReference) {
        // Only stored; the selector stays open, and the receiving screen takes the set with
        // popSelectedSet.
        selectedSet = item;
        selectedItemReference = resultCodeReference;
    }

    /**
     * Shares the play as text, with its first image unless textOnly. imageOnly shares the image
     * and puts the text on the clipboard. The image goes through the MediaStore, which on Android
     * 9 and lower needs the storage permission first.
     */
    public void sharePlay(Play plays, boolean persistent, boolean textOnly, boolean imageOnly,
                          ImageIntentCallback requestingCallback) {
        imageIntentCallback = requestingCallback;
        String text = shareText(plays);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A play without images is always shared as text, even when imageOnly is asked.
        if (textOnly || plays.getPlayImages().isEmpty()) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getString(R.string.social_share_menu_item)));
            return;
        }
        if (needsWritePermission()) {
            // Kept for onRequestPermissionsResult, which calls sharePlay again with the same flags
            // once write permission is granted.
            playToShare = plays;
            playShareTextOnly = textOnly;
            playShareImageOnly = imageOnly;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQ_SHARE_PLAY);
            return;
        }
        shareImageViaMediaStore(plays, text, imageOnly, intent);
    }

    private String shareText(Play play) {
        // Example: a game, a date and three scores of which one has no player give the played-x
        // text with the game's hashtag, the on-date text, ", " with the n-players text for 2, and
        // " #bgstats" at the end.
        String game = play.getPlayedGame() == null ? "" : "#" + AppUtils.hashTagCompatibleName(play.getPlayedGame().getName());
        StringBuilder builder = new StringBuilder(String.format(getString(R.string.share_string_played_x), game));
        if (play.getPlayDateTime() != null) {
            // DateFormat.MEDIUM follows the device locale.
            builder.append(" ").append(String.format(getString(R.string.share_string_on_datex),
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(play.getPlayDateTime())));
        }
        int playerCount = 0;
        for (Play.PlayerScore score : play.getScores()) {
            if (score.getPlayer() != null) {
                playerCount++;
            }
        }
        // Only scores with a player count: one counts as solo, and none adds no player text.
        if (playerCount == 1) {
            builder.append(", ").append(getString(R.string.share_string_solo));
        } else if (playerCount > 1) {
            builder.append(", ").append(String.format(getString(R.string.share_text_with_n_players), playerCount));
        }
        return builder.append(" #bgstats").toString();
    }

    private void shareImageViaMediaStore(Play play, String text, boolean imageOnly, Intent intent) {
        // Only the first image is shared. It is copied into the gallery, scaled to the screen, and
        // that gallery URI is what gets shared.
        Uri imageUri = saveImageToLocalStorage(Uri.parse(play.getPlayImages().get(0)), true, getString(R.string.title_play_image) + " "
                + new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date()));
        if (imageUri == null) {
            if (imageIntentCallback != null) {
                imageIntentCallback.errorOccurred(getString(R.string.an_error_occurred));
            }
            return;
        }
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (imageOnly) {
            // With imageOnly the text goes to the clipboard, with a toast, instead of EXTRA_TEXT.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("#bgstats", text));
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.social_share_menu_item)));
    }

    /**
     * Saves a JPEG copy of the image in the gallery (Pictures/&lt;app name&gt;) as
     * fileOrAlbumName + ".jpg", scaled to the screen with resizeAfterSaving. Returns the
     * gallery URI, or null when it failed or the storage permission is asked first; the save is
     * then retried once the permission is granted.
     */
    public Uri saveImageToLocalStorage(Uri uri, boolean resizeAfterSaving, String fileOrAlbumName) {
        if (needsWritePermission()) {
            // Only one pending save is kept; a second request before the answer replaces the first
            // URI.
            tempFileUri = uri;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQ_SAVE_IMAGE);
            return null;
        }
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            bitmap = bitmap == null ? null : ImageLoader.rotateImageIfRequired(this, bitmap, uri);
            if (bitmap == null) {
                return null;
            }
            if (resizeAfterSaving) {
                bitmap = AppUtils.scaleToScreen(this, bitmap);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileOrAlbumName + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Before Android 10 the RELATIVE_PATH column doesn't exist, so no folder is given
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
            }
            Uri galleryUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (galleryUri == null) {
                return null;
            }
            OutputStream out = getContentResolver().openOutputStream(galleryUri);
            if (out == null) {
                return null;
            }
            try {
                // Quality 90 out of 100; the finally block closes the stream even when compress
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return galleryUri;
        } catch (IOException | SecurityException e) {
            Log.d(getClass().getName(), "Could not save image " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The retry saves the image unscaled under a new timestamp name; the scaling and the name of
     * the first call are not kept.
     */
    private void retrySaveImageToLocalStorage() {
        if (tempFileUri != null) {
            Uri uri = tempFileUri;
            tempFileUri = null;
            saveImageToLocalStorage(uri, false, getString(R.string.title_play_image) + " "
                    + new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date()));
        }
    }

    private void restoreEditPlay() {
        // Cleared first, so the delayed runnable or a second call can't open the editor twice.
        AppUtils.setSharedPreferenceBool(this, "RestorePlayIfNotRestoredBySystem", false);
        Bundle extras = new Bundle();
        extras.putSerializable(FRAGMENT_TO_VIEW, FragmentToView.EDIT_PLAY);
        extras.putBoolean("restoreEditPlay", true);
        startActivityForResult(new Intent(this, EditActivity.class).putExtras(extras), ACTIVITY_RESULT_PLAY_SAVED);
    }

    @Override
    public void onShowFilterPopup(FilterRule.FilterType filterType) {
        // The popup's handler is stored on whichever of the three screens is showing; other
        // screens ignore the request.
        if (currentFragment instanceof GamesFragment) {
            GamesFragment fragment = (GamesFragment) currentFragment;
            fragment.setFilterHandler(GamesFragment.showFilterPopup(this, fragment, fragment.getActiveFilter(), filterType));
        } else if (currentFragment instanceof ChallengeEditFragment) {
            ChallengeEditFragment fragment = (ChallengeEditFragment) currentFragment;
            fragment.setFilterHandler(GamesFragment.showFilterPopup(this, fragment, fragment.getActiveFilter(), filterType));
        } else if (currentFragment instanceof ChallengeTemplateSettingsFragment) {
            ChallengeTemplateSettingsFragment fragment = (ChallengeTemplateSettingsFragment) currentFragment;
            fragment.setFilterHandler(GamesFragment.showFilterPopup(this, fragment, fragment.getActiveFilter(), filterType));
        }
    }

    @Override
    public void statusUpdated(String textStatus) {
        // Cloud Service Status
        TextView txtCloudSyncStatus = findViewById(R.id.cloudSyncStatus);
        ProgressBar prgCloudSyncStatus = findViewById(R.id.progressBar);
        AppUtils.displayCloudSyncStatus(this, prgCloudSyncStatus, txtCloudSyncStatus, textStatus);
    }

    public void getReadExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, readImagesPermission()) != PackageManager.PERMISSION_GRANTED) {
            // Asks without an image request. The callback is cleared, so the answer takes the
            // branch that refreshes the current fragment. Nothing happens when the permission is
            // already held.
            imageIntentCallback = null;
            ActivityCompat.requestPermissions(this, new String[]{readImagesPermission()}, PERMISSION_REQ_READ_IMAGE);
        }
    }

    @Override
    public void onGameCopyStatusEditFragmentUpdated(List<Long> gameCopyIds) {
        if (currentFragment instanceof GamesFragment) {
            ((GamesFragment) currentFragment).gameCopyStatusEditFragmentUpdated(gameCopyIds);
        }
    }

    /**
     * Exports the plays to a play file and opens QRActivity (MainActivityQrPlaysExportCallback), which shares the
     * file through a QR code.
     */
    public static void createPlaysQR(Activity activity, List<Play> plays, ProgressBar progressBar) {
        // Static and takes any Activity. The export runs through ImportExportHelper and ends in
        // MainActivityQrPlaysExportCallback, which also hides the progress bar.
        Uri uri = createPlaysFileUri(activity);
        if (uri == null) {
            AppUtils.displayAlert(activity, activity.getString(R.string.exporting_dialog_title),
                    activity.getString(R.string.export_failed_dialog_text), activity.getString(R.string.alert_OK), null);
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // A copy of the list is exported, while the callback keeps the original list for the play
        // count and location.
        new ImportExportHelper().exportJsonToFile(activity, new ArrayList<>(plays), uri,
                new MainActivityQrPlaysExportCallback(progressBar, activity, plays, uri));
    }

    /**
     * Exports the plays to a play file and offers it to other apps (MainActivitySendPlaysExportCallback).
     */
    public void sendPlays(List<Play> plays, ProgressBar progressBar) {
        // The same steps as createPlaysQR, but the failure alert comes from this activity's
        // displayAlert.
        Uri uri = createPlaysFileUri(this);
        if (uri == null) {
            displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_failed_dialog_text));
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new ImportExportHelper().exportJsonToFile(this, new ArrayList<>(plays), uri,
                new MainActivitySendPlaysExportCallback(this, progressBar, uri));
    }

    /**
     * A new "BGStatsPlays-yyMMddHHmmss.bgsplay" file in cache/play_files/, as a FileProvider URI.
     */
    private static Uri createPlaysFileUri(Context context) {
        File dir = new File(context.getCacheDir(), "play_files");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name has one-second resolution. createNewFile leaves an existing file in place, so a
        // second export within the same second gets the same URI.
        File file = new File(dir, "BGStatsPlays-" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()) + ".bgsplay");
        try {
            file.createNewFile();
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        } catch (IOException | IllegalArgumentException e) {
            Log.d("MainActivity", "Could not create play file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onCollectionGroupSelected(CollectionDropdownFragment.CollectionDropDownItem item) {
        // The games list gets collectionGroupSelected, the other lists and the challenge editor
        // get tagSelected, and any other screen ignores the item.
        if (currentFragment instanceof GamesFragment) {
            ((GamesFragment) currentFragment).collectionGroupSelected(item);
        } else if (currentFragment instanceof PlaysFragment) {
            ((PlaysFragment) currentFragment).tagSelected(item);
        } else if (currentFragment instanceof PlayersFragment) {
            ((PlayersFragment) currentFragment).tagSelected(item);
        } else if (currentFragment instanceof LocationsFragment) {
            ((LocationsFragment) currentFragment).tagSelected(item);
        } else if (currentFragment instanceof ChallengeEditFragment) {
            ((ChallengeEditFragment) currentFragment).tagSelected(item);
        }
    }

    @Override
    public void onChallengesListFragmentInteraction(Challenge challenge) {
        if (challenge == null || challenge.getId() == null) {
            return;
        }
        pushViewController(ChallengeOverviewFragment.newInstance(challenge.getId(), null), true, true, false, false);
    }

    @Override
    public void onReceivePlaysFragmentInteraction() {
        // After an import the plays list replaces the whole stack, the import screen included.
        setInitialViewController(getPlaysFragment(), false);
    }

    public void popupChallengesInfo() {
        // Open CC expansion information popup
        Intent intent = new Intent(this, IAPActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(FRAGMENT_TO_VIEW, FragmentToView.CHALLENGES_EXPANSION);
        bundle.putBoolean(ARG_IS_IAP_POPUP, true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onShowAdvancedFilter() {
        // The challenge editor shows the advanced filter itself; the two other screens go through
        // GamesFragment.displayAdvancedFilter with their active filter.
        if (currentFragment instanceof GamesFragment) {
            GamesFragment.displayAdvancedFilter(this, currentFragment, ((GamesFragment) currentFragment).getActiveFilter());
        } else if (currentFragment instanceof ChallengeEditFragment) {
            ((ChallengeEditFragment) currentFragment).displayAdvancedFilter();
        } else if (currentFragment instanceof ChallengeTemplateSettingsFragment) {
            GamesFragment.displayAdvancedFilter(this, currentFragment, ((ChallengeTemplateSettingsFragment) currentFragment).getActiveFilter());
        }
    }

    @Override
    public void onAddRule(MenuItem menuItem) {
        if (currentFragment instanceof FilterAdvancedFragment) {
            ((FilterAdvancedFragment) currentFragment).handleAddRule(menuItem);
        }
    }

    @Override
    public void onSetSort(MenuItem menuItem) {
        if (currentFragment instanceof GamesFragment) {
            ((GamesFragment) currentFragment).handleSetSort(menuItem);
        }
    }

    @Override
    public void onUpdateFilter(final FilterDefinition updatedDefinition) {
        // The new definition goes only to the screen that is showing; it is lost if none of the
        // three is.
        if (currentFragment instanceof GamesFragment) {
            ((GamesFragment) currentFragment).setActiveFilter(updatedDefinition);
        } else if (currentFragment instanceof ChallengeEditFragment) {
            ((ChallengeEditFragment) currentFragment).setActiveFilter(updatedDefinition);
        } else if (currentFragment instanceof ChallengeTemplateSettingsFragment) {
            ((ChallengeTemplateSettingsFragment) currentFragment).setActiveFilter(updatedDefinition);
        }
    }

    @Override
    public void onUpdateViewSettings(boolean isExpanded, boolean isGridView, JSONObject viewSettings, boolean shouldSyncGames) {
        // Passed on only while the games list shows.
        if (currentFragment instanceof GamesFragment) {
            ((GamesFragment) currentFragment).updateViewSettings(isExpanded, isGridView, viewSettings, shouldSyncGames);
        }
    }

    /**
     * Challenge passes the stored calculations and then the new ones. A challenge that reaches
     * 100% with them is announced; an h-index challenge then moves on to the next h-index
     * (MainActivityNextHIndexCallback).
     */
    public void checkChallengeForCompletion(final Challenge item, Challenge.ChallengeCalculations storedCalculations, Challenge.ChallengeCalculations newCalculations) {
        // Only the crossing triggers an alert: stored 80 and new 100 alert; stored 100 and new 100
        // don't; stored 80 and new 95 don't.
        if (storedCalculations.progressPercentage >= 100 || newCalculations.progressPercentage < 100) {
            return;
        }
        Challenge.ChallengeAlert alert = new Challenge.ChallengeAlert();
        alert.title = getString(R.string.alert_challenge_completed_title);
        // getType is checked for null first, so the comparison never unboxes a null.
        if (item.getType() != null && item.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
            alert.message = String.format(getString(R.string.alert_challenge_hindex_reached_text), item.getName(), item.getValue2());
            alert.button = getString(R.string.alert_challenge_hindex_reached_button);
            // The next target is worked out while the alert shows. MainActivityNextHIndexCallback
            // sets both values to hIndex + 1 and saves the challenge.
            item.currentHIndexForThisChallenge(this, new MainActivityNextHIndexCallback(this, item));
        } else {
            alert.message = item.getName() + "\n\n" + getString(R.string.challenge_completed_excl);
            alert.button = getString(R.string.alert_OK);
        }
        final List<Challenge.ChallengeAlert> alerts = new ArrayList<>(Collections.singletonList(alert));
        // May be called off the UI thread, so the dialog is posted there.
        runOnUiThread(() -> displayChallengeAlerts(alerts));
    }

    /**
     * Shows the alerts one after the other: each dialog's button shows the next (MainActivityNextChallengeAlertClickListener).
     */
    public void displayChallengeAlerts(List<Challenge.ChallengeAlert> challengeAlerts) {
        if (challengeAlerts == null || challengeAlerts.isEmpty() || isFinishing()) {
            return;
        }
        // remove(0) changes the list that the button listener keeps, so each press shows the next
        // alert, and the last dialog's button only closes it. The list must therefore be mutable,
        // which is why checkChallengeForCompletion wraps it in an ArrayList.
        Challenge.ChallengeAlert alert = challengeAlerts.remove(0);
        new AlertDialog.Builder(this)
                .setTitle(alert.title)
                .setMessage(alert.message)
                .setPositiveButton(alert.button, challengeAlerts.isEmpty() ? null : new MainActivityNextChallengeAlertClickListener(this, challengeAlerts))
                .create().show();
    }

    private AlertDialog displayAlert(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_OK, null)
                .create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Makes fragment the only screen: the back stack is cleared and it replaces the current one,
     * animated unless it is the first screen of the activity.
     */
    public void setInitialViewController(NavFragment fragment, boolean isLaunch) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // While state is saved the pop is skipped, because popBackStackImmediate throws then; the
        // old entries stay below the new screen.
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        pushViewController(fragment, false, !isLaunch, false, false);
    }

    /**
     * The drawer icon shows on the main screens of this activity; with screens on the back stack,
     * and in the activities built on it, the home button is a back arrow.
     */
    protected void syncActionBarArrowState() {
        // Subclasses always show the back arrow; the plain main screen shows it only with entries
        // on the back stack.
        boolean showBackArrow = getClass() != MainActivity.class || getSupportFragmentManager().getBackStackEntryCount() > 0;
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(!showBackArrow);
        }
        if (getSupportActionBar() != null) {
            // Home shows with a back arrow, or with a drawer toggle on an unlocked drawer. On a
            // wide screen with no back stack the drawer is locked open, so no home button shows.
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBackArrow || mDrawerToggle != null && !AppUtils.isDrawerIsLocked());
        }
    }

    private void onMultipleMediaPicked(List uris) {
        // An empty list means the picker was closed without a choice, and nothing is reported.
        if (imageIntentCallback == null || uris == null || uris.isEmpty()) {
            return;
        }
        // A single pick goes through imageSelectionCompleted, so callers of the multiple picker
        // must handle both methods.
        if (uris.size() == 1) {
            imageIntentCallback.imageSelectionCompleted(keepReadAccess((Uri) uris.get(0)), false);
        } else {
            List<Uri> images = new ArrayList<>();
            for (Object uri : uris) {
                images.add(keepReadAccess((Uri) uri));
            }
            imageIntentCallback.imagesSelectionCompleted(images);
        }
    }

    private void onMediaPicked(Uri uri) {
        // A null URI means the picker was closed without a choice.
        if (imageIntentCallback != null && uri != null) {
            imageIntentCallback.imageSelectionCompleted(keepReadAccess(uri), false);
        }
    }

    // static bridges used by the callback classes of this activity
    public static void onQrCodeRead(MainActivity activity, String qrCode, boolean readCompleted,
            String failureMessage, byte[] zipContent, int errorCode) {
        activity.onQrCodeRead(qrCode, readCompleted, failureMessage, zipContent, errorCode);
    }

    public static void onMediaPicked(MainActivity activity, Uri uri) {
        activity.onMediaPicked(uri);
    }

    public static void onMultipleMediaPicked(MainActivity activity, List uris) {
        activity.onMultipleMediaPicked(uris);
    }

    public static void showQrCodeResult(MainActivity activity, String qrCode, boolean readCompleted,
            byte[] zipContent, String failureMessage) {
        activity.showQrCodeResult(qrCode, readCompleted, zipContent, failureMessage);
    }

    /**
     * Called by MainActivity$$ExternalSyntheticLambda1 with each list of new purchases.
     */
    public static void $r8$lambda$_JLAk7vSmxTx3ZYz62Fpcqufa_A(MainActivity activity, List list) {
        activity._lambda$onCreate$0(list);
    }

    /**
     * Static accessors for private members. MainActivityNotifyObserversRunnable reads the observer set through the
     * first one, and MainActivitySendPlaysExportCallback shows its failure alert through the second.
     */
    static Set getObservers(MainActivity activity) {
        return activity.observers;
    }

    static AlertDialog displayAlert(MainActivity activity, String title, String message) {
        return activity.displayAlert(title, message);
    }

    /**
     * Used by MainActivityBggLinkImportHandler to run the selection again after an import attempt.
     */
    static void handleFragmentSelection(MainActivity activity, Intent intent) {
        activity.handleFragmentSelection(intent);
    }

    /**
     * Used by the library button of the image-source dialog.
     */
    static void openImageIntentLibraryImage(MainActivity activity, boolean allowMultiple) {
        activity.openImageIntentLibraryImage(allowMultiple);
    }

    /**
     * Used by the original-image button of the image-source dialog, which passes true.
     */
    static void openOriginalImageIntent(MainActivity activity, ImageIntentCallback callback, boolean readExternalPermissionObtained) {
        activity.openOriginalImageIntent(callback, readExternalPermissionObtained);
    }

    /**
     * Used by MainActivityRestoreEditPlayRunnable after its delay.
     */
    static void restoreEditPlay(MainActivity activity) {
        activity.restoreEditPlay();
    }

    /**
     * Called from MainActivityPopBackStackRunnable, which drops an IllegalStateException thrown here.
     */
    static void popBackStackImmediate(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

}
