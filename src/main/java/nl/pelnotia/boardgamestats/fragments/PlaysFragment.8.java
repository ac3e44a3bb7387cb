package nl.pelnotia.boardgamestats.fragments;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.ImportActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

/**
 * A fragment representing a list of Items.
 */
public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {


    ArrayList<Play> plays;

    // Set by caller
    private long mGameId;
    private long mPlayerId;
    private long mLocationId;
    private boolean addPlay;
    private boolean onlyImported;
    private boolean onlyUnposted;
    private boolean onlyWithoutGame;
    private int onlyWithImagesType;
    private FilterSettings filterSettings;
    private int selectedPlayerCount = -1;
    private SelectableSet selectedBoards;
    private SelectableSet selectedBaseGames;
    private SelectableSet selectedExpansions;
    private long[] fixedPlayIdList;
    private String selectedRole;
    private boolean showingAllPlays;
    private Long mSourceGameId;
    private String mSourceGameName;
    private boolean taggingActive;
    private boolean playTaggingActive;
    private View mStickyHeader;
    private TextView stickyLeftView, stickyRightView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean deepstatsActive;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrolListener;
    private int lastAvatarDisplayMode;
    private MenuItem scrollToTop;
    MenuItem reorderItem;
    private MenuItem toggleFilter;
    private ActivityResultLauncher<Intent> selectImportFile;

    private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();
    private ActivityResultLauncher<Intent> scanQRLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportsEditing = true;
        lastAvatarDisplayMode = AppUtils.getSharedPreferenceInt(getActivity(), "playsListAvatarDisplayMode", 0);
        if (getArguments() != null) {
            mGameId = getArguments().getLong("gameId", 0L);
            mPlayerId = getArguments().getLong("playerId", 0L);
            mLocationId = getArguments().getLong("locationId", 0L);
            addPlay = getArguments().getBoolean("addPlay", false);
            filterSettings = (FilterSettings) getArguments().getSerializable("filterSettings");
            // -1 is kept when no player count was passed.
            selectedPlayerCount = getArguments().getInt("selectedPlayerCount", -1);
            onlyImported = getArguments().getBoolean("onlyImported", false);
            onlyUnposted = getArguments().getBoolean("onlyUnposted", false);
            onlyWithoutGame = getArguments().getBoolean("onlyWithoutGame", false);
            onlyWithImagesType = getArguments().getInt("onlyWithImagesType", 0);
            selectedBoards = (SelectableSet) getArguments().getSerializable("selectedBoards");
            selectedBaseGames = (SelectableSet) getArguments().getSerializable("selectedBaseGames");
            selectedExpansions = (SelectableSet) getArguments().getSerializable("selectedExpansions");
            selectedRole = getArguments().getString("selectedRole", null);
            fixedPlayIdList = getArguments().getLongArray("fixedPlayIdList");
            long sourceId = getArguments().getLong("sourceGameId", 0L);
            // 0 means no source game, and mSourceGameId then stays null.
            if (sourceId != 0L) {
                mSourceGameId = sourceId;
                mSourceGameName = getArguments().getString("sourceGameName", "");
            }
        }
        // Result launchers are registered in onCreate because registration has to happen before
        // the fragment is started.
        this.selectImportFile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    // Get the Uri and start the import activity
                    Uri uri = data.getData();
                    // The chosen file reaches ImportActivity through a static field on
                    // MainActivity, not through the intent.
                    MainActivity.selectedUri = uri;
                    Intent importIntent = new Intent(getActivity(), ImportActivity.class);
                    startActivity(importIntent);
                }
            }
        });
        this.scanQRLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    // A QR scan result goes through the same static-field hand-off to
                    // ImportActivity as a picked file.
                    MainActivity.selectedUri = uri;
                    Intent importIntent = new Intent(getActivity(), ImportActivity.class);
                    startActivity(importIntent);
                }
            }
        });

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_plays, menu);
        scrollToTop = menu.findItem(R.id.action_scroll_top);
        // Hidden until the scroll listener sees the first visible position past 0.
        if (scrollToTop != null) scrollToTop.setVisible(false);
        toggleFilter = menu.findItem(R.id.action_toggle_filter);
        MenuItem select = menu.findItem(R.id.action_select);
        if (select != null) select.setVisible(false);
        reorderItem = menu.findItem(R.id.action_reorder);
        reorderItem.setVisible(true);
        // A missing filterSettings counts as an inactive filter.
        setFilterIcon(filterSettings != null && filterSettings.isFilterActive());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plays_list, container, false);


        mStickyHeader = view.findViewById(R.id.stickyHeader);
        if (mStickyHeader != null) {
            stickyLeftView = mStickyHeader.findViewById(R.id.dayOfWeek);
            stickyRightView = mStickyHeader.findViewById(R.id.date);
        }

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared on the first tap so repeated taps start only one create
                // action.
                if (null == plays || !addButtonEnabled) return;
                addButtonEnabled = false;
                Play play = null;
                // With no plays, a new play is seeded only when a game is set. Otherwise play
                // stays null. With plays, the first one in the list is passed.
                if (plays.size() == 0) {
                    if (null != game) {
                        play = new Play();
                        play.setPlayedGameId(mGameId);
                    }
                } else play = plays.get(0);
                mListener.onPlaysFragmentInteraction(play, mGameId != 0L, AppUtils.NavigationAction.CREATE, null, 0);
            }
        });
        fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));
        // The add button is hidden for the restricted lists: imported, unposted, without game, or
        // with images.
        if (!onlyImported && !onlyUnposted && !onlyWithoutGame && onlyWithImagesType <= 0) fab.show();
        else fab.hide();

        recyclerView = view.findViewById(R.id.plays_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false) {
            // Inside the anonymous scroller, "this" is the scroller, so it uses this method to
            // reach the layout manager.
            public LinearLayoutManager getOuter() {
                return this;
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    private static final float MAX_SPEED_PER_PIXEL = 0.07f; // how fast we want to move at most (kind of a max scroll speed)
                    private static final float AVERAGE_ITEM_HEIGHT = 60f; // the average height of a list item in dp
                    private static final float SCROLL_TIME_MS = 200f; // take roughly this much time to scroll in total

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Items between the first visible row and the target, e.g. 30 when
                        // scrolling from row 30 to row 0. At 0 the divisor is zero, the quotient
                        // is Infinity, and the cap below is used.
                        int numberOfItems = getOuter().findFirstVisibleItemPosition() - position;
                        // Estimated pixel distance, e.g. 30 × 60 dp × density 2.0 = 3600 px.
                        float average = (float) (numberOfItems) * AVERAGE_ITEM_HEIGHT * displayMetrics.density;
                        // This aims for about 200 ms in total, e.g. 200 / 3600 ≈ 0.056 ms per
                        // pixel. Short distances are capped at 0.07 so they don't crawl.
                        return Math.min(MAX_SPEED_PER_PIXEL, SCROLL_TIME_MS / average);
                    }

                    @Nullable
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return getOuter().computeScrollVectorForPosition(targetPosition);
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

        };
        recyclerView.setLayoutManager(layoutManager);
        scrolListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                View v = layoutManager.getChildAt(0);
                if (v != null && v instanceof ViewGroup) {
                    TextView stickyLeft = v.findViewById(R.id.dayOfWeek);
                    TextView stickyRight = v.findViewById(R.id.date);
                    if (stickyLeft != null) stickyLeftView.setText(stickyLeft.getText());
                    if (stickyRight != null) stickyRightView.setText(stickyRight.getText());
                }
                View next = layoutManager.getChildAt(1);
                boolean nextIsView = next != null && next instanceof ViewGroup;
                // The first child of a row is its date header. It is visible only when that row
                // starts a new date.
                boolean nextHasHeader = nextIsView && ((ViewGroup) next).getChildAt(0).getVisibility() == View.VISIBLE;
                // When the next row's own header reaches the sticky header, the sticky header is
                // pushed up by the overlap. For example, with height 40 and next top 25 it sits 15
                // px above the list top.
                if (next != null && next.getTop() < mStickyHeader.getHeight() && nextHasHeader) {
                    mStickyHeader.setY(next.getTop() - mStickyHeader.getHeight() + recyclerView.getTop());
                } else if (plays.size() == 0) {
                    mStickyHeader.setY(-1 * mStickyHeader.getHeight() + recyclerView.getTop());
                } else {
                    mStickyHeader.setY(recyclerView.getTop());
                }
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    if (scrollToTop != null)
                        scrollToTop.setVisible(true);
                } else if (scrollToTop != null) {
                    scrollToTop.setVisible(false);
                }
                int lastVIsible = layoutManager.findLastVisibleItemPosition();
                // Loads the next batch once the last visible row is within 10 of the loaded count.
                // A last batch smaller than batchSize means nothing is left to load.
                // nowLoadingPlays stops overlapping loads.
                if (!nowLoadingPlays && lastVIsible > loadedPlayCount - 10 && lastLoadedPlayCount >= batchSize) {
                    loadPlays();
                    if (myPlayRecyclerViewAdapter != null) {
                        myPlayRecyclerViewAdapter.setPlays(plays);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        recyclerView.addOnScrollListener(scrolListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                // Animations change row positions without a scroll event, so the listener is run
                // by hand to re-place the sticky header and its date.
                PlaysFragment.this.scrolListener.onScrolled(recyclerView, 0, 0);
            }
        });
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            int backStackSize = fm.getBackStackEntryCount();
            String fragmentTag = null;
            // The tag of the top back stack entry, or null when the stack is empty.
            if (backStackSize != 0)
                fragmentTag = fm.getBackStackEntryAt(backStackSize - 1).getName();
            // With multiple select on top, Up first leaves edit mode and consumes the event only
            // if editing was on. Otherwise normal Up handling continues.
            if ("MultipleSelect".equals(fragmentTag)) {
                boolean wasEditing = isEditing;
                setIsEditing(false);
                if (wasEditing)
                    return true;
            }
        }
        if (item.getItemId() == R.id.action_scroll_top) {
            recyclerView.smoothScrollToPosition(0);
            return true;
        } else if (item.getItemId() == R.id.action_toggle_filter) {
            // Without deepstats, filtering is offered only in the imported and unposted lists.
            // Elsewhere the purchase screen is opened instead.
            if (!deepstatsActive && !onlyImported && !onlyUnposted) {
                Intent intent = new Intent(getActivity(), IAPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                bundle.putBoolean("isIapPopup", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                filterSettings.setFilterActive(!filterSettings.isFilterActive());
                setFilterVisibility(filterSettings.isFilterActive());
                // Only the full plays list saves its filter under "Plays", so narrowed lists don't
                // overwrite it.
                if (showingAllPlays)
                    filterSettings.saveForContextName(getActivity(), "Plays");
                // Called directly so the changed filter is applied and the list reloaded.
                onResume();
            }
            return true;
        } else if (item.getItemId() == R.id.action_reorder) {
            setIsEditing(!isEditing);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        updateStatusText(null);
        View v = getActivity().findViewById(R.id.filterBar);
        if (v != null) {
            ImageButton settingsButton = v.findViewById(R.id.settingsButton);
            if (settingsButton != null)
                settingsButton.setVisibility(View.GONE);
        }
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(R.layout.statusbar_dropdown);
        actionBar.setDisplayShowCustomEnabled(false);

        // Cached avatar images are dropped while the list is not showing.
        imageCache.clearCache();
    }

    @Override
    public void onRefresh() {
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
        // Sync runs first when due, and plays are reloaded only after it completes. In both paths
        // the refresh spinner is stopped after the reload.
        if (cloudSyncer.shouldDoSync())
            cloudSyncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int code) {
                    reloadLoadedPlays();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        else {
            reloadLoadedPlays();
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
