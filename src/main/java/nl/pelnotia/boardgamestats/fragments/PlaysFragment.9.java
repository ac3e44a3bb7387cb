package nl.pelnotia.boardgamestats.fragments;
import android.os.Handler;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyFilterDateRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.adapters.MyPlayRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {

    private boolean addButtonEnabled = true;
    private boolean wasAutoAddPlay;
    private boolean onlyImported;
    private boolean onlyUnposted;
    private boolean onlyWithoutGame;
    private boolean deepstatsActive;
    private boolean taggingActive;
    private boolean playTaggingActive;
    private int onlyWithImagesType;
    private Long mSourceGameId;
    private String mSourceGameName;
    private String selectedRole;
    private SelectableSet selectedExpansions;
    private SelectableSet selectedBoards;
    private SelectableSet selectedBaseGames;
    private Tag selectedTag;
    private String titleWithoutTags;
    private Location location;

    private int movingPosition = 0;
    private int lastMoveToPosition = 0;
    private boolean showingAllPlays;
    private List<Pair<Integer, Integer>> lastMoves = new ArrayList<>();
    private int lastLoadedPlayCount;
    private boolean lastTaggingActive;
    private int loadedPlayCount;
    private boolean addPlay;
    private DataLoader dataLoader;
    private boolean defaultPlayerFilterSet;
    private boolean enableAvatars;
    private boolean filterIsActive;
    private FilterSettings filterSettings;
    private long[] fixedPlayIdList;
    private Game game;
    private int lastAvatarDisplayMode;
    private long mGameId;
    private ItemTouchHelper mItemTouchHelper;
    private PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    private long mLocationId;
    private long mPlayerId;
    private Player player;
    ArrayList<Play> plays;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int selectedPlayerCount = -1;
    private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();

    @Override
    public void onResume() {
        if (getView() != null) {
            swipeRefreshLayout = getView().findViewById(R.id.swipeContainer);
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setOnRefreshListener(this);
        }
        if (swipeRefreshLayout != null) {
            BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
            swipeRefreshLayout.setEnabled(cloudSyncer.shouldDoSync());
        }
        deepstatsActive = AppUtils.hasDeepStats(getActivity());
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;

        enableAvatars = true;

        addButtonEnabled = true;
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));
        }
        String title = getString(R.string.title_all_plays);
        showingAllPlays = false;
        filterIsActive = true;
        // The list modes take precedence in this order: game, player, location, imported,
        // unposted, with images, all plays.
        if (mGameId != 0) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            game = Game.getInstance(getActivity(), mGameId);
            if (game != null) {
                if ((selectedBoards != null && selectedBoards.isFilterActive())
                        || (selectedBaseGames != null && selectedBaseGames.isFilterActive())
                        || (selectedExpansions != null && selectedExpansions.isFilterActive())
                        || selectedRole != null
                        || (fixedPlayIdList != null && fixedPlayIdList.length > 0)
                ) {
                        title = getString(R.string.filtered_plays);
                } else {
                    // A value of -1 means no player count is selected. Zero is a valid count.
                    if (selectedPlayerCount >= 0) {
                        title = String.format(getString(R.string.xp_title_plays_of), selectedPlayerCount, game.getName());
                    } else {
                        title = String.format(getString(R.string.title_plays_of), game.getName());
                    }
                }
            }

        } else if (mPlayerId != 0) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            player = Player.getInstance(getActivity(), mPlayerId);
            // The player default is applied once per instance, and only when no base player filter
            // exists. Later resumes then keep whatever player selection the user made.
            if (!defaultPlayerFilterSet) {
                if (filterSettings.getBasePlayerIdFilter() == null) {
                    filterSettings.getFilteredPlayerIds().clear();
                    filterSettings.getFilteredPlayerIds().add(player.getId());
                }
                defaultPlayerFilterSet = true;
            }
            // The filtered title is shown only when the active filter goes beyond the
            // single-player default and its base player is not this player.
            if (filterSettings.isFilterActive()
                    && (filterSettings.getFilteredPlayerIds().size() != 1
                            || !filterSettings.getFilteredPlayerIds().get(0).equals(player.getId()))
                    && (filterSettings.getBasePlayerIdFilter() == null
                            || !filterSettings.getBasePlayerIdFilter().equals(player.getId()))) {
                title = getString(R.string.filtered_plays);
            } else if (player != null) {
                title = String.format(getString(R.string.title_plays_of_playerx), player.getName());
            }
        } else if (mLocationId != 0 && Location.getInstance(getActivity(), mLocationId) != null) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            location = Location.getInstance(getActivity(), mLocationId);
            title = String.format(getString(R.string.title_plays_at), location.getName());
        } else if (onlyImported) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            filterSettings.setOnlyImported(true);
            title = getString(R.string.title_imported_plays);
        } else if (onlyUnposted) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            filterSettings.setOnlyUnposted(true);
            title = getString(R.string.title_unposted_plays);
        } else if (onlyWithImagesType > 0) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            // Type 1 means any images and type 2 means local images. Every higher value uses the
            // linked-images title.
            title = getString(onlyWithImagesType == 1 ? R.string.title_plays_with_images
                        : onlyWithImagesType == 2 ? R.string.title_plays_with_local_images
                        : R.string.title_plays_with_linked_images);
        } else {
            showingAllPlays = true;
            // Saved settings are loaded only the first time. Without deep stats, the filter is
            // switched off. Any stored selection is replaced by empty settings, and those are
            // saved. Clearing the updated flag keeps this first load from counting as a change.
            if (filterSettings == null) {
                filterSettings = FilterSettings.loadForContextName(getActivity(), "Plays");
                if (!playTaggingActive) {
                    filterSettings.setPositiveNegativeTagIdsList(null);
                }
                if (!deepstatsActive) {
                    filterSettings.setFilterActive(false);
                    if (filterSettings.isFilterSet()) {
                        filterSettings = new FilterSettings();
                        filterSettings.saveForContextName(getActivity(), "Plays");
                    }
                }
                filterSettings.setUpdated(false);
            }
            if (filterSettings.isFilterActive() && filterSettings.isFilterSet()) {
                title = getString(R.string.filtered_plays);
            } else {
                filterIsActive = false;
            }
        }
        updateFilterStats2Button();
        // The untagged title is kept so it can be restored when the tag selection is cleared.
        titleWithoutTags = title;
        if (selectedTag != null) {
            title = "\uD83C\uDFF7 " + selectedTag.getName();
        }
        getActivity().setTitle(title);
        super.onResume();
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.plays_list);

        // The date range is re-derived only while the filter is active, has a start date and is
        // not already flagged as updated. The old dates are kept and the range is recomputed in
        // place. Any difference flags the settings as updated, which forces the full reload below.
        // If either old date is null, the flag is cleared instead.
        if (filterSettings.isFilterActive() && filterSettings.getFilterFromDate() != null
                && !filterSettings.isUpdated()) {
            // check if the filter date range has changed
            Date filterFromDate = filterSettings.getFilterFromDate();
            Date filterToDate = filterSettings.getFilterToDate();
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
            if (filterFromDate != null && filterToDate != null &&
                    (!filterFromDate.equals(filterSettings.getFilterFromDate())
                            || !filterToDate.equals(filterSettings.getFilterToDate()))) {
                filterSettings.setUpdated(true);
            } else {
                filterSettings.setUpdated(false);
            }
        }
        boolean needsFullReload = false;
        // The stored mode defaults to 0, matching the field's initial value. A first resume with
        // the default mode therefore does not force an update.
        int avatarDisplayMode = AppUtils.getSharedPreferenceInt(getActivity(), "playsListAvatarDisplayMode", 0);
        if (avatarDisplayMode != lastAvatarDisplayMode) {
            lastAvatarDisplayMode = avatarDisplayMode;
            needsFullReload = true;
        }
        boolean tagChange = taggingActive != lastTaggingActive;
        lastTaggingActive = taggingActive;
        // A new adapter and a fresh load happen only on the first resume or after a filter change.
        // Otherwise the existing adapter and list are kept, and only the loaded range is
        // refreshed.
        if (myPlayRecyclerViewAdapter == null || filterSettings.isUpdated()) {
            // Only the all-plays list uses the settings stored under the "Plays" context, so only
            // that mode writes its change back. The other modes keep their filter on this instance
            // only.
            if (filterSettings.isUpdated() && showingAllPlays) {
                filterSettings.setUpdated(false);
                filterSettings.saveForContextName(getActivity(), "Plays");
            }
            // The adapter holds this same plays list. Later removals from plays, such as after a
            // swipe delete, must be followed by a notify call on the adapter.
            dataLoader = new DataLoader(getActivity());
            plays = new ArrayList<>();
            loadedPlayCount = 0;
            lastLoadedPlayCount = 0;
            loadPlays();
            myPlayRecyclerViewAdapter = new MyPlayRecyclerViewAdapter(getActivity(),
                    imageCache,
                    plays, dataLoader, mListener, this, onlyImported,
                    onlyImported || onlyUnposted || onlyWithoutGame || onlyWithImagesType > 0,
                    mSourceGameId, mSourceGameName);
        } else {
            if (needsFullReload || tagChange) {
                myPlayRecyclerViewAdapter.update();
            }
            // Load additional plays?
            reloadLoadedPlays();
        }
        recyclerView.setAdapter(myPlayRecyclerViewAdapter);
        // The listener removes itself, so it fires once per resume. After the short delay, a
        // zero-distance scroll event lets the scroll listener react to the laid-out list as if the
        // user had scrolled.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove the listener so it only runs once
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // add little timeout to of this to make sure scroll is not overwritten
                if (getView() == null) return;
                getView().postDelayed(new Runnable() {
                    public void run() {
                        scrolListener.onScrolled(recyclerView, 0, 0);
                    }
                }, 20);
            }
        });

        ImageButton settingsButton = getView().findViewById(R.id.settingsButton);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(view -> {
                FilterFragment filterFragment = FilterFragment.makePlaysInstance(filterSettings, selectedExpansions,
                        selectedBoards, selectedBaseGames, selectedRole, selectedTag,
                        fixedPlayIdList);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_main, filterFragment)
                        .addToBackStack(null)
                        .commit();

            });
        }

        updateStatusText(null);
        // Swipe and drag handling is attached only if plays were loaded by this point. A list that
        // starts empty gets no swipe actions on this resume.
        if (plays.size() > 0)
            mItemTouchHelper = AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0,
                    R.color.swipe_delete_background, R.drawable.ic_delete_white,
                    R.color.swipe_edit_background, R.drawable.ic_edit_white,
                    new AppUtils.SwipeActionListener() {
                        @Override
                        public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                            return true;
                        }

                        @Override
                        public void swipedLeft(final int i) {
                            // The index i is taken at swipe time, and deletion removes exactly
                            // that position. On either kind of cancel, the whole list is redrawn
                            // so the swiped row slides back.
                            Play play = plays.get(i);
                            AppUtils.askAndDeletePlay(getActivity(), play, new AppUtils.DeleteDialogResult() {
                                @Override
                                public void deletionCancelled() {
                                    myPlayRecyclerViewAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void dialogCancelled() {
                                    myPlayRecyclerViewAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void objectDeleted() {
                                    plays.remove(i);
                                    myPlayRecyclerViewAdapter.notifyItemRemoved(i);
                                }
                            });
                        }

                        @Override
                        public void swipedRight(int i) {
                            Play play = plays.get(i);
                            mListener.onPlaysFragmentInteraction(play, false,
                                    AppUtils.NavigationAction.EDIT, null, 0);
                        }
                    }, new AppUtils.MoveActionsListener() {
                        @Override
                        public void move(int from, int to) {
                            lastMoveToPosition = to;
                            myPlayRecyclerViewAdapter.moveItem(from, to);
                        }

                        @Override
                        public void moveDone(RecyclerView.ViewHolder viewHolder) {
                            View headerView = viewHolder.itemView.findViewById(R.id.listHeader);
                            if (headerView != null) headerView.setAlpha(1);
                            completeMove();
                        }

                        @Override
                        public void moveStarted(RecyclerView.ViewHolder viewHolder) {
                            isMoving = true;
                            // The drag origin is recorded here and the latest target in move().
                            // completeMove() runs with both once the drag ends. The header is
                            // hidden during the drag and shown again in moveDone().
                            movingPosition = viewHolder.getAdapterPosition();
                            View headerView = viewHolder.itemView.findViewById(R.id.listHeader);
                            if (headerView != null) headerView.setAlpha(0);
                        }

                        @Override
                        public boolean moveWithLongPressAllowed() {
                            return false;
                        }
                    });
        // addPlay triggers once. wasAutoAddPlay marks the create screen as opened automatically,
        // so a cancelled creation can close this list on return. The create request goes out after
        // a 100 ms delay.
        if (addPlay) {
            addPlay = false;
            wasAutoAddPlay = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The newest loaded play, if any, is passed with the create action. With no
                    // plays in a game list, a blank play bound to that game is passed instead.
                    Play play = (plays.size() == 0) ? null : plays.get(0);
                    if (play == null && mGameId != 0) {
                        play = new Play();
                        play.setPlayedGameId(mGameId);
                    }
                    mListener.onPlaysFragmentInteraction(play, mGameId != 0, AppUtils.NavigationAction.CREATE, null,
                        0);
                }
            }, 100);
        }

        // check if new play is created, then edit:
        if (getActivity() instanceof MainActivity) {
            // An id of -1 means no play was created. That leaves the list only when the create
            // screen was opened automatically. Any other id opens the new play for viewing. Once
            // an id has been consumed, the auto flag is reset.
            Long newPlayId = ((MainActivity) getActivity()).popNewCreatedPlayId();
            if (newPlayId != null) {
                if (newPlayId == -1) {
                    if (wasAutoAddPlay) {
                        getActivity().onBackPressed();
                    }
                } else {
                    mListener.onPlaysFragmentInteraction(Play.getInstance(getActivity(), newPlayId), false, AppUtils.NavigationAction.VIEW, this, 0);
                }
                wasAutoAddPlay = false;
            }
        }
        setFilterVisibility(filterSettings.isFilterActive());
    }

    private MyPlayRecyclerViewAdapter myPlayRecyclerViewAdapter;
    MenuItem reorderItem;

    @Override
    protected void setIsEditing(boolean isEditing) {
        // The last argument is true only when none of the special list modes is on.
        super.setIsEditing(isEditing, reorderItem, true, recyclerView, !onlyImported && !onlyUnposted
                && !onlyWithoutGame && onlyWithImagesType == 0);
        if (isEditing) {
            // Pull-to-refresh is off while editing. Afterwards, it is re-enabled only under the
            // same sync condition as in onResume().
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(AppUtils.getCloudSyncer(getActivity()).shouldDoSync());
        }
        if (isEditing) {
            updateStatusText(0);
        } else {
            updateStatusText(null);
        }

        if (myPlayRecyclerViewAdapter != null) myPlayRecyclerViewAdapter.setEditing(isEditing);
    }

    @Override
    protected void setupToolbar() {
        action1Button.setText(getString(R.string.edit_toolbar_button));
        action2Button.setText(getString(R.string.share_toolbar_button));
        undoButton.setVisibility(View.VISIBLE);
    }

    public void startReorderDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemTouchHelper != null) mItemTouchHelper.startDrag(viewHolder);
    }

    public void tagSelected(CollectionDropdownFragment.CollectionDropDownItem item) {
        // A missing item or item id clears the tag selection.
        if (item == null || item.getId() == null) {
            selectedTag = null;
        } else {
            // The tag is looked up by the item's name, not its id.
            String id = item.getName();
            DataLoader dataLoader = new DataLoader(getActivity());
            selectedTag = dataLoader.getTag(id, "Play");
            // The tag filter is rewritten only while the filter is active. It replaces any
            // previous tag lists with a single positive group and no negatives. An unknown tag
            // leaves the positive list empty.
            if (filterSettings.isFilterActive()) {
                List<List<Long>> positiveTagIds = new ArrayList<>();
                if (selectedTag != null) {
                    List<Long> positiveTagIdList = new ArrayList<>();
                    positiveTagIdList.add(selectedTag.getId());
                    positiveTagIds.add(positiveTagIdList);
                }
                filterSettings.setPositiveNegativeTagIdsList(new Pair<>(positiveTagIds, null));
                updateTagFilterLabel();
            }
        }
        // The list and title are refreshed before the dropdown is removed from the back stack.
        onResume();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void undoButtonAction(View v) {
        if (isEditing && lastMoves.size() > 0) {
            Pair<Integer, Integer> lastMove = lastMoves.get(lastMoves.size() - 1);
            // This reverses the last recorded pair, moving the item from its second position back
            // to its first. Example: a pair (2, 5) moves the item from 5 back to 2.
            movingPosition = lastMove.second;
            lastMoveToPosition = lastMove.first;
            myPlayRecyclerViewAdapter.moveItem(movingPosition, lastMoveToPosition);
            completeMove();
        }
    }
}
