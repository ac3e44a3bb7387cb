package nl.pelnotia.boardgamestats.main;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.AdvancedAddRuleFragment;
import nl.pelnotia.boardgamestats.fragments.BggFilterDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.EditFragment;
import nl.pelnotia.boardgamestats.fragments.EditableDropDownFragment;
import nl.pelnotia.boardgamestats.fragments.GameViewOptionsFragment;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.fragments.GamesSortDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.LocationsFragment;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.OverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.QuickCollectionPopupFragment;
import nl.pelnotia.boardgamestats.fragments.RatingDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.ReceivePlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.fragments.SetSelectorFragment;
import nl.pelnotia.boardgamestats.main.billing.BillingDataSource;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

import org.json.JSONObject;

/**
 * Main screen of the app. It implements the listener interfaces of its fragments, so fragments
 * call back here for navigation, selection results, filters, sharing, QR transfer and purchases.
 * Every method body is native; Java only sets up fields, constants and the two media pickers.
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

    // the method bodies of this class are implemented natively and bound here
    static {
        // Runs once, when the class is initialized and before any instance exists. Calling a
        // native method of this class before it is bound throws UnsatisfiedLinkError.
        ApplicazioniCR.registerNativesForClass(0, MainActivity.class);
        Hidden0.special_clinit_0_110(MainActivity.class);
    }

    private native File createImageFile() throws IOException;

    /**
     * Request codes in this class run from 1 to 16, with permission codes 2, 4 and 6 and
     * ACTIVITY_RESULT_BGG_GAME = 5 among them. All are different, and a new code must not reuse
     * one, because results come back identified only by this number.
     */
    public static final int ACTIVITY_RESULT_SELECT_PICTURE = 3;
    public static final int PERMISSION_REQ_SHARE_PLAY = 2;
    public static final int ACTIVITY_RESULT_PLAY_SAVED = 1;
    /**
     * Intent and Bundle extra keys: the sender and this activity must spell them the same way, or
     * the value reads back as absent.
     */
    public static final String ARG_FILTER_SETTINGS = "filterSettings";
    public static final String ARG_FILTER_CHOICES = "filterChoices";
    public static final int ACTIVITY_RESULT_OBJECT_CREATED = 7;
    public static final int ACTIVITY_RESULT_FILTER = 8;
    public static final int ACTIVITY_RESULT_OBJECT_SELECTED = 9;
    public static final int ACTIVITY_RESULT_FILTER_ANYTHING = 10;
    public static final String NAVIGATION_MENU_ACTION = "navigationMenuAction";
    public static final int ACTIVITY_RESULT_SYNC_CHANGES = 11;
    public static final int ACTIVITY_RESULT_SET_SELECTOR = 12;
    public static final int ACTIVITY_RESULT_TAG_SELECTOR = 13;
    public static final int ACTIVITY_RESULT_ADVANCED_FILTER = 14;
    public static final int ACTIVITY_RESULT_TAG_EDITOR = 15;
    public static final int ACTIVITY_RESULT_BGG_FILTER = 16;

    /**
     * Names the screen to open, passed under FRAGMENT_TO_VIEW. MainActivity$16 maps these by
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
    public static final String FRAGMENT_TO_VIEW = "fragmentToView";
    private static final String FRAGMENT_ARG_SUGGESTED_NAME = "suggestedName";

    native void handleNavigationItemSelected(int navigationId);

    native boolean isPopup();

    public native boolean isFilterPopup();

    static public final String BACK_STACK_OTHER_ACTIVITY = "activity";
    static public final String BACK_STACK_BROWSE_ITEM = "browse";


    private native OverviewFragment getOverviewFragment();
    private native PlaysFragment getPlaysFragment();
    private native LocationsFragment getLocationsFragment();
    private native PlayersFragment getPlayersFragment();
    private native GamesFragment getGamesFragment();
    private native ChallengesFragment getChallengesFragment();
    private ChallengesFragment challengesFragment;
    private PlaysFragment playsFragment;
    private LocationsFragment locationsFragment;
    private PlayersFragment playersFragment;
    private GamesFragment gamesFragment;
    private OverviewFragment overviewFragment;

    private native void handleFragmentSelection(Intent intent);

    /**
     * Kept on the activity because an image request finishes later, in a picker callback or
     * onActivityResult, not in the call that started it.
     */
    private ImageIntentCallback imageIntentCallback;
    private Uri tempFileUri;
    private Uri outputFileUri;
    private native void openImageIntentLibraryImage(boolean allowMultiple);

    private native void openOriginalImageIntent(final MainActivity.ImageIntentCallback callback, boolean readExternalPermissionObtained);

    public native void openImageIntent(ImageIntentCallback callback, boolean firstOption, boolean secondOption,
            boolean thirdOption, int reference);

    public static final int ACTIVITY_RESULT_BGG_GAME = 5;

    @Override
    public native void onChallengeFragmentInteraction(Game game, Challenge challenge, Challenge.ChallengeCalculations challengeCalculations);


    /**
     * Receives the outcome of an image request: one URI, a list of URIs for multiple selection, an
     * error text, or the result of a permission request.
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
     * Values for ARG_SELECTED_OBJECT_TYPE. Game, Location, Player and GameCopy match the simple
     * class names, but "Version" does not match BGGBoardGameVersion, so these strings cannot be
     * built from getSimpleName().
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

    /**
     * Boolean extra keys. An extra that is absent reads as false with getBooleanExtra(key, false).
     */
    final static public String ARG_IS_FILTER_POPUP = "isFilterPopup";
    final static public String ARG_IS_LAUNCH = "isLaunch";
    final static public String ARG_IS_IAP_POPUP = "isIapPopup";

    private boolean isFilterPopup;
    protected ActionBarDrawerToggle mDrawerToggle;
    private PlaysFragment mPlayBrowseSource;

    /**
     * Results handed from a selection screen back to the screen that asked for them. The pop*
     * methods below read them.
     */
    private int selectedItemReference;
    private ArrayList<Player> selectedPlayers;
    private ArrayList<Location> selectedLocations;
    private ArrayList<Game> selectedGames;
    private ArrayList<GameCopy> selectedGameCopies;
    private ArrayList<BGGBoardGameVersion> selectedVersions;
    private SelectableSet selectedSet;
    private List<String> selectedEditableDropDownItems;
    private Play playToShare = null;
    private boolean playShareTextOnly = false;
    private boolean playShareImageOnly = false;
    /**
     * Null means no play or object was created since the last read through popNewCreatedPlayId or
     * popNewCreatedObjectId.
     */
    private Long justCreatedPlayId = null;
    private Long justCreatedObjectId = null;

    /**
     * Keeps the action bar arrow matching the back stack after every push and pop, including pops
     * made by the system back button.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            MainActivity.this.syncActionBarArrowState();
        }
    };

    int contentLayoutResourceId = nl.pelnotia.boardgamestats.R.layout.activity_main;

    /**
     * registerForActivityResult must be called before the activity reaches STARTED. Called from a
     * field initializer, it runs during construction, which meets that rule. The picker returns at
     * most 10 items, and an empty list when nothing is chosen.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(10),
            uris -> $r8$lambda$CZ2QY5eRUMSVAOExzhEOQckObR4(this, uris));
    /**
     * Single-item picker. The result URI is null when the user cancels.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> $r8$lambda$8QoayQjN2fylFYdaZSzU4_uCfZU(this, uri));

    @Override
    public native void setCurrentItemIndex(int ind);

    @Override
    public native int getCurrentItemIndex();

    @Override
    public native boolean hasPreviousItem();

    @Override
    public native Play getPreviousItem();

    @Override
    public native boolean hasNextItem();

    @Override
    public native Play getNextItem();

    @Override
    public native int getPopReference();


    BillingDataSource billingDataSource;

    /**
     * These strings are product ids on the billing side. Renaming one here loses the match with
     * items users have already bought.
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
    static final String[] INAPP_SKUS = null;
    // SKUs for subscriptions
    static final String[] SUBSCRIPTION_SKUS = null;
    // in-app SKUs that are consumed automatically
    static final String[] AUTO_CONSUME_SKUS = null;

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    private native void _lambda$onCreate$0(List list);

    static native void _lambda$onCreate$1(List list);

    private native void runCorrections();

    @Override
    native int getContentViewResourceId();

    @Override
    public native boolean onCreateOptionsMenu(Menu menu);

    @Override
    public native boolean onOptionsItemSelected(MenuItem item);

    @Override
    public native void onBackPressed();

    @Override
    protected native void onPause();

    /**
     * A HashSet, so adding the same observer twice registers it once, and the notification order
     * is undefined. MainActivity$15 walks this set with an iterator, so an observer must not add
     * or remove observers from inside notifyOfChanges, or a ConcurrentModificationException
     * follows.
     */
    private Set<NotificationObserver> observers = new HashSet<NotificationObserver>();

    /**
     * Receives the list given to notifyObservers. All observers get the same instance, so an
     * observer must not modify it.
     */
    public interface NotificationObserver {
        public void notifyOfChanges(List<Integer> updatedObjects);
    }

    public native void addObserver(NotificationObserver observer);

    public native void removeObserver(NotificationObserver observer);

    public native void notifyObservers(final List<Integer> updatedObserverViews);


    @Override
    protected native void onDestroy();

    @Override
    protected native void onNewIntent(Intent intent);

    @Override
    protected native void onResume();

    private native void _lambda$handleFragmentSelection$2(final String qrCodeResult,
                                                          final boolean isPlay, final byte[] zipContent,
                                                          final String subtractPlaysString);

    private native void _lambda$handleFragmentSelection$3(final String fromPage, boolean readCompleted, String result,
                                                          byte[] zipContent, int qrCodeCount);

    public native JSONObject handleQrData(byte[] data);

    @Override
    protected native void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent);

    @Override
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    @Override
    public native boolean onNavigationItemSelected(MenuItem item);

    public static native void lockDrawerIfNecessary(Activity activity, boolean isPlayEdit);

    @Override
    public native void onSelectableListFragmentInteraction(Class i, List selectedItem, String previous, AppUtils.NavigationAction forwardOrCycle);

    @Override
    public native void onPlaysFragmentInteraction(Game game, AppUtils.NavigationAction action);

    @Override
    public native void onPlaysFragmentInteraction(Player player, AppUtils.NavigationAction action);

    @Override
    public native void onPlaysFragmentInteraction(Challenge challenge, AppUtils.NavigationAction action, long[] playIds);

    @Override
    public native void onPlayExpansionsFragmentInteraction(Play play, AppUtils.NavigationAction forwardOrCycle);

    @Override
    public native void onPlaysFragmentInteraction(Play play, boolean isRefCurrentPlay, AppUtils.NavigationAction action,
                                                  PlaysFragment playsFragment, int borderLocation);

    @Override
    public native void onSetRating(BigDecimal rating, boolean isOverallRating);

    @Override
    public native ArrayList<Player> popSelectedPlayers();

    @Override
    public native ArrayList<Location> popSelectedLocations();

    @Override
    public native ArrayList<Game> popSelectedGames();

    @Override
    public native ArrayList<GameCopy> popSelectedGameCopies();

    @Override
    public native ArrayList<BGGBoardGameVersion> popSelectedVersions();

    @Override
    public native ArrayList<String> popSelectedOptions();

    @Override
    public native SelectableSet popSelectedSet();

    public native Long popNewCreatedObjectId();

    public native Long popNewCreatedPlayId();

    @Override
    public native void onEditableDropDownInteraction(final List<String> listItems, AppUtils.NavigationAction action, int resultCodeReference);

    @Override
    public native void onSetSelectorInteraction(SelectableSet item, AppUtils.NavigationAction action, int resultCodeReference);

    public native void sharePlay(Play plays, boolean textOnly, boolean imageOnly,
                                 boolean persistent, ImageIntentCallback requestingCallback);

    private native void shareImageViaMediaStore(Play play, String text, boolean imageOnly, Intent intent);

    public native Uri saveImageToLocalStorage(Uri uri, boolean resizeAfterSaving, String fileOrAlbumName);

    private native void retrySaveImageToLocalStorage();

    private native void restoreEditPlay();

    @Override
    public native void onShowFilterPopup(FilterRule.FilterType filterType);

    @Override
    public native void statusUpdated(String textStatus);

    public native void getReadExternalStoragePermission();

    @Override
    public native void onGameCopyStatusEditFragmentUpdated(List<Long> gameCopyIds);

    public static native void createPlaysQR(Activity activity, List<Play> plays, ProgressBar progressBar);

    public native void sendPlays(List<Play> plays, ProgressBar progressBar);

    @Override
    public native void onCollectionGroupSelected(CollectionDropdownFragment.CollectionDropDownItem item);

    @Override
    public native void onChallengesListFragmentInteraction(Challenge challenge);

    @Override
    public native void onReceivePlaysFragmentInteraction();

    public native void popupChallengesInfo();

    @Override
    public native void onShowAdvancedFilter();

    @Override
    public native void onAddRule(MenuItem menuItem);

    @Override
    public native void onSetSort(MenuItem menuItem);

    @Override
    public native void onUpdateFilter(final FilterDefinition updatedDefinition);

    @Override
    public native void onUpdateViewSettings(boolean isFilterPopup, boolean isIAPPopup, JSONObject filterSettings, boolean keepOnTop);

    public native void checkChallengeForCompletion(Challenge item, Challenge.ChallengeCalculations calculations, Challenge.ChallengeCalculations previousCalcultions);

    public native void displayChallengeAlerts(List<Challenge.ChallengeAlert> challengeAlerts);

    private native AlertDialog displayAlert(String title, String message);

    public native void setInitialViewController(NavFragment fragment, boolean isLaunch);

    protected native void syncActionBarArrowState();

    private native void _lambda$new$4(List uris);

    private native void _lambda$new$5(Uri uri);

    // static bridges used by the callback classes of this activity
    public static native void $r8$lambda$5wFwax76b4leBbMzW5zTl2yPwLc(MainActivity activity, String fromPage, boolean readCompleted,
            String result, byte[] zipContent, int qrCodeCount);

    public static native void $r8$lambda$8QoayQjN2fylFYdaZSzU4_uCfZU(MainActivity activity, Uri uri);

    public static native void $r8$lambda$CZ2QY5eRUMSVAOExzhEOQckObR4(MainActivity activity, List uris);

    public static native void $r8$lambda$Q_svFC7cZzNVb_0dRynGzNZK0b0(MainActivity activity, String qrCodeResult, boolean isPlay,
            byte[] zipContent, String subtractPlaysString);

    public static native void $r8$lambda$_JLAk7vSmxTx3ZYz62Fpcqufa_A(MainActivity activity, List list);

    /**
     * Static accessors for private members. MainActivity$15 reads the observer set through the
     * first one, and MainActivity$12 shows its failure alert through the second.
     */
    static native Set _$$Nest$fgetobservers(MainActivity activity);

    static native AlertDialog _$$Nest$mdisplayAlert(MainActivity activity, String title, String message);

    static native void _$$Nest$mhandleFragmentSelection(MainActivity activity, Intent intent);

    static native void _$$Nest$mopenImageIntentLibraryImage(MainActivity activity, boolean allowMultiple);

    static native void _$$Nest$mopenOriginalImageIntent(MainActivity activity, ImageIntentCallback callback, boolean readExternalPermissionObtained);

    static native void _$$Nest$mrestoreEditPlay(MainActivity activity);

    /**
     * Called from MainActivity$8, which drops an IllegalStateException thrown here.
     */
    static native void access$001(MainActivity activity);

}
