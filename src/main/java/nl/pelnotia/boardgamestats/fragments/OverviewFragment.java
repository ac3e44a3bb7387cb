/*
 * Builds the overview screen: the most recent play with its players, a status line about app
 * updates and cloud sync, two swipeable pagers with recent play statistics and daily or weekly
 * graphs, collection counts, two banners and two pie charts of plays per weekday and per player
 * count. onCreateView wires the pagers, buttons and listeners once per view. onResume reloads
 * everything from the DataLoader, so most visible data is refreshed each time the screen returns.
 * Collection counts come from a background task that publishes growing partial results into the
 * shared lastCollectionStats list, and displayCollectionStatus draws whatever prefix of that list
 * exists. The two inner pager adapters keep their page fragments and push asynchronous load
 * results into them. A menu action scans a QR code whose record is fetched and opened as received
 * plays.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGSIntroduction;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.main.ScanQrActivity;
import nl.pelnotia.boardgamestats.main.SettingsCloudSyncActivity;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSPieGraph;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;

import org.json.JSONObject;

/**
 * The host must implement the plays interaction listener, as onAttach checks. The add button, the
 * last-play row and a newly created play all navigate through that listener.
 */
public class OverviewFragment extends NavFragment {
    /**
     * Set in onAttach and cleared in onDetach. The add-button handler checks it for null; the
     * other callers rely on the fragment still being attached.
     */
    private PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    private ViewPager mStatsPager;
    private StatsSlidePagerAdapter mStatsPagerAdapter;
    private ViewPager mGraphsPager;
    private GraphsSlidePagerAdapter mGraphsPagerAdapter;
    private FloatingActionButton fab;
    /**
     * Guards against a double tap creating two plays. The first accepted tap clears it, and
     * onResume sets it back when the screen is shown again.
     */
    private boolean addButtonEnabled=true;
    /**
     * Must match the length of the days and stats arrays in StatsSlidePagerAdapter, which are
     * indexed by the same page positions.
     */
    private static final int STATS_NUM_PAGES = 3;
    /**
     * Page 0 is the daily graph and page 1 the weekly one; tappedOnGraph relies on a saved
     * position of 1 meaning weekly.
     */
    private static final int GRAPHS_NUM_PAGES = 2;
    private ArrayList<ImageView> statsDots;
    private ArrayList<ImageView> graphsDots;
    private ScrollView scroller;
    /**
     * The statusDialog fields are filled by setStatusText and read later by the status line's
     * click listener; a null title means a tap does nothing.
     */
    String statusDialogTitle = null;
    String statusDialogText = null;
    boolean statusDialogHasCloudButton = false;
    boolean statusDialogHasOptOutButton = false;
    String statusDialogOkButton;
    /**
     * Written on every onPageScrolled callback and read in onCreateView to restore the page, so it
     * holds the last position scrolled through.
     */
    private final String OVERVIEW_SELECTED_STATS_PAGE_PREF = "OverviewStatsPagerSelectedPage";
    private final String OVERVIEW_SELECTED_GRAPHS_PAGE_PREF = "OverviewGraphsPagerSelectedPage";
    /**
     * Up to eight counts in fixed order: owned, base games, expansions, played but not owned,
     * wishlist, want to play, all games, and copies having a status. Shorter lists are partial
     * progress from updateCollectionStats. Null means no counts yet, or that setGamesToOwned
     * forced a step-by-step recount.
     */
    List<Integer> lastCollectionStats = null;
    /**
     * Loaded in onResume. It is null when no play exists, and then a tap on the last-play row is
     * ignored.
     */
    private Play lastPlay;
    /**
     * Set true in onResume when the date window applies, the banner was not dismissed and the
     * stats year has plays. closeYearStatsBanner clears it.
     */
    private boolean showYearStatsView;
    /**
     * The year whose statistics the banner advertises. It is also part of the preference key that
     * records a dismissal.
     */
    private int yearStatsYear = 2025;
    /**
     * Always set true in onCreateView. The avatarHideOnOverviewScreen preference can still switch
     * the row to the text list of players.
     */
    private boolean enableAvatars;
    /**
     * Registered in onCreateView and launched from the scan menu action; its results go to
     * onScanQrResult.
     */
    private ActivityResultLauncher<Intent> scanQRLauncher;
    /**
     * Created on the first graph update and handed to every play-duration query after that, for as
     * long as the fragment exists.
     */
    private HashMap<Long, BGSGameStats> gameStatsHashMap;
    /**
     * A single cache instance serves both the player image lookup and AvatarHelper.drawAvatar on
     * the last-play row, across all onResume calls.
     */
    private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();

    public OverviewFragment() {
        super();
    }

    public int getNavDrawerItemId() {
        return R.id.nav_overview;
    }

    /**
     * Draws lastCollectionStats, which may hold fewer than eight entries while the background
     * count is still running. Each field is filled only when its index exists, so earlier counts
     * appear first. The method runs many times per refresh, so click listeners are attached only
     * when they are missing. It returns early when the view or activity is gone, which can happen
     * when a task result arrives after the view is destroyed.
     */
    private void displayCollectionStatus() {
        final View root = getView();
        if (root == null)
            return;

        final Activity activity = getActivity();
        if (activity == null)
            return;

        final View noCollectionTip = root.findViewById(R.id.noCollectionTip);
        // Hidden at the start of every pass; it is shown again below only when the full count list
        // still meets the tip's conditions.
        noCollectionTip.setVisibility(View.GONE);

        TextView headerView = root.findViewById(R.id.collectionHeader);
        ImageView statsOwnedImage = root.findViewById(R.id.collStatsOwnedImage);
        TextView statsOwnedCount = root.findViewById(R.id.collStatsOwnedCount);
        TextView statsOwnedText = root.findViewById(R.id.collStatsOwnedText);
        TextView statsBaseCount = root.findViewById(R.id.collStatsBaseCount);
        TextView statsBaseText = root.findViewById(R.id.collStatsBaseText);
        TextView statsExpansionCount = root.findViewById(R.id.collStatsExpansionCount);
        TextView statsExpansionText = root.findViewById(R.id.collStatsExpansionText);
        ImageView statsPlayedImage = root.findViewById(R.id.collStatsUnownedPlayedImage);
        TextView statsPlayedCount = root.findViewById(R.id.collStatsUnownedPlayedCount);
        TextView statsPlayedText = root.findViewById(R.id.collStatsUnownedPlayedText);
        ImageView statsWishlistImage = root.findViewById(R.id.collStatsWishlistImage);
        TextView statsWishlistCount = root.findViewById(R.id.collStatsWishlistCount);
        TextView statsWishlistText = root.findViewById(R.id.collStatsWishlistText);
        ImageView statsWantToPlayImage = root.findViewById(R.id.collStatsWantToPlayImage);
        TextView statsWantToPlayCount = root.findViewById(R.id.collStatsWantToPlayCount);
        TextView statsWantToPlayText = root.findViewById(R.id.collStatsWantToPlayText);


        // Labels are set again on every pass, so they always match the current resources.
        headerView.setText(getString(R.string.collection_header));
        statsOwnedText.setText(getString(R.string.games_owned_inline));
        statsBaseText.setText(getString(R.string.base_games_inline));
        statsExpansionText.setText(getString(R.string.expansions_inline));
        statsPlayedText.setText(getString(R.string.played_not_owned_inline));
        statsWishlistText.setText(getString(R.string.on_wishlist_inline));
        statsWantToPlayText.setText(getString(R.string.want_to_play_inline));

        // Requires a non-null list: updateCollectionStats checks for null, and onPostExecute and
        // onProgressUpdate assign the list before calling. Index 0 also picks the icon, so 0 owned
        // games shows the off icon.
        if (lastCollectionStats.size() > 0) {
            Integer ownedCount = lastCollectionStats.get(0);
            statsOwnedImage.setImageDrawable(ContextCompat.getDrawable(activity, ownedCount > 0 ? R.drawable.icon_collection_own_on : R.drawable.icon_collection_own_off));
            statsOwnedCount.setText("" + ownedCount);
        }
        if (lastCollectionStats.size() > 1) {
            statsBaseCount.setText("" + lastCollectionStats.get(1));
        }
        if (lastCollectionStats.size() > 2) {
            statsExpansionCount.setText("" + lastCollectionStats.get(2));
        }
        if (lastCollectionStats.size() > 3) {
            statsPlayedCount.setText("" + lastCollectionStats.get(3));
        }
        if (lastCollectionStats.size() > 4) {
            Integer onWishlist = lastCollectionStats.get(4);
            // A wishlist count of 0 shows the off icon, and any positive count shows the filled
            // one.
            statsWishlistImage.setImageDrawable(ContextCompat.getDrawable(activity, onWishlist > 0 ? R.drawable.icon_collection_wishlist_no_black : R.drawable.icon_collection_wishlist_off));
            statsWishlistCount.setText("" + onWishlist);
        }
        if (lastCollectionStats.size() > 5) {
            Integer wantToPlayCount = lastCollectionStats.get(5);
            statsWantToPlayImage.setImageDrawable(ContextCompat.getDrawable(activity, wantToPlayCount > 0? R.drawable.icon_collection_wanttoplay_on : R.drawable.icon_collection_wanttoplay_off));
            statsWantToPlayCount.setText("" + wantToPlayCount);
        }
        // Needs all eight entries, because indexes 6 and 7 only arrive through onPostExecute.
        // Example: 10 games, 0 copies with a status and a tip never closed show the tip with 10 in
        // its text. With 4 games or fewer the tip never appears.
        if (lastCollectionStats.size() > 7) {
            Integer allGamesCount = lastCollectionStats.get(6);
            int copiesWithStatusCount = lastCollectionStats.get(7);
            if (allGamesCount > 4 && copiesWithStatusCount == 0 &&
                    !AppUtils.getSharedPreferenceBool(activity, "NoCollectionStatusTipClosed", false)) {
                noCollectionTip.setVisibility(View.VISIBLE);
                noCollectionTip.setAlpha(1);
                TextView noCollectionStatusTipText = root.findViewById(R.id.noCollectionTipText);
                ImageButton noCollectionCloseButton = root.findViewById(R.id.noCollectionCloseButton);
                Button setStatusButton = root.findViewById(R.id.setStatusButton);
                noCollectionStatusTipText.setText(String.format(
                        getString(R.string.no_collection_status_text), allGamesCount)
                );

                // Guarded by hasOnClickListeners because this method runs on every progress update
                // and every resume.
                if (!noCollectionCloseButton.hasOnClickListeners()) {
                    noCollectionCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.setSharedPreferenceBool(activity, "NoCollectionStatusTipClosed", true);
                            // The preference keeps the tip hidden on later passes; this pass only
                            // fades it to transparent without setting it GONE.
                            noCollectionTip.animate().alpha(0).setDuration(300);
                        }
                    });
                }
                if (!setStatusButton.hasOnClickListeners()) {
                    setStatusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds the alert text, buttonLabels and onClickListeners together
                            // and in the same order, because displayMultiButtonAlert pairs labels
                            // and listeners by position.
                            boolean isCollectionSyncActive = AppUtils.getBggCollectionSyncer().isSyncEnabled();
                            final DataLoader dataLoader = AppUtils.getDataLoader(activity);
                            final int locationCount = dataLoader.getNumberOfLocationsWithPlays();
                            String alertMessage = getString(R.string.the_games_in_your_collection_have_no_collection_status) + "\n\n";
                            // When plays exist at known locations, the message suggests setting
                            // only some games, and an extra location button is added further down.
                            if (locationCount > 0) {
                                alertMessage += getString(R.string.do_you_want_to_set_owned_on_some_of_your_games);
                            } else {
                                alertMessage += getString(R.string.do_you_want_to_set_owned_on_all_your_games);
                            }
                            List<String> buttonLabels = new ArrayList<>();
                            List<View.OnClickListener> onClickListeners = new ArrayList<>();
                            // With BGG collection sync off, the first button offers to enable it
                            // by starting the BGG login.
                            if (!isCollectionSyncActive) {
                                alertMessage += "\n\n";
                                alertMessage += getString(R.string.if_you_track_on_bgg_best_enable_sync_first);
                                buttonLabels.add(getString(R.string.enable_collection_sync_button));
                                onClickListeners.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BGSIntroduction.startBggLogin(activity, true);
                                    }
                                });
                            }
                            buttonLabels.add(getString(R.string.alert_set_all_games_to_owned_button));
                            onClickListeners.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Asks a second time before changing every game. The
                                    // confirming action sits on the negative button and cancel on
                                    // the positive one.
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.alert_set_all_games_to_owned_title)
                                            .setMessage(R.string.alert_set_all_games_to_owned_text)
                                            .setNegativeButton(R.string.alert_set_all_games_to_owned_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // getAllGames(null) returns every game here, and
                                                    // setGamesToOwned marks each one as owned.
                                                    ArrayList<Game> games = dataLoader.getAllGames(null);
                                                    setGamesToOwned(activity, games);
                                                }
                                            })
                                            .setPositiveButton(R.string.alert_cancel_button, null)
                                            .create().show();
                                }
                            });
                            // Offered only when locationCount is above zero; it opens the location
                            // selector with an empty preselection and fresh FilterSettings.
                            if (locationCount > 0) {
                                buttonLabels.add(getString(R.string.alert_set_specific_locations_button));
                                onClickListeners.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppUtils.showSelector(
                                                activity,
                                                null,
                                                AppUtils.SelectorType.LOCATIONS,
                                                null, null, new ArrayList<>(),
                                                new FilterSettings(), true, true, false
                                        );
                                    }
                                });
                            }
                            AppUtils.displayMultiButtonAlert(
                                    activity,
                                    getString(R.string.alert_set_collection_status_button),
                                    alertMessage,
                                    buttonLabels.toArray(new String[0]),
                                    onClickListeners.toArray(new View.OnClickListener[0]),
                                    true,
                                    null,
                                    null
                            );
                        }
                    });
                }
            }
        }
        // A single check guards all four groups because they are always attached together. Each
        // group stores a game group name in the SelectedGameGroupName preference and opens
        // GamesFragment. A tap on a row's icon, count or label acts the same, while the base game
        // and expansion rows get no listener.
        if (!statsOwnedImage.hasOnClickListeners()) {
            View.OnClickListener showOwnedListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.setSharedPreferenceString(
                            activity, "SelectedGameGroupName", "Owned Games");
                    pushViewController(new GamesFragment(), true, true, false, null, false);
                }
            };
            statsOwnedImage.setOnClickListener(showOwnedListener);
            statsOwnedCount.setOnClickListener(showOwnedListener);
            statsOwnedText.setOnClickListener(showOwnedListener);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.setSharedPreferenceString(
                            activity, "SelectedGameGroupName", "Played, not Owned");
                    pushViewController(new GamesFragment(), true, true, false, null, false);
                }
            };
            statsPlayedImage.setOnClickListener(listener);
            statsPlayedCount.setOnClickListener(listener);
            statsPlayedText.setOnClickListener(listener);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.setSharedPreferenceString(
                            activity, "SelectedGameGroupName", "Wishlist");
                    pushViewController(new GamesFragment(), true, true, false, null, false);
                }
            };
            statsWishlistImage.setOnClickListener(listener);
            statsWishlistCount.setOnClickListener(listener);
            statsWishlistText.setOnClickListener(listener);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.setSharedPreferenceString(
                            activity, "SelectedGameGroupName", "Want to Play");
                    pushViewController(new GamesFragment(), true, true, false, null, false);
                }
            };
            statsWantToPlayImage.setOnClickListener(listener);
            statsWantToPlayCount.setOnClickListener(listener);
            statsWantToPlayText.setOnClickListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters are created once per fragment, before any view exists. onCreateView
        // attaches them to fresh pagers and onResume refills them.
        mStatsPagerAdapter = new StatsSlidePagerAdapter(getChildFragmentManager());
        // The width decided here fixes the day and week counts until a configuration change or a
        // graph tap recomputes it.
        mGraphsPagerAdapter = new GraphsSlidePagerAdapter(
                getChildFragmentManager(), isLandscape()
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Available width can change with the configuration, so the counts are recomputed, data is
        // reloaded for the new ranges, and the pager is told to rebuild its pages.
        mGraphsPagerAdapter.setLandscape(isLandscape());
        mGraphsPagerAdapter.update(AppUtils.getDataLoader(getActivity()));
        mGraphsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_overview, menu);
        MenuItem scanItem = menu.findItem(R.id.action_scan_qr_code);
        // Devices without any camera get no QR scan action.
        if (!getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            scanItem.setVisible(false);
        }
    }

    /**
     * Counts as wide when the content width is above 550 dp. Example: 1080 px at density 2.625
     * gives about 411 dp, so not wide. With a locked drawer, the drawer width is subtracted first.
     * A density of 0 is treated as 1 to avoid dividing by zero.
     */
    private boolean isLandscape() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density == 0 ? 1 : dm.density;
        float widthDp = dm.widthPixels / density;
        if (AppUtils.isDrawerIsLocked())
            widthDp -= getResources().getDimension(R.dimen.drawerWidth) / density;

        return widthDp > 550f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(
                R.layout.fragment_overview, container, false);

        // Floating action button

        fab = getActivity().findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while disabled or detached. After one accepted tap the button does
                // nothing until onResume runs again.
                if (!addButtonEnabled || mListener == null)
                    return;

                mListener.onPlaysFragmentInteraction(null, false, AppUtils.NavigationAction.CREATE, null, 0);
                addButtonEnabled = false;
            }
        });
        // The icon comes from AppUtils and is set again in onResume.
        fab.setImageDrawable(
                AppUtils.getCreateOrRestorePlayIcon(getActivity())
        );
        fab.show();

        scroller = rootView.findViewById(R.id.scrollView);

        enableAvatars = true;
        // Opens the latest play in view mode; lastPlay is loaded in onResume, so taps before that
        // are ignored.
        rootView.findViewById(R.id.lastPlayRow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lastPlay == null)
                    return;

                mListener.onPlaysFragmentInteraction(lastPlay, false, AppUtils.NavigationAction.VIEW, null, 0);
            }
        });

        // Pager with the recent play statistics
        mStatsPager = (ViewPager) rootView.findViewById(R.id.recentPager);

        LinearLayout statsDotsLayout = (LinearLayout) rootView.findViewById(R.id.recentDots);
        // Creates one dot per page; the page-change listener below swaps the dot images.
        statsDots = AppUtils.createPagerDots(getActivity(), statsDotsLayout, STATS_NUM_PAGES, mStatsPager);

        // Pager with the daily and weekly graphs; tapping a graph cycles its view mode
        mGraphsPager = (ViewPager) rootView.findViewById(R.id.graphPager);

        LinearLayout graphDotsLayout = (LinearLayout) rootView.findViewById(R.id.graphDots);
        graphsDots = AppUtils.createPagerDots(getActivity(), graphDotsLayout, GRAPHS_NUM_PAGES, mGraphsPager);

        mStatsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Saves on every scroll callback, so the preference follows the page being
                // scrolled through, not only settled selections.
                AppUtils.setSharedPreferenceInt(
                        getActivity(), OVERVIEW_SELECTED_STATS_PAGE_PREF, position
                );
            }

            @Override
            public void onPageSelected(int position) {
                // Walks every dot so that exactly one shows as selected and the previously
                // selected dot is reset.
                for (int page = 0; page < STATS_NUM_PAGES; page++) {
                    int selectedPage = page == position ? R.drawable.pager_dot_selected : R.drawable.pager_dot_not_selected;
                    Drawable selectedDot = ContextCompat.getDrawable(getActivity(), selectedPage);
                    statsDots.get(page).setImageDrawable(selectedDot);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mGraphsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                AppUtils.setSharedPreferenceInt(
                        getActivity(), OVERVIEW_SELECTED_GRAPHS_PAGE_PREF, position
                );
            }

            @Override
            public void onPageSelected(int position) {
                // Same dot handling as the stats pager, over the two graph pages.
                for (int page = 0; page < GRAPHS_NUM_PAGES; page++) {
                    int selectedPage = page == position ? R.drawable.pager_dot_selected : R.drawable.pager_dot_not_selected;
                    Drawable selectedDot = ContextCompat.getDrawable(getActivity(), selectedPage);
                    graphsDots.get(page).setImageDrawable(selectedDot);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Single taps on the graphs are detected without consuming the touch events
        final GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new TapGestureListener());
        mGraphsPager.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        tapGestureDetector.onTouchEvent(event);
                        return false;
                    }

                }
        );

        mStatsPager.setAdapter(mStatsPagerAdapter);
        mGraphsPager.setAdapter(mGraphsPagerAdapter);
        // Restores the last page. A saved value beyond the adapter's last index falls back to 0;
        // for example, a saved 5 with 3 stats pages becomes 0.
        int savedPage = AppUtils.getSharedPreferenceInt(
                getActivity(), OVERVIEW_SELECTED_STATS_PAGE_PREF, 0
        );
        if (savedPage > mStatsPagerAdapter.getCount() - 1)
            savedPage = 0;
        mStatsPager.setCurrentItem(savedPage);
        savedPage = AppUtils.getSharedPreferenceInt(
                getActivity(), OVERVIEW_SELECTED_GRAPHS_PAGE_PREF, 0
        );
        if (savedPage > mGraphsPagerAdapter.getCount() - 1)
            savedPage = 0;
        mGraphsPager.setCurrentItem(savedPage);

        // Also called in each onResume, and each call resets the texts, icons and listeners.
        setupChallengesInsightsButton(rootView);

        // Stores this instance in a static field of AppUtils, replacing any overview stored
        // earlier.
        AppUtils.lastOverviewFragment = this;

        // Results from ScanQrActivity arrive in onScanQrResult through this launcher.
        scanQRLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onScanQrResult
        );

        // The menu built in onCreateOptionsMenu appears only once this is set.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context instanceof PlayOverviewFragment.OnPlaysFragmentInteractionListener) {
            mListener = (PlayOverviewFragment.OnPlaysFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOverviewFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        // Paired with the add in onResume, so the scroll listener is never registered twice on the
        // same observer.
        if (scroller != null) {
            scroller.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent resultData) {

        // Results with request code ACTIVITY_RESULT_FILTER carry a FilterSettings extra. Only an updated filter with at
        // least one location leads to a confirmation. This code is fully handled here and never
        // reaches super.
        if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER) {
            if (resultData != null) {
                FilterSettings filterSettings = (FilterSettings) resultData.getSerializableExtra("filterSettings");
                // Only a filter marked as updated and containing at least one location leads to
                // the count and the confirmation.
                if (filterSettings.isUpdated()) {
                    final List<Long> locationIds = filterSettings.getFilteredLocationIds();
                    if (locationIds.size() > 0) {
                        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
                        final List<Game> games = dataLoader.getGamesForPlaysInLocationIds(getActivity(), locationIds);
                        // A single game uses the singular sentence; any other count, including 0,
                        // is formatted into the plural sentence.
                        String alertMessage = games.size() == 1 ?
                                getString(R.string.there_is_1_games_that_matches_this_selection) :
                                        String.format(
                                                getString(R.string.there_are_n_games_that_match_this_selection),
                                                games.size()
                                        );
                        alertMessage += "\n\n" +
                                getString(R.string.please_confirm_you_want_to_set_all_of_these_to_owned);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_set_games_to_owned_title)
                                .setMessage(alertMessage)
                                .setNegativeButton(R.string.alert_set_games_to_owned_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Runs only after confirmation, on the game list captured
                                        // when the dialog was built.
                                        setGamesToOwned(getActivity(), games);
                                    }
                                })
                                .setPositiveButton(R.string.alert_cancel_button, null)
                                .create().show();
                    }
                }
            }
            return;
        }

        // Every other request code goes to the default handling.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * success is the QR read's own outcome, passed on by onQrRead. Failed reads, or reads without
     * play data, are only logged. Valid data is turned into JSON by MainActivity and opened in
     * ReceivePlaysFragment; null JSON does nothing.
     */
    private void processQrCode(String code, boolean success, byte[] qrPlayData, MainActivity activity) {
        Log.d(getClass().getName(), "Read QR code " + code + ", processing");
        if(!success || qrPlayData == null)
            return;

        // The raw play bytes are turned into JSON by MainActivity, and the JSON text is passed on
        // as a string.
        JSONObject jsonData = activity.handleQrData(qrPlayData);
        if (jsonData != null)
            pushViewController(ReceivePlaysFragment.newInstance(jsonData.toString(), true), true, true, true, null, false);
    }

    /**
     * Processing is moved to the UI thread because it may push a fragment.
     */
    private void onQrRead(String code, MainActivity activity, boolean success, String failureMessage, byte[] qrPlayData, int errorCode) {
        getActivity().runOnUiThread(
                () -> processQrCode(code, success, qrPlayData, activity)
        );
    }

    /**
     * Accepts only an OK result that carries resultQrCode while hosted by MainActivity; anything
     * else is dropped without feedback.
     */
    private void onScanQrResult(ActivityResult result) {
        if(result.getResultCode() != Activity.RESULT_OK)
            return;

        Intent data = result.getData();
        if(data == null || !data.hasExtra("resultQrCode"))
            return;
        FragmentActivity activity = getActivity();
        if(!(activity instanceof MainActivity))
            return;

        MainActivity mainActivity = (MainActivity) activity;

        try {
            // The scanned text must parse as a URL whose path starts with /qr/, and the record id
            // is the last path segment; a path of /qr/abc12 yields abc12. Text that is not a URL
            // throws and is only logged by the catch.
            URL qrUrl = new URL(data.getStringExtra("resultQrCode"));
            String path = qrUrl.getPath();
            if(!path.startsWith("/qr/")) {
                return;
            }
            String recordId = path.substring(path.lastIndexOf('/') + 1);
            Log.d(getClass().getName(), "Loading QR code " + recordId);
            // QRHelper fetches the record and calls back with its outcome and play bytes, which
            // onQrRead forwards.
            QRHelper.readQR(
                    mainActivity,
                    recordId,
                    (success, failureMessage, qrPlayData, errorCode) -> onQrRead(recordId, mainActivity, success, failureMessage, qrPlayData, errorCode)
            );
        } catch (Exception exception){
            exception.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_scan_qr_code) {
            Intent intent = new Intent(getActivity(), ScanQrActivity.class);
            scanQRLauncher.launch(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the plain insights button, this opening passes loadYearStats set to true.
     */
    private void openInsights(View insightsView) {
        Intent insightsIntent = new Intent(getActivity(), InsightsActivity.class);
        Bundle bundleParams = new Bundle();
        bundleParams.putBoolean("loadYearStats",true);
        insightsIntent.putExtras(bundleParams);
        startActivity(insightsIntent);
    }

    /**
     * The year is part of the preference key, so dismissing one year's banner does not hide the
     * banner for another year.
     */
    private void closeYearStatsBanner(View viewAndShareYearStats, View clickedButton) {
        AppUtils.setSharedPreferenceBool(
                getActivity(),
                "closedYearStatsBannerFor" + yearStatsYear,
                true
        );
        showYearStatsView = false;
        viewAndShareYearStats.setVisibility(View.GONE);
    }

    private void showRatingsUpdate(View view) {
        BGSIntroduction.showPersonalRatingsUpdate(getActivity());
    }

    /**
     * The stored confirmation hides the banner in onResume's check once ratings are enabled.
     */
    private void confirmRatingUpdate(View view, View clickedButton) {
        AppUtils.setSharedPreferenceBool(getActivity(), "ratingUpdateConfirmed", true);
        view.setVisibility(View.GONE);
    }

    /**
     * Reuses each game's first copy or creates one, marks it owned with a fresh modification time
     * and saves it. Collection counts are then recomputed. Games with a positive BGG id are sent
     * to BGG when automatic sync is on, and cloud sync runs when it should.
     */
    private void setGamesToOwned(Activity activity, List<Game> games) {
        // A set, so a BGG id shared by several games is sent only once.
        Set<Integer> bggIds = new HashSet<>();
        GameCopy copy;
        for (Game game : games) {
            if (game.getCopies().size() > 0) {
                copy = game.getCopies().get(0);
            } else {
                copy = new GameCopy();
            }
            copy.setGame(game);
            copy.setGameName(game.getName());
            copy.setModificationDateTime(new Date());
            copy.setStatusOwned(true);
            copy.saveToDatabase(activity);
            if (game.getBggId() != null && game.getBggId() > 0) {
                bggIds.add(game.getBggId());
            }
        }
        // Clearing the list skips the immediate redraw with stale numbers and lets
        // onProgressUpdate accept partial results, so counts refresh step by step.
        lastCollectionStats = null;
        updateCollectionStats();
        if (bggIds.size() > 0 && AppUtils.getBggCollectionSyncer().shouldSyncChangesAutomatically()) {
            AppUtils.getBggCollectionSyncer().updateCollectionForGameIds(
                    bggIds, false, false, false, null, null
            );
        }
        if (AppUtils.getCloudSyncer(activity).shouldDoSync()) {
            AppUtils.getCloudSyncer(activity).syncGamesWithCloud(null);
        }
    }

    /**
     * Picks one status message in a fixed priority: a server message (non-empty title and text),
     * then an available app update, then cloud sync state, and otherwise the welcome text. It also
     * fills the statusDialog fields that the click listener turns into a dialog.
     */
    private void setStatusText(TextView statusTextView) {
        int welcomeTextStyle = 0; // 0: welcome text, any other value: welcome text alert
        String statusMessage = getString(R.string.welcome_to_board_game_stats);
        // Reset on every call, so buttons or text from an earlier state do not carry over into the
        // new one.
        statusDialogTitle = null;
        statusDialogText = null;
        statusDialogHasCloudButton = false;
        statusDialogHasOptOutButton = false;
        statusDialogOkButton = null;

        BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(getActivity());
        int hasSubscription = appComSyncer.hasSubscription();
        boolean isCloudSyncEnabled = appComSyncer.isSyncEnabled();
        boolean isAuthorized = appComSyncer.isAuthorized();

        int appVersionCode = 0;
        String appVersionName = null;
        try {
            // If the lookup fails, appVersionCode stays 0 and the update check below never
            // matches.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersionName = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String latestVersionName = AppUtils.getSharedPreferenceString(getActivity(), "LatestVersion", "");
        int latestVersionCode = AppUtils.getSharedPreferenceInt(getActivity(), "LatestApkVersion", 0);
        String messageTitle = AppUtils.getSharedPreferenceString(getActivity(), "MessageTitle", "");
        String messageText = AppUtils.getSharedPreferenceString(getActivity(), "MessageText", "");

        if (messageTitle.length() > 0 && messageText.length() > 0) {
            statusDialogTitle = messageTitle;
            statusDialogText = messageText;
            statusMessage = statusDialogTitle;
            welcomeTextStyle = 1; // alert color
        } else if (appVersionCode > 0 && latestVersionCode > 0 && latestVersionCode > appVersionCode) {
            statusMessage = String.format(
                    getString(R.string.bg_stats_version_update_available),
                    latestVersionName
            );
            statusDialogTitle = getString(R.string.update_available);
            statusDialogText = String.format(
                    getString(R.string.board_game_stats_update_available_text_android),
                    latestVersionName,
                    appVersionName
            );
        } else {
            // Sync enabled without a subscription is shown as an alert: expired when authorized,
            // and not authorized otherwise.
            if (hasSubscription == 0 && isCloudSyncEnabled) {
                if (isAuthorized) {
                    statusMessage = getString(R.string.your_cloud_sync_subscription_has_expired);
                    statusDialogTitle = getString(R.string.your_cloud_sync_subscription_has_expired);
                    statusDialogText = getString(R.string.you_can_renew_your_subscription_dialog_text);
                    statusDialogHasCloudButton = true;
                } else {
                    statusMessage = getString(R.string.cloud_sync_is_enabled_but_not_authorized);
                    statusDialogTitle = getString(R.string.cloud_sync_is_not_authorized);
                    statusDialogText = getString(R.string.you_can_authorize_this_device_dialog_text);
                    statusDialogHasCloudButton = true;
                }
                welcomeTextStyle = 1; // alert color
            } else if (!isCloudSyncEnabled && !isAuthorized) {
                boolean hasOptedOut = AppUtils.getSharedPreferenceBool(
                        getActivity(),
                        "BGStatsAppComCloudSyncInvitationOptOut",
                        false
                );
                if (!hasOptedOut) {
                    statusMessage = getString(R.string.try_cloud_sync_two_weeks_for_free);
                    statusDialogTitle = getString(R.string.cloud_sync_invitation);
                    statusDialogText = getString(R.string.cloud_sync_invitation_dialog_text);
                    statusDialogOkButton = getString(R.string.alert_not_now_button);
                    statusDialogHasCloudButton = true;
                    statusDialogHasOptOutButton = true;
                }
            } else if (isCloudSyncEnabled && isAuthorized && hasSubscription == 1) {
                Date subscriptionEndRangeDate = appComSyncer.getSubscriptionEndDate();
                if (subscriptionEndRangeDate != null) {
                    // Today at midnight, so daysBetween compares whole days.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    Date currentDate = cal.getTime();

                    int daysRemaining = AppUtils.daysBetween(currentDate, subscriptionEndRangeDate);
                    // Example: 1 day uses the singular string and 3 days the plural one. At 6 days
                    // the welcome text stays, but a tap still opens the sync status dialog. A
                    // negative count is treated as expired.
                    if (daysRemaining >= 0) {
                        if (daysRemaining <= 5) {
                            statusMessage = String.format(
                                    daysRemaining == 1
                                            ? getString(R.string.your_cloud_sync_subscription_expires_in_x_day)
                                            : getString(R.string.your_cloud_sync_subscription_expires_in_x_days),
                                    daysRemaining
                            );
                            statusDialogTitle = getString(R.string.cloud_sync_subscription_expiring);
                            statusDialogText = getString(R.string.your_current_cloud_sync_subscription_expires_soon_dialog_text);
                            statusDialogHasCloudButton = true;
                        } else {
                            statusDialogTitle = getString(R.string.cloud_sync_status_title);
                            // A null text makes the tap dialog take its message from
                            // AppUtils.cloudSyncStatusMessage.
                            statusDialogText = null;
                            statusDialogHasCloudButton = true;
                        }
                    } else {
                        statusMessage = getString(R.string.your_cloud_sync_subscription_has_expired);
                        statusDialogTitle = getString(R.string.your_cloud_sync_subscription_has_expired);
                        statusDialogText = getString(R.string.you_can_renew_your_subscription_dialog_text);
                        statusDialogHasCloudButton = true;
                        welcomeTextStyle = 1; // alert color
                    }
                }
            }
        }
        statusTextView.setText(statusMessage);
        // Any nonzero style value selects the alert appearance.
        statusTextView.setTextAppearance(
                getActivity(),
                welcomeTextStyle != 0 ? R.style.WelcomeTextAlert : R.style.WelcomeText
        );
        // The listener reads the fields when tapped, so a later setStatusText call changes what
        // the same listener shows.
        statusTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (statusDialogTitle != null) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                            .setTitle(statusDialogTitle)
                            .setMessage(statusDialogText == null ?
                                    AppUtils.cloudSyncStatusMessage(getActivity()) :
                                    statusDialogText)
                            .setNeutralButton(statusDialogOkButton == null ? getString(R.string.alert_OK) : statusDialogOkButton, null);
                    // The update dialog is recognised by its title. That branch never sets the
                    // cloud flag, so the two positive-button assignments never meet.
                    if (statusDialogTitle.equals(getString(R.string.update_available))) {
                        alertBuilder.setPositiveButton(getString(R.string.alert_update_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getActivity().getPackageName();
                                // Tries the store app's market scheme first and falls back to the
                                // web store page when no activity handles it.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                    }
                    if (statusDialogHasCloudButton) {
                        alertBuilder.setPositiveButton(getString(R.string.cloud_sync_settings_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent subscriptionIntent = new Intent(getActivity(), SettingsCloudSyncActivity.class);
                                startActivity(subscriptionIntent);
                            }
                        });
                    }
                    if (statusDialogHasOptOutButton) {
                        alertBuilder.setNegativeButton(getString(R.string.dont_show_this_again_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.setSharedPreferenceBool(getActivity(), "BGStatsAppComCloudSyncInvitationOptOut", true);
                                // Runs setStatusText again right away, so the invitation
                                // disappears from the status line.
                                setStatusText(statusTextView);
                            }
                        });
                    }
                    alertBuilder.create().show();
                }
            }
        });

    }

    /**
     * Sets the text, left icon and click handling of the challenges and insights buttons. It is
     * called from onCreateView and from each onResume, and every call replaces the earlier
     * listeners.
     */
    private void setupChallengesInsightsButton(View rootView) {
        Button challengesButton = rootView.findViewById(R.id.challengesButton);
        Button insightsButton = rootView.findViewById(R.id.insightsButton);
        challengesButton.setText(R.string.button_challenges);
        insightsButton.setText(R.string.button_insights);
        // Challenges
        Drawable challengeImage = ContextCompat.getDrawable(getActivity(), R.drawable.menu_challenges);
        // setCompoundDrawables needs explicit bounds. The icons are scaled to 30% and 14% of their
        // intrinsic sizes; for example, a 200 px wide image becomes 60 px and 28 px.
        challengeImage.setBounds(0, 0, (int) (challengeImage.getIntrinsicWidth() * 0.3), (int) (challengeImage.getIntrinsicHeight() * 0.3));
        challengesButton.setCompoundDrawables(challengeImage, null, null, null);
        challengesButton.setCompoundDrawablePadding(15);
        // Insights
        Drawable insightsImage = ContextCompat.getDrawable(getActivity(), R.drawable.menu_insights);
        insightsImage.setBounds(0, 0, (int) (insightsImage.getIntrinsicWidth() * 0.14), (int) (insightsImage.getIntrinsicHeight() * 0.14));
        insightsButton.setCompoundDrawables(insightsImage, null, null, null);
        insightsButton.setCompoundDrawablePadding(15);

        insightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent insightsIntent = new Intent(getActivity(), InsightsActivity.class);
                startActivity(insightsIntent);
            }
        });

        challengesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens challenges only when the iapChallengesActive preference is set. Otherwise
                // MainActivity shows information about the feature, and any other host does
                // nothing.
                if (AppUtils.getSharedPreferenceBool(getActivity(), "iapChallengesActive", false)) {
                    pushViewController(ChallengesFragment.newInstance(false), true, true, false, null, false);
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.popupChallengesInfo();
                    }
                }
            }
        });
    }

    /**
     * Draws any counts already known, then recounts on a background thread. Results reach the UI
     * thread through onProgressUpdate and onPostExecute, which both end in
     * displayCollectionStatus.
     */
    private void updateCollectionStats() {
        if (lastCollectionStats != null)
            displayCollectionStatus();

        AsyncTask<View, List<Integer>, List<Integer>> task = new AsyncTask<View, List<Integer>, List<Integer>>() {
            @Override
            protected List<Integer> doInBackground(View... views) {
                // Returns null when the view or activity is gone, and onPostExecute ignores null.
                if (views[0] == null || getActivity() == null) {
                    return null;
                }
                List<Integer> results = new ArrayList<>();
                // A single filter with a single collection rule is reused for every query, so each
                // step clears the flags the previous query set before setting its own.
                FilterDefinition baseFilter = new FilterDefinition ();
                DataLoader dataLoader = new DataLoader(getActivity());
                FilterRuleCollection collectionRule = new FilterRuleCollection();
                baseFilter.addCollectionRuleAnd(collectionRule);
                collectionRule.setStatusOwned(true);
                List<Game> ownedGames = dataLoader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, baseFilter);
                // result 0: owned games count
                results.add(ownedGames.size());
                int baseGamesCount = 0;
                int expansionCount = 0;

                // Example: a game flagged both base and expansion counts as base only. A game
                // flagged as neither also counts as base. Only games flagged expansion and not
                // base count as expansions, so base games plus expansions equals the owned count.
                for (Game game:ownedGames) {
                    if ((game.getBaseGame() != null && game.getBaseGame()) ||
                            ((game.getBaseGame() == null || !game.getBaseGame()) &&
                            (game.getExpansion() == null || !game.getExpansion())))
                        baseGamesCount++;
                    if (game.getExpansion() != null && game.getExpansion() &&
                            (game.getBaseGame() == null || !game.getBaseGame())) {
                        expansionCount++;
                    }
                }
                // result 1: base game count
                results.add(baseGamesCount);
                // result 2: expansion count
                results.add(expansionCount);
                // publishProgress hands over a copy of the list built so far, so the UI
                // gets 3, 4, 5 and then 6 entries; all 8 arrive only through onPostExecute.
                publishProgress(new ArrayList<>(results));

                collectionRule.setStatusOwned(false);
                collectionRule.setNegation(true);
                collectionRule.setStatusOwned(true);
                FilterRulePlay playRule = new FilterRulePlay();
                playRule.setRuleType(2);
                playRule.setCountPlays(1);
                baseFilter.addPlayRulesAnd(playRule);
                List<Game> unownedPlayedGames =
                        dataLoader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, baseFilter);
                // result 3: unowned+played game count
                results.add(unownedPlayedGames.size());
                publishProgress(new ArrayList<>(results));

                collectionRule.setNegation(false);
                collectionRule.setStatusOwned(false);
                // The play rule from the previous query is removed, so the wishlist and
                // want-to-play counts are not limited by plays.
                baseFilter.getPlayRulesAnd().clear();
                collectionRule.setStatusWishlist(true);
                List<Integer> wishlistStatuses = new ArrayList<>();
                wishlistStatuses.add(1);
                wishlistStatuses.add(2);
                wishlistStatuses.add(3);
                wishlistStatuses.add(4);
                // All four wishlist statuses are selected, so no wishlist priority is left out of
                // the count.
                collectionRule.setSelectedWishlistStatuses(wishlistStatuses);
                List<Game> wishlistGames =
                        dataLoader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, baseFilter);
                // result 4: wishlist count
                results.add(wishlistGames.size());
                publishProgress(new ArrayList<>(results));

                collectionRule.setStatusWishlist(false);
                collectionRule.setStatusWantToPlay(true);
                List<Game> wantToPlayGames =
                        dataLoader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, baseFilter);
                // result 5: want to play count
                results.add(wantToPlayGames.size());
                publishProgress(new ArrayList<>(results));

                // Clears the last status flag; the remaining two counts come from direct loader
                // calls, not from the filter.
                collectionRule.setStatusWantToPlay(false);
                List<Game> allGames =
                        dataLoader.getAllGames(null);
                // result 6: all games count
                results.add(allGames.size());
                // result 7: number of copies with status
                int allCopiesCount = dataLoader.getNumberOfCopiesHavingStatus();
                results.add(allCopiesCount);

                return results;
            }

            @Override
            protected void onPostExecute(List<Integer> results) {
                if (results == null)
                    return;

                // The full list replaces any partial one.
                lastCollectionStats = results;
                displayCollectionStatus();
            }

            @Override
            protected void onProgressUpdate(List<Integer>... progress) {
                // Partial results apply only until a complete list of eight exists. When a
                // complete older list is present, progress is skipped, so the old full numbers
                // stay until onPostExecute replaces them.
                if (lastCollectionStats == null || lastCollectionStats.size() != 8) {
                    lastCollectionStats = progress[0];
                    displayCollectionStatus();
                }
            }
        };
        // executeOnExecutor with THREAD_POOL_EXECUTOR avoids queuing behind other AsyncTasks on
        // the default serial executor. getView() is passed so the task can stop when there is no
        // view.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getView());
    }

    /**
     * Reacts only to confirmed single taps, not the first tap of a double tap, and cycles the
     * graph view mode.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tappedOnGraph();
            return true;
        }
    }

    // Hides the add button while the overview is scrolled down
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if(scroller == null || fab == null)
                return;

            int scrollY = scroller.getScrollY();

            // Any offset above 0 hides the button, and it returns only at the very top.
            if (scrollY > 0 && fab.isShown()) {
                fab.hide();
            } else if (scrollY == 0 && !fab.isShown()) {
                fab.show();
            }
        }
    };

    /**
     * Refreshes the whole screen from the DataLoader each time the fragment resumes, and finally
     * opens a play that MainActivity reports as just created.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Refreshed here so the icon matches the current state.
        fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));

        // Re-enables the add button that its last tap disabled.
        addButtonEnabled=true;

        if (scroller != null)
            scroller.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Calendar now = Calendar.getInstance();
            boolean yearBannerClosed = AppUtils.getSharedPreferenceBool(
                    getActivity(), "closedYearStatsBannerFor" + yearStatsYear, false
            );
            // Looks for plays only while the banner is not dismissed and the current date is near
            // the turn of the stats year, from late in its December to the first half of the next
            // January.
            if (!yearBannerClosed &&
                    ((now.get(Calendar.YEAR) == yearStatsYear && now.get(Calendar.MONTH) == Calendar.DECEMBER && now.get(Calendar.DAY_OF_MONTH) >= 7) ||
                            now.get(Calendar.YEAR) == yearStatsYear + 1 && now.get(Calendar.MONTH) == Calendar.JANUARY && now.get(Calendar.DAY_OF_MONTH) < 16)) {
                int queryYear = yearStatsYear;
                // The range starts on the first day of the stats year and ends one year later
                // minus one day. The banner needs at least one game with plays in that range.
                Calendar statsRange = Calendar.getInstance();
                statsRange.set(Calendar.HOUR_OF_DAY, 1);
                statsRange.set(Calendar.MINUTE, 0);
                statsRange.set(Calendar.SECOND, 0);
                statsRange.set(Calendar.MILLISECOND, 0);
                statsRange.set(Calendar.YEAR, queryYear);
                statsRange.set(Calendar.MONTH, Calendar.JANUARY);
                statsRange.set(Calendar.DAY_OF_MONTH, 1);
                Date yearStart = statsRange.getTime();
                statsRange.add(Calendar.YEAR, 1);
                statsRange.add(Calendar.DAY_OF_MONTH, -1);
                ArrayList<PlayCounts> gamesStats = dataLoader.getPlayCountsPerGame(
                        yearStart,
                        statsRange.getTime(),
                        AppUtils.SortOption.MOST_PLAYS,
                       null,
                        null
                );
                showYearStatsView = gamesStats.size() > 0;

            }
        }
        TextView gameName = (TextView) getView().findViewById(R.id.gameName);
        TextView lastPlayTextView = (TextView) getView().findViewById(R.id.lastPlayTextView);
        TextView playersTextView = (TextView) getView().findViewById(R.id.playersTextView);
        FrameLayout playerIconsView = (FrameLayout) getView().findViewById(R.id.playerIconsView);
        TextView statusView = (TextView) getView().findViewById(R.id.statusView);
        ImageView gameImage = (ImageView) getView().findViewById(R.id.gameImage);

        // The latest play drives the whole row. With none, the row shows a welcome and
        // instructions with an inline add-play icon.
        lastPlay = dataLoader.getLastPlay();

        if (lastPlay == null) {
            gameName.setText(R.string.welcome);
            lastPlayTextView.setText(R.string.last_play_nowhere_never);
            playersTextView.setText("");
            gameImage.setImageResource(R.drawable.pion_green);
            // AppUtils.ImageGetter resolves the add_play placeholder in the HTML at size 16.
            statusView.setText(
                    Html.fromHtml(
                            String.format(
                                    getString(R.string.start_by_creating_play_explanation_android),
                                    "<img src='add_play'>"
                            ),
                            new AppUtils.ImageGetter(
                                    getContext(),
                                    16
                            ),
                            null
                    )
            );
        } else {
            Location loc = lastPlay.getPlayLocation();

            // A play without a location shows the nowhere string.
            String locationName = loc == null ?
                    getString(R.string.nowhere) : loc.getName();

            String relativeDate = AppUtils.formatRelativeDate(getActivity(), lastPlay.getPlayDateTime(), false);
            lastPlayTextView.setText(String.format(
                    getString(R.string.last_play_where_when_label),
                    locationName,
                    relativeDate
            ));

            Game game = lastPlay.getPlayedGame();

            if (game == null) {
                gameName.setText(getString(R.string.no_game));
            } else {
                gameName.setText(game.getName());

                // image
                AppUtils.getBgsImagesHandler(getActivity()).displayImageForPlay(lastPlay, gameImage, 500, null);
            }

            TextView statusTextView = (TextView) getView().findViewById(R.id.statusView);
            // The status line is refreshed here only when a last play exists. Without one, the
            // same view holds the instruction text set above.
            setStatusText(statusTextView);

            boolean showNewAndStartInPlays = AppUtils.getSharedPreferences(getContext()).getBoolean("ShowNewAndStartInPlays", false);

            ArrayList<Play.PlayerScore> playerScores =
                    AppUtils.sortedPlayerScores(lastPlay.getScores(getActivity()), false, true);
            // Old icons are removed first because onResume runs repeatedly.
            playerIconsView.removeAllViews();
            // These sizes are in dp and are multiplied by the density below. Example at density 2:
            // an avatar advances 56 px, while an image icon is 50 px square at a 3 px margin and
            // advances 53 px.
            float indentLeftRightPx = 3 / 2f;
            float iconSizePx = 28;
            int smallIconSizePx = 25;

            if (enableAvatars && !AppUtils.getSharedPreferenceBool(
                    getContext(), "avatarHideOnOverviewScreen", false)) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                float density = dm.density;
                playersTextView.setText("");
                // Plays ignored for statistics show their icons at 40% opacity.
                playerIconsView.setAlpha(lastPlay.getIgnoreStats() ? 0.4f : 1f);
                float playerIconX = 0;
                for (Play.PlayerScore score:playerScores) {
                    boolean win = score.getWin();
                    Player player = score.getPlayer();
                    boolean isAnonymous = player.getAnonymous();
                    Object isNpcMeta = AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
                    // A player counts as NPC only when the metadata holds the Integer 1; other
                    // types or values count as not NPC.
                    boolean isNpc = isNpcMeta instanceof Integer && (int) isNpcMeta == 1;

                    Avatar avatar = Avatar.forPlayer(player, isAnonymous, isNpc);
                    // Players with an avatar skip the image lookup, so they, like players without
                    // an image, go through the avatar layout.
                    Bitmap image = Avatar.hasAvatar(player) ?
                            null : imageCache.getPlayerImage(getActivity(), player);
                    if (image == null) {
                        FrameLayout avatarView = (FrameLayout) LayoutInflater.from(
                                playerIconsView.getContext()
                        ).inflate(R.layout.fragment_avatar, playerIconsView, false);
                        FrameLayout.LayoutParams avatarLayoutParams = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
                        avatarLayoutParams.leftMargin = (int) playerIconX;
                        // Adding at index 0 puts each later player first in child order, so it is
                        // drawn beneath earlier icons where they overlap.
                        playerIconsView.addView(avatarView, 0);
                        AvatarHelper.drawAvatar(
                                getActivity(),
                                imageCache,
                                avatar,
                                (int) iconSizePx,
                                avatarView,
                                false,
                                true,
                                player.getUuid()
                        );
                        // Avatars advance by the full icon width, while image icons below advance
                        // by that width minus the indent.
                        playerIconX += (iconSizePx * density);
                    } else {
                        ImageView imageView = new ImageView(playerIconsView.getContext());
                        playerIconsView.addView(imageView, 0);
                        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        imageLayoutParams.leftMargin = (int) (indentLeftRightPx * density + playerIconX);
                        imageLayoutParams.topMargin = (int) (indentLeftRightPx * density);
                        imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                        imageLayoutParams.width = imageLayoutParams.height = (int) (smallIconSizePx * density);
                        RoundImage icon = new RoundImage(image);
                        icon.setBorderColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        icon.setBorderWidth(1);
                        imageView.setImageDrawable(icon);
                        playerIconX += ((iconSizePx - indentLeftRightPx) * density);
                    }
                }
            } else {
                // The text list of players is used when avatars are off on this screen.
                playersTextView.setText(
                        Html.fromHtml(
                                AppUtils.playerListHtml(
                                        getActivity(),
                                        playerScores,
                                        true,
                                        showNewAndStartInPlays,
                                        false,
                                        0f,
                                        null,
                                        false,
                                        lastPlay.isNoWinLose()
                                ),
                                new AppUtils.ImageGetter(
                                        getActivity(),
                                        15
                                ),
                                null
                        )
                );
            }
        }

        View viewYearStatsView = getView().findViewById(R.id.viewAndShareYearStats);
        if (showYearStatsView) {
            viewYearStatsView.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.viewAndShareYearStatsText))
                    .setText(
                            String.format(
                                    getString(R.string.view_and_share_your_n_year_stats),
                                    yearStatsYear
                            ) + " ➔"
                    );
            // Both handlers are reattached on every resume while the banner is visible.
            viewYearStatsView.setOnClickListener(this::openInsights);
            ImageButton hideYearBannerButton = (ImageButton) getView().findViewById(R.id.hideYearStatsBannerButton);
            if (hideYearBannerButton != null) {
                hideYearBannerButton.setOnClickListener(
                        (button) -> closeYearStatsBanner(viewYearStatsView, button)
                );
            }
        } else {
            viewYearStatsView.setVisibility(View.GONE);
        }

        View viewRatingsUpdateBanner = getView().findViewById(R.id.personalRatingsUpdateBanner);
        TextView ratingUpdateTextView = (TextView) getView().findViewById(R.id.personalRatingsUpdateText);
        ImageButton hideUpdateBannerButton = (ImageButton) getView().findViewById(R.id.hidePersonalRatingsUpdateBanner);
        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(
                getActivity(), "EnableRatings", false
        );
        boolean ratingUpdateConfirmed = AppUtils.getSharedPreferenceBool(
                getActivity(), "ratingUpdateConfirmed", false
        );

        boolean ratingUpdateStartedFromUpdateScreen = AppUtils.getSharedPreferenceBool(
                getActivity(), "ratingUpdateStartedFromUpdateScreen", false
        );
        boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(
                getActivity(), "ratingsBeingEnabled", false
        );
        // Hidden when ratings are enabled and either confirmed or not started from the update
        // screen. Otherwise a tap opens the ratings update, and the hide button shows only when
        // ratings are enabled after starting from the update screen. The text reads now enabled,
        // updating while ratings are being enabled, or now available.
        if (ratingsEnabled && (ratingUpdateConfirmed || !ratingUpdateStartedFromUpdateScreen)) {
            viewRatingsUpdateBanner.setVisibility(View.GONE);
        } else {
            viewRatingsUpdateBanner.setVisibility(View.VISIBLE);
            viewRatingsUpdateBanner.setOnClickListener(this::showRatingsUpdate);
            hideUpdateBannerButton.setVisibility(View.INVISIBLE);
            if (ratingsEnabled) {
                if (ratingUpdateStartedFromUpdateScreen) {
                    ratingUpdateTextView.setText(R.string.rating_status_now_enabled);
                    hideUpdateBannerButton.setVisibility(View.VISIBLE);
                    hideUpdateBannerButton.setOnClickListener(
                            button -> confirmRatingUpdate(viewRatingsUpdateBanner, button)
                    );
                }
            } else {
                if (ratingsBeingEnabled) {
                    ratingUpdateTextView.setText(R.string.rating_status_updating);
                } else {
                    ratingUpdateTextView.setText(R.string.rating_status_now_available);
                }
            }
        }

        // Both adapters load asynchronously and push results into the pages that already exist.
        mStatsPagerAdapter.update(dataLoader);
        mGraphsPagerAdapter.update(dataLoader);
        setupChallengesInsightsButton(getView());

        updateCollectionStats();

        BGSPieGraph dowPie = getView().findViewById(R.id.pieDaysOfWeek);
        TextView dowHeader = getView().findViewById(R.id.pieDaysOfWeekTitle);
        dowHeader.setText(getString(R.string.days_of_week_header));

        // getShortWeekdays returns eight entries: index 0 is empty, and Calendar.SUNDAY (1)
        // through SATURDAY (7) follow. With Monday (2) as first day, the labels become indexes 2
        // to 7 followed by index 1.
        List<String> daysOfWeek = Arrays.asList(new DateFormatSymbols().getShortWeekdays());
        ArrayList<String> dayNames = new ArrayList<>();
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        dayNames.addAll(daysOfWeek.subList(firstDayOfWeek, 8));
        dayNames.addAll(daysOfWeek.subList(1, firstDayOfWeek));

        ArrayList<BigDecimal> dowData = new ArrayList<>(dataLoader.getPlayCountPerDayOfWeek());
        // Moves firstDayOfWeek minus 1 values from the front to the back, the same rotation as the
        // labels. Monday-first moves one value and Sunday-first moves none.
        for (int br = 1; br < firstDayOfWeek; br++) {
            BigDecimal firstDayValue = dowData.remove(0);
            dowData.add(firstDayValue);
        }

        dowPie.setLabels(dayNames);
        dowPie.setValues(dowData);
        int dowSum = 0;
        for (BigDecimal dowOneData:dowData) {
            dowSum += dowOneData.intValue();
        }
        // With no plays on any weekday, the values list is emptied.
        if (dowSum == 0) {
            dowData.clear();
        }
        dowPie.setBaseColor(Color.argb(255, 35, 210, 121));
        dowPie.setDrawPercentages(true);
        dowPie.setTitle(getText(R.string.days_of_week).toString());

        BGSPieGraph pcountPie = getView().findViewById(R.id.piePlayerCount);
        TextView pcountHeader = getView().findViewById(R.id.piePlayerCountTitle);
        pcountHeader.setText(getString(R.string.number_of_players_header));

        SparseArray<BigDecimal> pcountData = dataLoader.getPlayCountPerPlayerCount(null, null);
        String singlePlayerLabel = getString(R.string.label_count_player_singular);
        String multiplePlayerLabel = getString(R.string.label_count_player_plural);

        ArrayList<String> pcountLabels = new ArrayList<>();
        ArrayList<BigDecimal> pcountValues = new ArrayList<>();
        // SparseArray keys come in ascending order. Each key becomes a label, and a count of 1
        // uses the singular format.
        for (int countIndex = 0; countIndex < pcountData.size(); countIndex++) {
            int playerCount = pcountData.keyAt(countIndex);
            pcountLabels.add(String.format(
                    playerCount == 1 ? singlePlayerLabel : multiplePlayerLabel,
                    playerCount
            ));
            pcountValues.add(pcountData.get(playerCount));
        }
        pcountPie.setLabels(pcountLabels);
        pcountPie.setValues(pcountValues);
        pcountPie.setBaseColor(Color.argb(255, 80, 155, 255));
        pcountPie.setDrawPercentages(true);
        pcountPie.setMaxLabels(4);
        pcountPie.setSortBySize(true);
        pcountPie.setTitle(getText(R.string.number_of_players).toString());

        getActivity().setTitle(getText(R.string.app_name));

        // Asks the BGG collection syncer to check for changes on every resume.
        AppUtils.getBggCollectionSyncer().checkChangesOnBggIfApplicable();

        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        // A null or -1 id means no play was just created; otherwise that play is opened in view
        // mode.
        Long newPlayId = mainActivity.popNewCreatedPlayId();
        if (newPlayId == null || newPlayId == -1) {
            return;
        }
        Play newPlay = Play.getInstance(getActivity(), newPlayId);
        mListener.onPlaysFragmentInteraction(
                newPlay,
                false,
                AppUtils.NavigationAction.VIEW,
                null,
                0
        );
    }

    /**
     * Cycles the view mode of the graph on the saved page: 0 shows plays and time, 1 plays only, 2
     * time only, and then back to 0. Example: mode 2 on the weekly page becomes 0. The page comes
     * from the preference written while scrolling, where 1 means weekly.
     */
    public void tappedOnGraph() {
        boolean isWeeklyGraph = AppUtils.getSharedPreferenceInt(
                getActivity(), OVERVIEW_SELECTED_GRAPHS_PAGE_PREF, 0) == 1;

        String prefName = (isWeeklyGraph ?
                "OverviewWeeklyGraphViewMode" : "OverviewDailyGraphViewMode");

        int currentViewMode = AppUtils.getSharedPreferenceInt(
                getActivity(), prefName, 0
        );
        int newViewMode = currentViewMode + 1;
        if (newViewMode > 2) {
            newViewMode = 0;
        }

        AppUtils.setSharedPreferenceInt(getActivity(), prefName, newViewMode);

        // Rechecks the width and reloads, which rebuilds the headers and fetches durations when a
        // graph shows time.
        mGraphsPagerAdapter.setLandscape(isLandscape());
        mGraphsPagerAdapter.update(AppUtils.getDataLoader(getActivity()));
    }

    /**
     * Pager adapter with the recent play statistics pages (last 30 days, last 365 days, all time).
     */
    private class StatsSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Label strings are read when the adapter is created and read again by updateLabels on
         * each update.
         */
        String headerFormat = OverviewFragment.this.getString(R.string.play_statistics_last_n_days_header);
        String playL = OverviewFragment.this.getString(R.string.play_inline);
        String playsL = OverviewFragment.this.getString(R.string.plays_inline);
        String namedPlayerL = OverviewFragment.this.getString(R.string.named_player_inline);
        String namedPlayersL = OverviewFragment.this.getString(R.string.named_players_inline);
        String uniqueGameL = OverviewFragment.this.getString(R.string.unique_game_inline);
        String uniqueGamesL = OverviewFragment.this.getString(R.string.unique_games_inline);
        String locationL = OverviewFragment.this.getString(R.string.location_inline);
        String locationsL = OverviewFragment.this.getString(R.string.locations_inline);
        String newGameL = OverviewFragment.this.getString(R.string.new_game_inline);
        String newGamesL = OverviewFragment.this.getString(R.string.new_games_inline);
        String loadingL = OverviewFragment.this.getString(R.string.loading_ellipsis);
        /**
         * Page windows in days, where 0 means all time. stats holds one loader result per page and
         * stays null until that page loads.
         */
        int[] days = { 30, 365, 0 };
        Object[][] stats = { null, null, null };

        /**
         * Pages built by getItem are kept here so that stats results arriving later can be pushed
         * into them.
         */
        OverviewRecentPageFragment pages[] = new OverviewRecentPageFragment[STATS_NUM_PAGES];

        public StatsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Long entries are game ids and become game names, and Integer entries become digits.
         * Anything else, or an index past the end, gives an empty string.
         */
        private String getNotNull(ArrayList<Object> pageStats, int index) {
            if (pageStats == null || index >= pageStats.size())
                return "";

            Object stat = pageStats.get(index);

            if (stat instanceof Long) {
                Game someGame = Game.getInstance(OverviewFragment.this.getContext(), (Long) stat);
                return someGame.getName();
            }
            if (stat instanceof Integer) {
                return stat + "";
            }

            return "";
        }

        /**
         * Builds the 21 strings a page shows: the header, five interleaved pairs of player and
         * game entries, then five count and label pairs. Before the page's stats arrive, it
         * returns a placeholder with the loading text at indexes 2 and 12.
         */
        private String[]getParams(int index) {
            int pageDays = days[index];
            // Example: 30 days formats the header with 30, while 0 uses the all-time header.
            String header = pageDays == 0 ?
                    getString(R.string.all_time_play_statistics)
                    : String.format(headerFormat, pageDays);

            Object[] statsForPage = stats[index];
            if (statsForPage == null)
                return new String[]{ header, "", loadingL, "", "", "", "", "", "", "", "", "", loadingL, "", "", "", "", "", "", "", ""};

            // Result layout: entries 0 to 4 are counts (plays, named players, unique games,
            // locations, new games), entry 5 is the game list and entry 6 the player list.
            ArrayList<Object> gameStats = (ArrayList<Object>) statsForPage[5];
            ArrayList<Object> playerStats = (ArrayList<Object>) statsForPage[6];

            Integer numPlays = (Integer)statsForPage[0];
            Integer namedPlayers = (Integer)statsForPage[1];
            Integer uniqueGames = (Integer)statsForPage[2];
            Integer locationCount = (Integer)statsForPage[3];
            Integer newGames = (Integer)statsForPage[4];

            // A count of exactly 1 takes the singular label, and 0 or higher counts take the
            // plural.
            String[] params = new String[]{ header,
                    getNotNull(playerStats, 0), getNotNull(gameStats, 0),
                    getNotNull(playerStats, 1), getNotNull(gameStats, 1),
                    getNotNull(playerStats, 2), getNotNull(gameStats, 2),
                    getNotNull(playerStats, 3), getNotNull(gameStats, 3),
                    getNotNull(playerStats, 4), getNotNull(gameStats, 4),
                    "" + numPlays, numPlays == 1 ? playL : playsL,
                    "" + namedPlayers, namedPlayers == 1 ? namedPlayerL : namedPlayersL,
                    "" + uniqueGames, uniqueGames == 1 ? uniqueGameL : uniqueGamesL,
                    "" + locationCount, locationCount == 1 ? locationL : locationsL,
                    "" + newGames, newGames == 1 ? newGameL : newGamesL
            };
            // Without game entries, the first game slot shows the nothing-played text.
            if (gameStats == null || gameStats.size() == 0) {
                params[2] = getString(R.string.nothing_played_yet).toString();
            }
            return params;
        }

        private void updateLabels() {
            headerFormat = OverviewFragment.this.getString(R.string.play_statistics_last_n_days_header);
            playL = OverviewFragment.this.getString(R.string.play_inline);
            playsL = OverviewFragment.this.getString(R.string.plays_inline);
            namedPlayerL = OverviewFragment.this.getString(R.string.named_player_inline);
            namedPlayersL = OverviewFragment.this.getString(R.string.named_players_inline);
            uniqueGameL = OverviewFragment.this.getString(R.string.unique_game_inline);
            uniqueGamesL = OverviewFragment.this.getString(R.string.unique_games_inline);
            locationL = OverviewFragment.this.getString(R.string.location_inline);
            locationsL = OverviewFragment.this.getString(R.string.locations_inline);
            newGameL = OverviewFragment.this.getString(R.string.new_game_inline);
            newGamesL = OverviewFragment.this.getString(R.string.new_games_inline);
            loadingL = OverviewFragment.this.getString(R.string.loading_ellipsis);
        }

        @Override
        public Fragment getItem(int position) {
            // The page is built with whatever stats exist now, which may be the loading
            // placeholder.
            pages[position] = OverviewRecentPageFragment.newInstance(getParams(position));
            return pages[position];
        }

        public void update(DataLoader dataLoader) {
            updateLabels();
            // One call loads all three windows. The callback runs once per page with its index,
            // stores the result and refreshes the page if it exists and the fragment is added.
            dataLoader.getStatsForDays(days[0], days[1], days[2], new DataLoader.StatsResults() {
                @Override
                public void statsResults(int sliderIndex, Object[] result) {
                    stats[sliderIndex] = result;
                    if (isAdded() && pages[sliderIndex] != null) {
                        pages[sliderIndex].update(getParams(sliderIndex));
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return STATS_NUM_PAGES;
        }

        /**
         * Returns null, so this adapter saves no page state.
         */
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Pager adapter with the daily and weekly play graphs.
     */
    private class GraphsSlidePagerAdapter extends FragmentStatePagerAdapter {
        private Calendar today;
        /**
         * The defaults are the narrow-screen sizes, and setLandscape overrides them in the
         * constructor.
         */
        private int dayCount = 21;
        private Calendar daysStart;
        private int weekCount = 26;
        private Calendar weeksStart;

        /**
         * The count lists are rebuilt on each update, while the minute lists are created once and
         * refilled by the duration callback.
         */
        private ArrayList<Integer> playCountsPerDay;
        private ArrayList<Integer> playCountsPerWeek;
        private ArrayList<Integer> playMinutesPerDay;
        private ArrayList<Integer> playMinutesPerWeek;
        String daysHeader, weeksHeader;
        /**
         * Page fragments built by getItem are kept here and updated in place after loads.
         */
        OverviewGraphPageFragment pages[] = new OverviewGraphPageFragment[GRAPHS_NUM_PAGES];

        public GraphsSlidePagerAdapter(FragmentManager fm, boolean isLandscape) {
            super(fm);
            setLandscape(isLandscape);
        }

        /**
         * Headers depend on each graph's view mode and on the day and week counts. Example: a
         * dayCount of 21 puts 3 weeks into the daily header and 42 puts 6, while the weekly header
         * uses weekCount directly.
         */
        private void updateLabels() {
            int dailyViewMode = AppUtils.getSharedPreferenceInt(
                    getActivity(), "OverviewDailyGraphViewMode", 0
            );
            int weeklyViewMode = AppUtils.getSharedPreferenceInt(
                    getActivity(), "OverviewWeeklyGraphViewMode", 0
            );
            int dayHeaderInt = dailyViewMode == 0 ? R.string.daily_plays_and_time_last_weeks_header :
                    (dailyViewMode == 1 ? R.string.daily_plays_last_weeks_header : R.string.daily_play_time_last_weeks_header);
            int weekHeaderInt = weeklyViewMode == 0 ? R.string.weekly_plays_and_time_last_weeks_header :
                    (weeklyViewMode == 1 ? R.string.weekly_plays_last_weeks_header : R.string.weekly_play_time_last_weeks_header);
            daysHeader = String.format(getString(dayHeaderInt), dayCount / 7);
            weeksHeader = String.format(getString(weekHeaderInt), weekCount);

        }

        @Override
        public Fragment getItem(int position) {
            // Positions above 1 return null, and getCount keeps the pager within 0 and 1.
            if (position == 0) {
                pages[position] = OverviewGraphPageFragment.newInstance(daysHeader, daysStart,
                        playCountsPerDay, playMinutesPerDay, OverviewGraphPageFragment.GraphType.DAILY_GRAPH);
            } else if (position == 1) {
                pages[position] = OverviewGraphPageFragment.newInstance(weeksHeader, weeksStart,
                        playCountsPerWeek, playMinutesPerWeek, OverviewGraphPageFragment.GraphType.WEEKLY_GRAPH);
            } else {
                pages[position] = null;
            }
            return pages[position];
        }

        /**
         * Wide screens get 42 days and 52 weeks, and others get 21 and 26. Labels are rebuilt
         * because the headers contain these counts.
         */
        public void setLandscape(boolean isLandscape) {
            if (isLandscape) {
                dayCount = 42;
                weekCount = 52;
            } else {
                dayCount = 21;
                weekCount = 26;
            }
            updateLabels();
        }

        /**
         * Loads play counts for the daily and weekly ranges ending today and, when a graph shows
         * time, asks for durations asynchronously. Pages are updated at once with counts and the
         * current minutes, and again when the durations arrive.
         */
        public void update(DataLoader dataLoader) {

            // Dates are looked up as yyyyMMdd keys. The locale is fixed to US so the digits do not
            // change with the device language.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

            today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 10);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            daysStart = (Calendar)today.clone();
            // Example: 21 days goes back 20 days, so the range includes today.
            daysStart.add(Calendar.DAY_OF_MONTH, -(dayCount - 1));

            weeksStart = (Calendar)today.clone();
            // Goto begin of week
            while(weeksStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                weeksStart.add(Calendar.DAY_OF_MONTH, -1);
            // Go weekCount - 1 weeks back
            weeksStart.add(Calendar.DAY_OF_MONTH, (weekCount - 1) * -7);

            // Load play stats for this range

            Date rangeStart = weeksStart.getTime();
            // weeksStart is always earlier than daysStart, at least 25 weeks back against at most
            // 41 days. So one query from weeksStart to today covers both graphs.
            Date rangeEnd = today.getTime();

            Date playedAfter = rangeStart, playedBefore = rangeEnd;
            HashMap<String, Integer> playCountsPerDate = dataLoader.getPlayCountPerDate(playedAfter, playedBefore, null, null);

            playCountsPerDay = new ArrayList<>();
            Calendar dateEnum = (Calendar)daysStart.clone();
            // One entry per day, with dates missing from the map counted as 0.
            for (int br = 0; br < dayCount; br++) {
                Integer found = playCountsPerDate.get(dateFormatter.format(dateEnum.getTime()));
                playCountsPerDay.add(found == null ? 0 : found);
                dateEnum.add(Calendar.DAY_OF_MONTH, 1);
            }
            playCountsPerWeek = new ArrayList<>();
            int weekSum = 0;
            dateEnum = (Calendar)weeksStart.clone();
            // Example with 26 weeks: 182 days are walked. Sums are stored at days 7, 14 and so on
            // up to 175, which gives 25 weeks, and the add after the loop stores the 26th.
            for (int br = 0; br < weekCount * 7; br++) {
                if (br > 0 && br % 7 == 0) {
                    playCountsPerWeek.add(weekSum);
                    weekSum = 0;
                }
                Integer found = playCountsPerDate.get(dateFormatter.format(dateEnum.getTime()));
                weekSum += found == null ? 0 : found;
                dateEnum.add(Calendar.DAY_OF_MONTH, 1);
            }
            playCountsPerWeek.add(weekSum);

            if (playMinutesPerDay == null) {
                playMinutesPerDay = new ArrayList<>();
            }
            if (playMinutesPerWeek == null) {
                playMinutesPerWeek = new ArrayList<>();
            }
            if (gameStatsHashMap == null) {
                gameStatsHashMap = new HashMap<>();
            }
            int dailyViewMode = AppUtils.getSharedPreferenceInt(
                    getActivity(), "OverviewDailyGraphViewMode", 0);
            int weeklyViewMode = AppUtils.getSharedPreferenceInt(
                    getActivity(), "OverviewWeeklyGraphViewMode", 0);
            // Durations are fetched only when at least one graph shows time, meaning a view mode
            // other than 1.
            if (dailyViewMode != 1 || weeklyViewMode != 1) {
                dataLoader.getPlayDurationPerDate(
                        gameStatsHashMap,
                        null,
                        null,
                        weeksStart,
                        today,
                        new DataLoader.PlayDurationCalculatorCallback() {
                            @Override
                            public void playDurationPerDate(HashMap<String, Integer> durations) {

                                // Refills the minute lists in place, walking days and weeks the
                                // same way as the counts.
                                playMinutesPerDay.clear();
                                playMinutesPerWeek.clear();
                                Calendar dateEnum = (Calendar) daysStart.clone();
                                for (int br = 0; br < dayCount; br++) {
                                    Integer found = durations.get(dateFormatter.format(dateEnum.getTime()));
                                    playMinutesPerDay.add(found == null ? 0 : found);
                                    dateEnum.add(Calendar.DAY_OF_MONTH, 1);
                                }
                                int weekSum = 0;
                                dateEnum = (Calendar) weeksStart.clone();
                                for (int br = 0; br < weekCount * 7; br++) {
                                    if (br > 0 && br % 7 == 0) {
                                        playMinutesPerWeek.add(weekSum);
                                        weekSum = 0;
                                    }
                                    Integer found = durations.get(dateFormatter.format(dateEnum.getTime()));
                                    weekSum += found == null ? 0 : found;
                                    dateEnum.add(Calendar.DAY_OF_MONTH, 1);
                                }
                                playMinutesPerWeek.add(weekSum);

                                // Skipped when the fragment is detached; the page updates run on
                                // the UI thread.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pages[0] != null)
                                                pages[0].update(daysHeader, daysStart, playCountsPerDay, playMinutesPerDay, OverviewGraphPageFragment.GraphType.DAILY_GRAPH);
                                            if (pages[1] != null)
                                                pages[1].update(weeksHeader, weeksStart, playCountsPerWeek, playMinutesPerWeek, OverviewGraphPageFragment.GraphType.WEEKLY_GRAPH);
                                        }
                                    });
                                }
                            }
                        }
                );
            }
            // Runs before durations arrive, so time values still hold the previous minutes, or
            // nothing on the first load, until the callback updates the pages.
            updateLabels();
            if (pages[0] != null)
                pages[0].update(daysHeader, daysStart, playCountsPerDay, playMinutesPerDay, OverviewGraphPageFragment.GraphType.DAILY_GRAPH);
            if (pages[1] != null)
                pages[1].update(weeksHeader, weeksStart, playCountsPerWeek, playMinutesPerWeek, OverviewGraphPageFragment.GraphType.WEEKLY_GRAPH);
        }

        @Override
        public int getCount() {
            return GRAPHS_NUM_PAGES;
        }

        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Posts the refresh to the main looper, so callers need not be on the UI thread. It returns at
     * once when the activity is finishing or the view is gone.
     */
    public void updateStatusText() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if(getView() == null)
            return;

        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checks the view again because it can be destroyed between posting and running.
                if (getView() == null)
                    return;

                TextView statusTextView = (TextView) getView().findViewById(R.id.statusView);
                setStatusText(statusTextView);
            }
        });
    }

    /**
     * These static methods forward to the private handlers of the given fragment instance, so code
     * outside an instance can reach them.
     */
    static void onQrRead(OverviewFragment fragment, String code, MainActivity activity, boolean success, String failureMessage, byte[] qrPlayData, int errorCode) {
        fragment.onQrRead(code, activity, success, failureMessage, qrPlayData, errorCode);
    }

    static void onScanQrResult(OverviewFragment fragment, ActivityResult result) {
        fragment.onScanQrResult(result);
    }

    static void processQrCode(OverviewFragment fragment, String code, boolean success, byte[] qrPlayData, MainActivity activity) {
        fragment.processQrCode(code, success, qrPlayData, activity);
    }

    static void openInsights(OverviewFragment fragment, View view) {
        fragment.openInsights(view);
    }

    static void showRatingsUpdate(OverviewFragment fragment, View view) {
        fragment.showRatingsUpdate(view);
    }

    static void closeYearStatsBanner(OverviewFragment fragment, View viewAndShareYearStats, View clickedButton) {
        fragment.closeYearStatsBanner(viewAndShareYearStats, clickedButton);
    }

    static void confirmRatingUpdate(OverviewFragment fragment, View view, View clickedButton) {
        fragment.confirmRatingUpdate(view, clickedButton);
    }
}
