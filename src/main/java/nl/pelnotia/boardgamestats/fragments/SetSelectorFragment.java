/*
 * Shows a list of selectable items (boards or variants, roles, or expansions) together with named
 * sets of them, lets the user pick single items or one set, and passes the choice on. newInstance
 * packs the inputs into the argument Bundle, onCreate unpacks them and normalises the selection,
 * and onCreateView wires the tabs, buttons, sort headers, search box and list adapter, and may
 * also start a background expansion query through BGGExpansionsReader. The fragment's handlers
 * change the shared options and selectedOptions sets in place and then refresh the adapter, while
 * matchSelections keeps the chosen single items and the chosen set consistent. A selection leaves
 * through setNewSelection, into a player score or to the host listener, or through the filter menu
 * item as an activity result. Browsing between player scores replaces this fragment with a new
 * instance.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MySetSelectorRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGExpansion;
import nl.pelnotia.boardgamestats.bgg.BGGExpansionsReader;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.OnSwipeTouchListener;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.GameGroupRef;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Lives in the activity's container view, where browse replaces it under the tag
 * SetSelectorFragment; each instance reconfigures the host activity's floating action button when
 * its view is created.
 */
public class SetSelectorFragment extends NavFragment {

    /**
     * Bundle keys shared by newInstance and onCreate. ARG_GAME_GROUP, ARG_IS_VIEWER and
     * ARG_SHOW_SELECT_BUTTON are read in onCreate but never written by newInstance, so a caller
     * that needs a game group, viewer mode or the Select menu item must add them to the arguments
     * itself; otherwise they read as null and false.
     */
    public static final String ARG_SET_SELECTOR_OPTIONS = "options";
    public static final String ARG_SET_SELECTOR_SELECTED_OPTIONS = "selectedOptions";
    public static final String ARG_TITLE = "title";
    public static final String ARG_NAV_TITLE_PREFIX = "navTitle";
    public static final String ARG_NAME_FOR_ITEM = "nameForItem";
    public static final String ARG_NAME_FOR_NONE_SELECTED = "nameForNoneSelected";
    public static final String ARG_NAME_FOR_NEW_ITEM = "nameForNewItem";
    public static final String ARG_GAME_ID = "gameId";
    public static final String ARG_GAME_GROUP = "gameGroup";
    public static final String ARG_IS_BOARD_VARIANT = "isBoardVariant";
    public static final String ARG_IS_ROLE = "isRole";
    public static final String ARG_IS_EXPANSION = "isExpansion";
    public static final String ARG_IS_BASE_GAME = "isBaseGame";
    public static final String ARG_HIDE_AVERAGE_TIME = "hideAverageTime";
    public static final String ARG_IS_SELECTOR = "isSelector";
    public static final String ARG_IS_VIEWER = "isViewer";
    public static final String ARG_SHOW_SELECT_BUTTON = "showSelectButton";
    public static final String ARG_REFERENCE = "reference";

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach.
     * setNewSelection reports to it only when no player score is being edited.
     */
    protected OnSetSelectorInteractionListener mListener;

    private MySetSelectorRecyclerViewAdapter mySetSelectorRecyclerViewAdapter;
    private Long gameId;
    /**
     * Full list of choices and the current picks. Each holds single items and sets side by side,
     * and isSinglesSelected on the selection records which tab is active. Many handlers replace or
     * mutate them in place, so every change is followed by an adapter refresh.
     */
    private SelectableSet options;
    private SelectableSet selectedOptions;
    /**
     * Kept as plain fields rather than Bundle arguments, so only instances built by newInstance
     * have them. A fragment the framework recreates from its arguments has both null, which hides
     * the browse buttons and sends selections to the listener instead of into a score.
     */
    private Play.PlayerScore selectedScore;
    private List<Play.PlayerScore> browsableScores;
    private String nameForNoneSelected;
    private String title;
    private String navTitlePrefix;
    private String nameForItem;
    private String nameForNewItem;
    private GameGroupRef gameGroupRef;
    private BGSGameStats gameStats;
    private FilterSettings filterSettings;
    /**
     * Loaded in onCreateView, browse and reloadGameStats. When statistics are built, the group
     * takes precedence over the single game.
     */
    GameGroup gameGroup;
    Game game;
    private boolean isBoardVariant;
    private boolean isRole;
    private boolean isExpansion;
    private boolean isBaseGame;
    private boolean isViewer;
    private boolean hideAverageTime;
    private boolean isSelector;
    /**
     * True between the edit and done menu actions; updateSelectedCount then shows the editing hint
     * instead of a count.
     */
    private boolean isEditing = false;
    private int reference;

    /**
     * Read from the purchase state each time the view is created. Outside selector mode it decides
     * whether filtering, the clear button and the filter menu item are offered.
     */
    private boolean deepstatsActive;
    /**
     * The adapter can read these through getSortMode and isSortReversed, and a null mode counts as
     * sorting on name. They belong to the fragment rather than the view, so onCreateView restores
     * the matching sort indicator after the view is recreated.
     */
    private boolean sortReversed;
    private String sortMode;
    /**
     * True only while the first expansion query, started in onCreateView, is pending; it is handed
     * to the adapter together with expansionsCount.
     */
    private boolean expansionsLoading = false;
    /**
     * Number of options in section 1, meaning expansions known only by a BGG id without a local
     * game; recomputed after each processed query.
     */
    private int expansionsCount;
    /**
     * BGG ids already queried, so addExpansionsForGameId never fetches the same id twice. The base
     * game's id is added when the first query starts.
     */
    private List<Integer> queriedBggIds = new ArrayList<>();

    private FloatingActionButton fab;
    private MenuItem filterMenuItem;
    private MenuItem editMenuItem;
    private MenuItem doneMenuItem;
    private TextView selectedCountLabel, roleSetExplanationLabel;
    private TabLayout itemsSwitch;
    private ImageView clearButton, randomizeButton;

    private boolean showSelectButton = false;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; all
     * state then comes from the arguments.
     */
    public SetSelectorFragment() {
    }

    /**
     * Builds the argument Bundle from the given values and stores browsableScores and
     * selectedScore directly on the instance. putLong unboxes gameId, so it must not be null.
     * navTitle is stored only when it is non-null; otherwise onCreate reads a null prefix.
     */
    public static SetSelectorFragment newInstance(SelectableSet options, SelectableSet selectedOptions,
                                                  String title, String nameForItem, String nameForNoneSelected, String nameForNewItem, Long gameId,
                                                  FilterSettings filterSettings, boolean isBoardVariant, boolean isRole, boolean isExpansion, boolean isBaseGame,
                                                  boolean hideAverageTime, boolean isSelector, int reference, String navTitle, List<Play.PlayerScore> browsableScores, Play.PlayerScore selectedScore) {
        SetSelectorFragment setSelectorFragment = new SetSelectorFragment();

        setSelectorFragment.browsableScores = browsableScores;
        setSelectorFragment.selectedScore = selectedScore;

        // Supply params input as an argument.
        Bundle args = new Bundle();
        args.putSerializable(SetSelectorFragment.ARG_SET_SELECTOR_OPTIONS, options);
        args.putSerializable(SetSelectorFragment.ARG_SET_SELECTOR_SELECTED_OPTIONS, selectedOptions);
        args.putString(SetSelectorFragment.ARG_TITLE, title);
        if (navTitle != null) args.putString(SetSelectorFragment.ARG_NAV_TITLE_PREFIX, navTitle);
        args.putString(SetSelectorFragment.ARG_NAME_FOR_ITEM, nameForItem);
        args.putString(SetSelectorFragment.ARG_NAME_FOR_NONE_SELECTED, nameForNoneSelected);
        args.putString(SetSelectorFragment.ARG_NAME_FOR_NEW_ITEM, nameForNewItem);
        args.putLong(SetSelectorFragment.ARG_GAME_ID, gameId);
        // The filter settings use a literal key rather than a constant, and onCreate reads the
        // same literal, so the two must change together.
        args.putSerializable("filterSettings", filterSettings);
        args.putBoolean(SetSelectorFragment.ARG_IS_BOARD_VARIANT, isBoardVariant);
        args.putBoolean(SetSelectorFragment.ARG_IS_ROLE, isRole);
        args.putBoolean(SetSelectorFragment.ARG_IS_EXPANSION, isExpansion);
        args.putBoolean(SetSelectorFragment.ARG_IS_BASE_GAME, isBaseGame);
        args.putBoolean(SetSelectorFragment.ARG_HIDE_AVERAGE_TIME, hideAverageTime);
        args.putBoolean(SetSelectorFragment.ARG_IS_SELECTOR, isSelector);
        args.putInt(SetSelectorFragment.ARG_REFERENCE, reference);
        setSelectorFragment.setArguments(args);
        return setSelectorFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            options = (SelectableSet) getArguments().getSerializable(SetSelectorFragment.ARG_SET_SELECTOR_OPTIONS);
            selectedOptions = (SelectableSet) getArguments().getSerializable(SetSelectorFragment.ARG_SET_SELECTOR_SELECTED_OPTIONS);
            title = getArguments().getString(SetSelectorFragment.ARG_TITLE);
            navTitlePrefix = getArguments().getString(SetSelectorFragment.ARG_NAV_TITLE_PREFIX, null);
            nameForItem = getArguments().getString(SetSelectorFragment.ARG_NAME_FOR_ITEM);
            nameForNoneSelected = getArguments().getString(SetSelectorFragment.ARG_NAME_FOR_NONE_SELECTED);
            nameForNewItem = getArguments().getString(SetSelectorFragment.ARG_NAME_FOR_NEW_ITEM);
            // getLong yields 0 when the key is missing, so gameId is never null after this line. 0
            // stands for no game and is replaced by the group's first id when a group was
            // supplied: group ids [12, 40] with no game id give gameId 12.
            gameId = getArguments().getLong(SetSelectorFragment.ARG_GAME_ID);
            gameGroupRef = (GameGroupRef) getArguments().getSerializable(SetSelectorFragment.ARG_GAME_GROUP);
            if (gameId == 0 && gameGroupRef != null && gameGroupRef.getGameIds().size() > 0) {
                gameId = gameGroupRef.getGameIds().get(0);
            }
            filterSettings = (FilterSettings) getArguments().getSerializable("filterSettings");
            isBoardVariant = getArguments().getBoolean(SetSelectorFragment.ARG_IS_BOARD_VARIANT);
            isRole = getArguments().getBoolean(SetSelectorFragment.ARG_IS_ROLE);
            isExpansion = getArguments().getBoolean(SetSelectorFragment.ARG_IS_EXPANSION);
            isBaseGame = getArguments().getBoolean(SetSelectorFragment.ARG_IS_BASE_GAME);
            hideAverageTime = getArguments().getBoolean(SetSelectorFragment.ARG_HIDE_AVERAGE_TIME);
            isSelector = getArguments().getBoolean(SetSelectorFragment.ARG_IS_SELECTOR);
            isViewer = getArguments().getBoolean(SetSelectorFragment.ARG_IS_VIEWER);
            showSelectButton = getArguments().getBoolean(SetSelectorFragment.ARG_SHOW_SELECT_BUTTON);
            reference = getArguments().getInt(SetSelectorFragment.ARG_REFERENCE);
            // Selector mode first syncs the singles with the sets and puts the none placeholder
            // into an empty selection. This reads the options field, so options must be assigned
            // before this call.
            if (isSelector) matchSelections(selectedOptions);
            // Drops selected items that no longer exist among the options; expansion mode keeps
            // them.
            removeUnavailableOptions(options, selectedOptions);

            // When the selection carries no active filter, the last tab the user picked is
            // restored from the preference that the tab listener writes: position 0 means single
            // items, anything else means sets.
            if (!selectedOptions.isFilterActive()) {
                int selectedTab = AppUtils.getSharedPreferenceInt(getActivity(), "BoardsSelectedTab", 0);
                selectedOptions.setSinglesSelected(selectedTab == 0);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_selector, container, false);

        //== FAB ---
        fab = getActivity().findViewById(R.id.fab);
        // The floating action button belongs to the host activity, not to this layout, so its icon
        // and click listener are overwritten every time the view is created.
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expansion mode opens the games list with the currently selected games
                // pre-expanded and expansions turned on; onResume later reads the games picked
                // there from the item selector. Other modes ask the adapter to start a new item,
                // where null means no existing item.
                if (isExpansion) {
                    ArrayList<Long> preExpandedIds = new ArrayList<>();
                    for (SelectableItem item : selectedOptions.getSingleItems()) {
                        preExpandedIds.add(item.getRefId());
                    }
                    Bundle args = new Bundle();
                    args.putBoolean("turnOnExpansions", true);
                    GamesFragment gamesFragment = GamesFragment.newInstance(new GamesFragment(), preExpandedIds, true, args);
                    pushViewController(gamesFragment, true, true, false, null, false);
                } else {
                    mySetSelectorRecyclerViewAdapter.addOrEditItem(null);
                }
            }
        });
        // Only selector lists and expansion lists can add items, so the button is hidden
        // otherwise.
        if (!isSelector && !isExpansion) {
            fab.hide();
        } else {
            fab.show();
        }


        deepstatsActive = AppUtils.hasDeepStats(getActivity());

        selectedCountLabel = view.findViewById(R.id.selectedCountLabel);
        roleSetExplanationLabel = view.findViewById(R.id.roleSetExplanationLabel);
        itemsSwitch = view.findViewById(R.id.itemSwitchTabLayout);
        roleSetExplanationLabel.setText(isBoardVariant ? getText(R.string.played_set_boards_explanation) : isRole ? getText(R.string.played_set_roles_explanation) : "");
        if (!isBoardVariant && !isRole) roleSetExplanationLabel.setVisibility(View.GONE);
        clearButton = view.findViewById(R.id.clear_button);
        // In selector mode both lists are emptied, matchSelections puts the none placeholder back
        // when the options contain one, and the change is published. Outside selector mode only
        // the active tab's list is cleared, and nothing is published until the filter action
        // returns the selection.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelector) {
                    selectedOptions.getSingleItems().clear();
                    selectedOptions.getSets().clear();
                    matchSelections(selectedOptions);
                    setNewSelection(selectedOptions);
                } else if (selectedOptions.isSinglesSelected()) {
                    selectedOptions.getSingleItems().clear();
                } else {
                    selectedOptions.getSets().clear();
                }
                updateSelectedCount();
                mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
            }
        });
        randomizeButton = view.findViewById(R.id.randomizeButton);
        // Randomizing applies only to roles and boards on the single-items tab. With one option or
        // fewer the button is disabled and drawn at half opacity.
        randomizeButton.setVisibility((isRole || isBoardVariant) && selectedOptions.isSinglesSelected() ? View.VISIBLE : View.GONE);
        randomizeButton.setEnabled((isRole || isBoardVariant) && options.getSingleItems().size() > 1);
        randomizeButton.setAlpha(options.getSingleItems().size() > 1 ? 1.0f : 0.5f);
        randomizeButton.setOnClickListener(new SetSelectorRandomizeClickListener(this));
        // These selections happen before the tab listener below is attached, so they neither
        // change isSinglesSelected nor overwrite the stored tab preference.
        if (!isBaseGame && !selectedOptions.isSinglesSelected()) {
            itemsSwitch.getTabAt(1).select();
        } else {
            itemsSwitch.getTabAt(0).select();
        }
        itemsSwitch.getTabAt(0).setText(this.title);
        itemsSwitch.clearOnTabSelectedListeners();
        itemsSwitch.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    selectedOptions.setSinglesSelected(true);
                }
                if (tab.getPosition() == 1) {
                    // The sets tab's label visibility doubles as a lock. It is set to View.VISIBLE
                    // for base games and while editing, and selecting the tab in that state
                    // bounces back to tab 0 and returns early, so nothing else in this handler
                    // runs.
                    if (tab.getTabLabelVisibility() == View.VISIBLE) {
                        itemsSwitch.getTabAt(0).select();
                        return;
                    } else {
                        selectedOptions.setSinglesSelected(false);
                    }
                }
                updateSelectedCount();
                randomizeButton.setVisibility((isRole || isBoardVariant) && selectedOptions.isSinglesSelected() ? View.VISIBLE : View.GONE);
                mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
                // The stored position is what onCreate reads back from the BoardsSelectedTab
                // preference on the next visit.
                AppUtils.setSharedPreferenceInt(getActivity(), "BoardsSelectedTab", tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Base game lists never offer sets, so their sets tab is locked. Other lists switch tabs
        // on horizontal swipes across the tab bar; a left swipe moves to the sets tab only while
        // that tab is not locked.
        if (isBaseGame) {
            itemsSwitch.getTabAt(1).setTabLabelVisibility(View.VISIBLE);
        } else {
            itemsSwitch.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                public void onSwipeLeft() {
                    TabLayout.Tab expansions = itemsSwitch.getTabAt(1);
                    if (expansions.getTabLabelVisibility() != View.VISIBLE) expansions.select();
                }

                public void onSwipeRight() {
                    itemsSwitch.getTabAt(0).select();
                }
            });
        }
        updateSelectedCount();


        // The navigation prefix is joined to the title with an en dash unless the two are equal;
        // prefix "Player 2" and title "Roles" show as "Player 2 – Roles".
        String shownTitle = title;
        if (navTitlePrefix != null && !navTitlePrefix.equals(shownTitle)) {
            shownTitle = navTitlePrefix + " – " + shownTitle;
        }
        getActivity().setTitle(shownTitle);

        TextView itemNameHeader = view.findViewById(R.id.itemNameHeader);
        View checkmarkHeader = view.findViewById(R.id.checkmarkHeader);
        // Viewer mode is read-only: it has no checkmarks, browse bar or search box, and the
        // columns are relabelled as average score, best score and play count, with the third
        // column shown.
        if (isViewer) checkmarkHeader.setVisibility(View.GONE);
        itemNameHeader.setText(nameForItem);
        TextView playTimeHeader = view.findViewById(R.id.playTimeHeader);
        TextView playCountHeader = view.findViewById(R.id.playCountHeader);
        TextView thirdHeader = view.findViewById(R.id.thirdHeader);
        View thirdView = view.findViewById(R.id.thirdView);
        if (hideAverageTime) playTimeHeader.setVisibility(View.GONE);
        thirdView.setVisibility(isViewer ? View.VISIBLE : View.GONE);

        View browser = view.findViewById(R.id.browser);
        if (isViewer) {
            browser.setVisibility(View.GONE);
            playTimeHeader.setText(getString(R.string.scores_header_average));
            playCountHeader.setText(getString(R.string.scores_header_best));
            thirdHeader.setText(getString(R.string.header_plays));
        }

        TextView subTitle = view.findViewById(R.id.subTitle);

        // Selector and viewer lists show no subtitle. With deep stats, the subtitle appears only
        // when a filter other than a game-id filter is active, warning that some options are
        // hidden. Without deep stats, the clear button is hidden and the subtitle becomes a link
        // that opens the purchase screen for the power expansion.
        if (isSelector || isViewer) {
            subTitle.setVisibility(View.GONE);
        } else {
            if (deepstatsActive) {
                subTitle.setVisibility(filterSettings != null && filterSettings.isFilterActive() && filterSettings.isFilterSetOtherThanGameIds() ? View.VISIBLE : View.GONE);
                subTitle.setText(getString(R.string.notSeeingAllOptionsFilterIsActive));
            } else {
                clearButton.setVisibility(View.GONE);
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(getString(isExpansion ? R.string.get_expansion_to_filter_on_played_expansions : R.string.get_expansion_to_filter_on_boards_variants));
                subTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), IAPActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                        bundle.putBoolean("isIapPopup", true);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }
                });

            }
        }

        gameGroup = gameGroupRef == null ? null : new GameGroup(getActivity(), gameGroupRef);
        game = gameId != null ? Game.getInstance(getActivity(), gameId) : null;
        // Expansion data is fetched only for the expansion list of a non-base game with a positive
        // BGG id, outside viewer mode. expansionsLoading is set before the adapter is constructed
        // below, so the adapter receives the loading state, and the id goes into queriedBggIds so
        // later calls skip it.
        if (isExpansion && !isBaseGame && game != null && game.getBggId() != null && game.getBggId() > 0 && !isViewer) {
            expansionsLoading = true;
            BGGExpansionsReader expansionsReader = new BGGExpansionsReader();
            queriedBggIds.add(game.getBggId());
            expansionsReader.readExpansionsForBoardGame(getActivity(), game.getBggId(),
                    new BGGExpansionsReader.ReadCallbackHandler() {
                        @Override
                        public void readResult(List<BGGExpansion> bggExpansions) {
                            // The callback can arrive after the fragment is detached; a null
                            // context then means the result is dropped without touching views or
                            // options.
                            if (getContext() != null) {
                                processExpansionsIntoOptions(bggExpansions);
                                expansionsLoading = false;
                                updateSelectedCount();
                                // update options list
                                if (mySetSelectorRecyclerViewAdapter != null) {
                                    mySetSelectorRecyclerViewAdapter.setExpansionsInfo(expansionsLoading, expansionsCount);
                                    mySetSelectorRecyclerViewAdapter.setOptions(options, selectedOptions);
                                }
                            }
                        }
                    });
        }


        RecyclerView recyclerView = view.findViewById(R.id.setSelectorList);
        mySetSelectorRecyclerViewAdapter = new MySetSelectorRecyclerViewAdapter(getActivity(), options, selectedOptions, this, isSelector, isViewer, expansionsLoading, expansionsCount, isExpansion);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mySetSelectorRecyclerViewAdapter);

        // A left swipe deletes an item at any position where the adapter allows deletion, and
        // right swipes do nothing. Viewers get no swipe actions.
        if (!isViewer) {
            AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
                @Override
                public boolean swipeAllowed(RecyclerView.ViewHolder holder) {
                    return mySetSelectorRecyclerViewAdapter.itemCanBeDeletedAtIndex(holder.getBindingAdapterPosition());
                }

                @Override
                public void swipedLeft(int index) {
                    mySetSelectorRecyclerViewAdapter.deleteItemAtIndex(index);
                }

                @Override
                public void swipedRight(int index) {
                }
            }, null);
        }

        // sorters

        View sortedOnName = view.findViewById(R.id.sortedOnName);
        View sortedOnTime = view.findViewById(R.id.sortedOnTime);
        View sortedOnPlays = view.findViewById(R.id.sortedOnPlays);
        View sortedOnThird = view.findViewById(R.id.sortedOnThird);

        // Restores the sort indicator from sortMode, which outlives the view; a null mode marks
        // the name column.
        sortedOnName.setVisibility(sortMode == null || "name".equals(sortMode) ? View.VISIBLE : View.GONE);
        sortedOnTime.setVisibility("average".equals(sortMode) ? View.VISIBLE : View.GONE);
        sortedOnPlays.setVisibility("plays".equals(sortMode) ? View.VISIBLE : View.GONE);
        sortedOnThird.setVisibility("third".equals(sortMode) ? View.VISIBLE : View.GONE);

        // The header listeners are separate classes that call back into the static sortOn helpers
        // at the end of this class.
        itemNameHeader.setOnClickListener(new SetSelectorSortOnNameClickListener(this, sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird));

        playTimeHeader.setOnClickListener(new SetSelectorSortOnTimeClickListener(this, sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird));

        playCountHeader.setOnClickListener(new SetSelectorSortOnPlaysClickListener(this, sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird));

        thirdHeader.setOnClickListener(new SetSelectorSortOnThirdClickListener(this, sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird));

        SearchView searchView = view.findViewById(R.id.searchView);
        if (isViewer) {
            searchView.setVisibility(View.GONE);
        }
        // Every change to the text filters the adapter. Submitting also clears focus and hides the
        // keyboard, then applies the same text once more.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        searchView.getWindowToken(), 0);
                mySetSelectorRecyclerViewAdapter.setFilterText(s);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mySetSelectorRecyclerViewAdapter.setFilterText(s);
                return true;
            }

        });

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The filter action sorts the selection, returns it with the board and expansion flags as
        // the host activity's OK result, and closes that activity. onActivityResult below handles
        // results that arrive with the set-selector request code.
        if (menuItem.getItemId() == R.id.action_filter) {

            selectedOptions.sortOptions();
            Intent i = new Intent();
            i.putExtra("selectedOptions", selectedOptions);
            i.putExtra("isBoardVariant", isBoardVariant);
            i.putExtra("isExpansion", isExpansion);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();

            return true;

        } else if (menuItem.getItemId() == R.id.action_edit) {

            // Editing mode puts the done item in place of the filter and edit items and shows the
            // add button. It also switches to the single-items tab and locks the sets tab, then
            // tells the adapter.
            filterMenuItem.setVisible(false);
            editMenuItem.setVisible(false);
            doneMenuItem.setVisible(true);

            fab.show();
            fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));

            itemsSwitch.getTabAt(0).select();
            itemsSwitch.getTabAt(1).setTabLabelVisibility(View.VISIBLE);

            isEditing = true;
            mySetSelectorRecyclerViewAdapter.setEditing(true);
            updateSelectedCount();

            return true;

        } else if (menuItem.getItemId() == R.id.action_done) {

            // Leaving editing shows the filter item again for non-selector lists with deep stats,
            // or whenever showSelectButton is set. The add button stays only in selector mode, and
            // the sets tab is unlocked unless this is a base game list.
            if ((deepstatsActive && !isSelector) || showSelectButton) {
                filterMenuItem.setVisible(true);
            }
            editMenuItem.setVisible(true);
            doneMenuItem.setVisible(false);
            if (isSelector) {
                fab.show();
            } else {
                fab.hide();
            }
            if (!isBaseGame) itemsSwitch.getTabAt(1).setTabLabelVisibility(TabLayout.TAB_LABEL_VISIBILITY_LABELED);

            isEditing = false;
            mySetSelectorRecyclerViewAdapter.setEditing(false);
            updateSelectedCount();

            return true;

        } else if (menuItem.getItemId() == android.R.id.home && isSelector) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 1) {
                return super.onOptionsItemSelected(menuItem);
            }
            for (int i = fm.getBackStackEntryCount() - 1; i >= 0; --i) {
                FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);
                if (backStackEntry.getName().equals("subnav")) {
                    fm.popBackStackImmediate(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            }
            fm.popBackStackImmediate("subnav", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public String getNameForNewItem() {
        return nameForNewItem;
    }

    public String getNameForNoneSelected() {
        return nameForNoneSelected;
    }

    @Override
    public void onResume() {

        // Games chosen in the games list opened from the add button come back through the item
        // selector; a null result means nothing is pending.
        if (mItemSelector != null) {
            ArrayList<Game> selectedGames = mItemSelector.popSelectedGames();
            if (selectedGames != null) {
                // The none placeholder is removed first so it is not handled as a game. It is put
                // back at the end only if nothing else remains selected.
                SelectableItem none = findNoneItemIn(options.getSingleItems());
                if (none != null) {
                    selectedOptions.getSingleItems().remove(none);
                }
                // remove deleted games
                for (SelectableItem item : new ArrayList<>(selectedOptions.getSingleItems())) {
                    // Selected items without a reference id are kept. Every other selected item
                    // stays only if its game is among the returned games; iterating over a copy
                    // lets items be removed from the live list.
                    if (item.getRefId() == null) continue;
                    boolean keep = false;
                    for (Game game : selectedGames) {
                        if (game.getId().equals(item.getRefId())) {
                            keep = true;
                            break;
                        }
                    }
                    if (!keep) {
                        selectedOptions.getSingleItems().remove(item);
                    }
                }
                // add newly selected games
                ArrayList<Long> preSelected = new ArrayList<>();
                for (SelectableItem item : selectedOptions.getSingleItems()) {
                    preSelected.add(item.getRefId());
                }
                ArrayList<Game> savedGames = new ArrayList<>();
                // Every game this list belongs to is loaded so that newly chosen expansions can be
                // recorded on each of them.
                for (Long gameId : getGameIds()) {
                    Game game = Game.getInstance(getActivity(), gameId);
                    if (game == null) continue;
                    savedGames.add(game);
                    if (savedGames.size() == 0) return;
                }
                // Each returned game that is not already selected is either matched to an existing
                // option and selected, or added as a new option and selected. Only new options are
                // written into the saved games' expansion lists: the plain uuid is added and the
                // "-" prefixed uuid removed, that prefix being the marker
                // processExpansionsIntoOptions uses to skip an expansion.
                SELECTED_GAMES:
                for (Game sorted : selectedGames) {
                    if (preSelected.contains(sorted.getId())) continue;
                    for (SelectableItem itemToBeSelected : options.getSingleItems()) {
                        if (sorted.getId().equals(itemToBeSelected.getRefId())) {
                            selectedOptions.getSingleItems().add(itemToBeSelected);
                            continue SELECTED_GAMES;
                        }
                    }
                    SelectableItem itemToBeSelected = new SelectableItem(sorted.getName(), sorted.getId(), 0, 0, 0, null);
                    options.getSingleItems().add(itemToBeSelected);
                    selectedOptions.setSinglesSelected(true);
                    randomizeButton.setVisibility((isRole) && selectedOptions.isSinglesSelected() ? View.VISIBLE : View.GONE);
                    selectedOptions.getSingleItems().add(itemToBeSelected);
                    for (Game savedGame : savedGames) {
                        List<String> addedExpansions = savedGame.getAddedExpansions();
                        ArrayList<String> addedExpansionsList = new ArrayList<>(addedExpansions);
                        addedExpansionsList.add(sorted.getUuid());
                        addedExpansionsList.remove("-" + sorted.getUuid());
                        savedGame.setAddedExpansions(addedExpansionsList);
                        // Selector mode keeps the change in memory. Otherwise each game is saved
                        // to the database, and the cloud copy is updated after the loop when
                        // syncing is due.
                        if (!isSelector) {
                            savedGame.saveToDatabase(getActivity());
                        }
                    }
                }
                if (!isSelector && AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                    AppUtils.getCloudSyncer(getActivity()).saveGamesToCloud(savedGames, false, null);
                }
                if (selectedOptions.getSingleItems().size() == 0 && none != null) {
                    // re-add none
                    selectedOptions.getSingleItems().add(none);
                }

                // Options are re-sorted after the additions, using the locale Collator on names
                // passed through AppUtils.sortableName with the locale's list of articles.
                Collator collator = Collator.getInstance();
                final String[] articles = AppUtils.articlesForSorting(getActivity());
                Collections.sort(options.getSingleItems(), new Comparator<SelectableItem>() {
                    @Override
                    public int compare(SelectableItem o1, SelectableItem o2) {
                        return collator.compare(AppUtils.sortableName(o1.getName(), articles), AppUtils.sortableName(o2.getName(), articles));

                    }
                });

                matchSelections(selectedOptions);
                setNewSelection(selectedOptions);
                mySetSelectorRecyclerViewAdapter.setOptions(options, selectedOptions);
            }
        }

        // The previous and next buttons need at least two scores and a current score; their
        // listener classes call back into browse.
        ImageButton browsePrev = getView().findViewById(R.id.browsePrev);
        ImageButton browseNext = getView().findViewById(R.id.browseNext);
        if (browsableScores != null && browsableScores.size() >= 2 && selectedScore != null) {
            browsePrev.setVisibility(View.VISIBLE);
            browseNext.setVisibility(View.VISIBLE);
            browsePrev.setOnClickListener(new SetSelectorBrowsePreviousClickListener(this));
            browseNext.setOnClickListener(new SetSelectorBrowseNextClickListener(this));
        } else {
            browsePrev.setVisibility(View.GONE);
            browseNext.setVisibility(View.GONE);
        }

        super.onResume();
    }

    /**
     * Moves to the previous or next player score, wrapping around at the ends, and shows a new
     * fragment for it. Listing the roles a player can take needs statistics, so on first use they
     * are built and browse runs again from the load callback; the early return stops this pass
     * from continuing without them.
     */
    private void browse(boolean backwards) {
        if (browsableScores == null || selectedScore == null) return;

        if (gameStats == null) {
            if (gameGroup == null && game == null) {
                gameGroup = gameGroupRef == null ? null : new GameGroup(getActivity(), gameGroupRef);
                game = gameId != null ? Game.getInstance(getActivity(), gameId) : null;
            }
            gameStats = new BGSGameStats(gameGroup == null ? game : gameGroup, filterSettings, new BGSGameStats.GameStatsCallback() {
                @Override
                public void gameStatsLoaded(BGSGameStats stats) {
                    browse(backwards);
                }
            });
            return;
        }

        int selectedIndex = -1;
        // The current score is found by identity, not equality. If it is no longer in the list,
        // nothing happens.
        for (int i = 0; i < browsableScores.size(); i++) {
            if (browsableScores.get(i) == selectedScore) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex == -1) return;

        // With three scores, going back from index 0 gives 3 and then 2, and going forward from
        // index 2 gives 0.
        if (backwards) {
            if (selectedIndex == 0) {
                selectedIndex = browsableScores.size();
            }
            selectedIndex--;
        } else {
            if (selectedIndex == browsableScores.size() - 1) {
                selectedIndex = 0;
            } else {
                selectedIndex++;
            }
        }
        Play.PlayerScore score = browsableScores.get(selectedIndex);

        // Team plays store the role on the team and query the options without a player filter.
        // Other plays use the player's own role and player id.
        boolean isTeamPlay = score.getPlay().getUsesTeams();

        List<String> roles = Play.listFromOptionsString(isTeamPlay ? score.getTeamRole() : score.getRole());
        SelectableSet newSelectedOptions = new SelectableSet();
        for (String r : roles) {
            newSelectedOptions.getSingleItems().add(new SelectableItem(r, 0, 0, 0));
        }

        SelectableSet availableOptions =
                gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Role,
                        Variable.PlayVariableType.RoleSet,
                        Variable.PlayVariableType.Player,
                        isTeamPlay ? null : score.getPlayerId(), 0);

        // Subtitles are cleared and then filled with the names of the other players in the same
        // play who hold each role, so a role held by two others reads "Name A, Name B". Only the
        // first option with a matching name is tagged.
        for (SelectableItem item : availableOptions.getSingleItems()) {
            item.setSubtitle(null);
        }
        for (Play.PlayerScore allScores : score.getPlay().getScores()) {
            if (score == allScores) continue;
            List<String> roleNames = Play.listFromOptionsString(isTeamPlay ? allScores.getTeamRole() : allScores.getRole());
            for (String roleName : roleNames) {
                for (SelectableItem item : availableOptions.getSingleItems()) {
                    if (item.getName().equals(roleName)) {
                        if (item.getSubtitle() == null) {
                            item.setSubtitle(allScores.getPlayer().getName());
                        } else {
                            item.setSubtitle(item.getSubtitle() + ", " + allScores.getPlayer().getName());
                        }
                        break;
                    }
                }
            }
        }

        // Going back slides in from the opposite side. Each step is added to the back stack under
        // "browse" plus the new index, so the back button retraces the browsing.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (backwards) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_left_enter, R.anim.slide_left_exit);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        // The new fragment's title prefix is the next player's name, but only when this fragment
        // showed a prefix.
        String prefix = navTitlePrefix == null ? null : score.getPlayer().getName();
        SetSelectorFragment nextFragment = SetSelectorFragment.newInstance(availableOptions, newSelectedOptions, title, nameForItem, nameForNoneSelected, nameForNewItem, gameId, filterSettings, isBoardVariant, isRole, isExpansion, isBaseGame, hideAverageTime, isSelector, reference, prefix, browsableScores, score);
        fragmentTransaction.replace(R.id.container, nextFragment, "SetSelectorFragment");
        fragmentTransaction.addToBackStack("browse" + selectedIndex);
        fragmentTransaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public boolean isBoardVariant() {
        return isBoardVariant;
    }

    public boolean isRole() {
        return isRole;
    }

    public boolean isHideAverageTime() {
        return hideAverageTime;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The set selector's request code is handled entirely here. Its returned selection is
        // converted to expansions, and other codes go to the superclass.
        if (requestCode == MainActivity.ACTIVITY_RESULT_SET_SELECTOR) {
            if (data != null) {
                SelectableSet resultOptions = (SelectableSet) data.getSerializableExtra("selectedOptions");
                if (resultOptions != null && mySetSelectorRecyclerViewAdapter != null) {
                    mySetSelectorRecyclerViewAdapter.convertToExpansions(resultOptions);
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each callback is bound only when the host implements it. Otherwise the field stays null,
        // and every shown use checks for null before calling it.
        if (context instanceof OnSetSelectorInteractionListener) {
            mListener = (OnSetSelectorInteractionListener) context;
        }
        if (context instanceof EditFragment.ItemSelector) {
            mItemSelector = (EditFragment.ItemSelector) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mItemSelector = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Viewers get no menu. The done item starts hidden, and the edit item is offered only for
        // board or role lists with a game id. In selector mode the filter item is relabelled as a
        // Select button, shown only with showSelectButton; outside selector mode it is hidden
        // without deep stats.
        if (!isViewer) {

            inflater.inflate(R.menu.menu_set_selector, menu);

            filterMenuItem = menu.findItem(R.id.action_filter);
            editMenuItem = menu.findItem(R.id.action_edit);
            doneMenuItem = menu.findItem(R.id.action_done);

            doneMenuItem.setVisible(false);

            if (gameId == null || (!isBoardVariant && !isRole)) {
                editMenuItem.setVisible(false);
            }

            if (isSelector) {

                filterMenuItem.setTitle(R.string.select_button);
                filterMenuItem.setVisible(showSelectButton);

            } else if (!deepstatsActive) {

                filterMenuItem.setVisible(false);

            }

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void updateSelectedCount() {

        // Called from asynchronous callbacks, so it returns when the fragment is no longer
        // attached to a context.
        if (getContext() == null) return;
        if (isViewer) {

            clearButton.setVisibility(View.GONE);
            selectedCountLabel.setVisibility(View.GONE);
            roleSetExplanationLabel.setVisibility(View.GONE);

        } else if (isEditing) {

            clearButton.setVisibility(View.GONE);
            selectedCountLabel.setText(R.string.tap_an_item_to_edit_its_name_or_delete_it);
            roleSetExplanationLabel.setVisibility(View.GONE);

        } else if (isSelector || deepstatsActive) {

            // A selector count ignores a lone none placeholder: [none] counts 0 and [A, B] counts
            // 2. Outside selector mode the count is the size of the active tab's list.
            int count = (isSelector ? (selectedOptions.getSingleItems().size() == 0 || (selectedOptions.getSingleItems().size() == 1 && selectedOptions.getSingleItems().get(0).getName().equalsIgnoreCase("*NONE SELECTED*")) ? 0 : selectedOptions.getSingleItems().size()) :
                    (selectedOptions.isSinglesSelected() ? selectedOptions.getSingleItems().size() : selectedOptions.getSets().size()));
            if (count == 0) {
                clearButton.setVisibility(View.GONE);
                if (isSelector) {
                    selectedCountLabel.setText(String.format(getString(R.string.n_selected), count));
                } else {
                    selectedCountLabel.setText(getString(isExpansion ? R.string.select_items_to_filter : R.string.select_items_to_filter_or_choose_edit_to_edit_items));
                }
            } else {
                clearButton.setVisibility(View.VISIBLE);
                selectedCountLabel.setText(String.format(getString(R.string.n_selected), count));
            }
            // The role and board explanation appears only on the sets tab, and only when it has
            // text.
            roleSetExplanationLabel.setVisibility(itemsSwitch.getSelectedTabPosition() == 0 || roleSetExplanationLabel.getText().equals("") ? View.GONE : View.VISIBLE);

        } else {
            // Without deep stats and outside selector mode, the label counts available options
            // rather than selected ones. On the singles tab one section 0 entry is left out of the
            // count unless this is a base game list, so six entries show as five expansions or
            // boards. The sets tab counts every set.
            clearButton.setVisibility(View.GONE);
            if (selectedOptions.isSinglesSelected()) {
                int count = options.getSingleItemsForSection(0).size() - (isBaseGame ? 0 : 1);
                if (isBaseGame) {
                    selectedCountLabel.setText(String.format(getString(count == 1 ? R.string.n_base_game : R.string.n_base_games), count));
                } else if (isExpansion) {
                    selectedCountLabel.setText(String.format(getString(count == 1 ? R.string.n_expansion : R.string.n_expansions), count));
                } else {
                    selectedCountLabel.setText(String.format(getString(count == 1 ? R.string.n_board_variant : R.string.n_boards_variants), count));
                }
            } else {
                int count = options.getSets().size();
                if (isExpansion) {
                    selectedCountLabel.setText(String.format(getString(count == 1 ? R.string.n_expansion_set : R.string.n_expansion_sets), count));
                } else {
                    selectedCountLabel.setText(String.format(getString(count == 1 ? R.string.n_board_variant_set : R.string.n_board_variant_sets), count));
                }
            }
            roleSetExplanationLabel.setVisibility(itemsSwitch.getSelectedTabPosition() == 0 || roleSetExplanationLabel.getText().equals("") ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * With a player score present, the chosen names, without the none placeholder, are joined by
     * Play.optionStringFromList and stored as the team role or the player's role, depending on
     * whether the play uses teams. An empty selection stores the string for an empty list. Without
     * a score, the host listener receives the selection along with this instance's reference
     * number.
     */
    public void setNewSelection(SelectableSet selectedOptions) {
        if (selectedScore != null) {
            List<String> options = new ArrayList<>();
            for (SelectableItem item : selectedOptions.getSingleItems()) {
                if (item.getName().equalsIgnoreCase("*NONE SELECTED*")) continue;
                options.add(item.getName());
            }
            String rolesString = Play.optionStringFromList(options);
            if (selectedScore.getPlay().getUsesTeams()) {
                selectedScore.setTeamRole(rolesString);
            } else {
                selectedScore.setRole(rolesString);
            }
        } else if (mListener != null) {
            mListener.onSetSelectorInteraction(selectedOptions, AppUtils.NavigationAction.SELECTION_CHANGED, reference);
        }
    }

    public BGSGameStats getGameStats() {
        return gameStats;
    }

    /**
     * Queries expansions for another BGG id. It ignores base game lists, null or zero ids, and ids
     * already queried. Unlike the first query, it leaves expansionsLoading unchanged.
     */
    public void addExpansionsForGameId(Integer gameId) {
        if (isBaseGame || gameId == null || gameId == 0 || queriedBggIds.contains(gameId))
            return;

        queriedBggIds.add(gameId);
        BGGExpansionsReader expansionsReader = new BGGExpansionsReader();
        expansionsReader.readExpansionsForBoardGame(getActivity(), gameId, new BGGExpansionsReader.ReadCallbackHandler() {
            @Override
            public void readResult(List<BGGExpansion> bggExpansions) {
                if (getContext() != null) {
                    processExpansionsIntoOptions(bggExpansions);
                    updateSelectedCount();
                    // update options list
                    if (mySetSelectorRecyclerViewAdapter != null) {
                        mySetSelectorRecyclerViewAdapter.setExpansionsInfo(expansionsLoading, expansionsCount);
                        mySetSelectorRecyclerViewAdapter.setOptions(options, selectedOptions);
                    }
                }
            }
        });
    }

    /**
     * Merges fetched expansions into the options. An expansion whose local games are all already
     * listed is skipped. One with no local game becomes a section 1 option carrying only its BGG
     * id, unless that id is already listed. Otherwise each unlisted local game becomes a section 0
     * option, unless the base game's added-expansions list holds its uuid with a "-" prefix, and
     * the uuids added this way are saved onto the base game.
     */
    private void processExpansionsIntoOptions(List<BGGExpansion> bggExpansions) {
        // create a list of existing ids
        List<Long> existingIds = new ArrayList<>();
        // Reference ids and BGG ids of the current options, used to avoid adding the same game or
        // the same BGG-only expansion twice.
        List<Integer> existingBggIds = new ArrayList<>();
        for (SelectableItem item : options.getSingleItems()) {
            if (item.getRefId() != null) existingIds.add(item.getRefId());
            if (item.getExternalId() != null) existingBggIds.add(item.getExternalId());
        }

        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
        List<String> addedExpansionUuids = new ArrayList<>();
        // Reads the base game through the field, so game must be non-null here. The loop variables
        // named game below shadow this field; the code after the loops refers to the base game
        // again.
        HashSet<String> addedExpansions = new HashSet<>(game.getAddedExpansions());
        for (BGGExpansion expansion : bggExpansions) {
            List<Game> games = dataLoader.getGamesByBggId(expansion.getBggId());
            ArrayList<Game> matches = new ArrayList<Game>();
            for (Game game : games) {
                if (existingIds.contains(game.getId())) continue;
                matches.add(game);
            }
            if (games.size() > 0 && matches.size() == 0) continue;
            expansion.setGames(matches);

            if (expansion.getGames().size() == 0) {
                if (existingBggIds.contains(expansion.getBggId())) continue;
                SelectableItem item = new SelectableItem(expansion.getName(), 0, 0, 0);
                item.setExternalId(expansion.getBggId());
                item.setSection(1);
                options.getSingleItems().add(item);
            } else {
                for (Game game : expansion.getGames()) {
                    if (addedExpansions.contains("-" + game.getUuid())) continue;
                    SelectableItem item = new SelectableItem(game.getName(), game.getId(), 0, 0, 0, null);
                    item.setExternalId(expansion.getBggId());
                    item.setSection(0);
                    options.getSingleItems().add(item);
                    addedExpansionUuids.add(game.getUuid());
                }
            }
        }

        // Recounted from the options after the merge, so it includes BGG-only expansions from
        // earlier queries.
        expansionsCount = options.getSingleItemsForSection(1).size();

        // Collecting through a HashSet drops duplicate uuids, but the saved list does not keep its
        // previous order.
        if (addedExpansionUuids.size() > 0 && game != null) {
            addedExpansions.addAll(addedExpansionUuids);
            game.setAddedExpansions(new ArrayList<>(addedExpansions));
            game.saveToDatabase(getContext());
        }
    }

    // public functions ------------------------------------------------------------------------------------------------

    public List<Long> getGameIds() {
        // Returns the group's ids, or a one-element list holding gameId when there is no group.
        if (gameGroupRef == null) {
            return Collections.singletonList(gameId);
        }
        return gameGroupRef.getGameIds();
    }

    /**
     * Matches names case-insensitively and returns the first match, or null when no item matches.
     */
    public SelectableItem findItemWithNameIn(String name, List<SelectableItem> items) {
        for (SelectableItem item : items) {
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    public SelectableItem findNoneItemIn(List<SelectableItem> items) {
        return findItemWithNameIn("*NONE SELECTED*", items);
    }

    public String getSortMode() {
        return sortMode;
    }

    public boolean isSortReversed() {
        return sortReversed;
    }

    /**
     * Rebuilds the statistics and replaces options with freshly computed board options, or role
     * and role set options. It does nothing without a game or group, or for lists that are neither
     * boards nor roles. The caller's callback runs before the options are replaced.
     */
    public void reloadGameStats(SelectableSet newSelectedOptions, final String itemToAdd, final BGSGameStats.GameStatsCallback callback) {

        if (gameId == null && gameGroupRef == null || (!isBoardVariant && !isRole)) return;

        gameGroup = gameGroupRef == null ? null : new GameGroup(getActivity(), gameGroupRef);
        game = gameId != null ? Game.getInstance(getActivity(), gameId) : null;

        gameStats = new BGSGameStats(gameGroup == null ? game : gameGroup, filterSettings, new BGSGameStats.GameStatsCallback() {
            @Override
            public void gameStatsLoaded(BGSGameStats stats) {
                if (callback != null) {
                    callback.gameStatsLoaded(stats);
                }

                List<SelectableItem> previousOptions = new ArrayList<>(options.getSingleItems());
                options = isBoardVariant ? stats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board)
                        : stats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Role, Variable.PlayVariableType.RoleSet);

                // The given selection is pruned against the new options before anything uses it.
                removeUnavailableOptions(options, newSelectedOptions);

                if (getView() != null) {
                    randomizeButton = getView().findViewById(R.id.randomizeButton);
                    randomizeButton.setEnabled(options.getSingleItems().size() > 1);
                    randomizeButton.setAlpha(options.getSingleItems().size() > 1 ? 1.0f : 0.5f);
                }
                // restore subtitles
                for (SelectableItem role : previousOptions) {
                    // Subtitles hold the other players' names set by browse. They are copied by
                    // name onto the new options, so the role assignments shown stay in place
                    // across a reload.
                    if (role.getSubtitle() != null && role.getSubtitle().length() > 0) {
                        for (SelectableItem newRole : options.getSingleItems()) {
                            if (role.getName().equals(newRole.getName())) {
                                newRole.setSubtitle(role.getSubtitle());
                                break;
                            }
                        }
                    }
                }

                // In selector mode, a named new item found among the reloaded options is selected
                // at once, replacing the none placeholder. The singles tab is then shown and the
                // selection synced and published.
                if (itemToAdd != null && isSelector) {
                    SelectableItem found = findItemWithNameIn(itemToAdd, options.getSingleItems());
                    if (found != null) {
                        SelectableItem none = findNoneItemIn(newSelectedOptions.getSingleItems());
                        if (none != null) newSelectedOptions.getSingleItems().remove(none);
                        newSelectedOptions.getSingleItems().add(found);
                        newSelectedOptions.setSinglesSelected(true);
                        randomizeButton.setVisibility((isRole || isBoardVariant) && newSelectedOptions.isSinglesSelected() ? View.VISIBLE : View.GONE);
                        itemsSwitch.getTabAt(0).select();
                        matchSelections(newSelectedOptions);
                        updateSelectedCount();
                        setNewSelection(newSelectedOptions);
                    }
                }

                mySetSelectorRecyclerViewAdapter.setOptions(options, newSelectedOptions);
            }
        });
    }

    /**
     * Outside expansion mode, removes the selected single items and sets that do not appear in the
     * given options, comparing with contains and so with SelectableItem equality. Copies are
     * iterated so the live lists can be changed.
     */
    public void removeUnavailableOptions(SelectableSet addedOptions, SelectableSet newSelectedOptions) {
        if (!isExpansion) {
            // remove previously selected items that are missing
            for (SelectableItem item : new ArrayList<>(newSelectedOptions.getSingleItems())) {
                if (!addedOptions.getSingleItems().contains(item)) {
                    newSelectedOptions.getSingleItems().remove(item);
                }
            }
            for (SelectableItem item : new ArrayList<>(newSelectedOptions.getSets())) {
                if (!addedOptions.getSets().contains(item)) {
                    newSelectedOptions.getSets().remove(item);
                }
            }
        }
    }

    /**
     * Keeps the chosen singles and the chosen set in step, falling back to the none placeholder
     * from options when nothing real is chosen. On the singles tab, the sets list is rebuilt to
     * hold the first set whose sub-items match the selection in count and in names, compared
     * case-insensitively: singles [A, b] match set [a, B] but not [A, B, C]. On the sets tab, the
     * singles are rebuilt from the first chosen set's sub-items, looked up by name among the
     * options.
     */
    public void matchSelections(SelectableSet selectedOptions) {
        if (selectedOptions.getSingleItems().size() == 0) {
            SelectableItem none = findNoneItemIn(options.getSingleItems());
            if (none != null) selectedOptions.getSingleItems().add(none);
        }
        if (selectedOptions.isSinglesSelected()) {
            selectedOptions.getSets().clear();
            List<SelectableItem> selectedSingles = selectedOptions.getSingleItems();
            // A selection holding only the placeholder maps to the placeholder on the sets side as
            // well.
            if (selectedSingles.size() == 0 || (selectedSingles.size() == 1 && "*NONE SELECTED*".equalsIgnoreCase(selectedSingles.get(0).getName()))) {
                SelectableItem none = findNoneItemIn(options.getSingleItems());
                if (none != null) selectedOptions.getSets().add(none);
                return;
            }
            for (SelectableItem set : options.getSets()) {
                if (set.getSubItems().size() == selectedOptions.getSingleItems().size()) {
                    // check if all items in this set are also selected
                    int matchCount = 0;
                    for (SelectableItem subItem : selectedOptions.getSingleItems()) {
                        for (SelectableItem itemToMatch : set.getSubItems()) {
                            if (itemToMatch.getName().equalsIgnoreCase(subItem.getName())) {
                                matchCount++;
                                break;
                            }
                        }
                    }
                    // When no set matches, the sets list stays empty and the single picks stand on
                    // their own.
                    if (matchCount == set.getSubItems().size()) {
                        selectedOptions.getSets().add(set);
                        return;
                    }
                }
            }
        } else {
            selectedOptions.getSingleItems().clear();
            if (selectedOptions.getSets().size() == 0 || (selectedOptions.getSets().size() == 1 && selectedOptions.getSets().get(0).getName().equalsIgnoreCase("*NONE SELECTED*"))) {
                SelectableItem none = findNoneItemIn(options.getSingleItems());
                if (none != null) selectedOptions.getSingleItems().add(none);
                return;
            }
            SelectableItem set = selectedOptions.getSets().get(0);
            for (SelectableItem subItem : set.getSubItems()) {
                for (SelectableItem option : options.getSingleItems()) {
                    if (option.getName().equalsIgnoreCase(subItem.getName())) {
                        selectedOptions.getSingleItems().add(option);
                    }
                }
            }
        }
        // If the set's sub-items matched no option, the placeholder is used so the singles list is
        // not left empty.
        if (selectedOptions.getSingleItems().size() == 0) {
            SelectableItem none = findNoneItemIn(options.getSingleItems());
            if (none != null) selectedOptions.getSingleItems().add(none);
        }

    }

    /**
     * Picks one random entry from availableItems and adds it to the live selection, after removing
     * the selected items whose names appear in excludeOldItems and the none placeholder. An empty
     * candidate list changes nothing. The pick is then revealed in a dialog that flicks through
     * other random entries first.
     */
    private void selectRandomRole(List<SelectableItem> availableItems, List<SelectableItem> excludeOldItems) {
        if (availableItems.isEmpty()) {
            return;
        }

        // deselect the items to exclude
        List<SelectableItem> newSelection = selectedOptions.getSingleItems();
        // newSelection is the selection's own list, not a copy, so these removals and the add
        // below change selectedOptions directly.
        for (SelectableItem old : excludeOldItems) {
            for (SelectableItem item : new ArrayList<>(selectedOptions.getSingleItems())) {
                if (old.getName().equals(item.getName())) {
                    newSelection.remove(item);
                }
            }
        }
        SelectableItem none = findNoneItemIn(newSelection);
        if (none != null) {
            newSelection.remove(none);
        }

        SelectableItem selected = availableItems.get(new Random().nextInt(availableItems.size()));
        newSelection.add(selected);
        List<SelectableItem> recursions = new ArrayList<>();

        // Twelve decoy entries are drawn with no entry shown twice in a row. This needs at least
        // two candidates, which the size check ensures, because the inner loop could not end with
        // one. The real pick is appended last, so the dialog always stops on it.
        if (availableItems.size() > 1) {
            int last = new Random().nextInt(availableItems.size());
            for (int i = 0; i < 12; i++) {
                int previous = last;
                while (previous == last) {
                    // avoid showing the same item twice in a row
                    last = new Random().nextInt(availableItems.size());
                }
                recursions.add(availableItems.get(last));
            }
        }
        recursions.add(selected);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(isRole ? R.string.role : R.string.item_board_variant))
                .setMessage("…");
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        updateRandomRoleInAlert(alert, recursions);

    }

    /**
     * Shows the first remaining choice, removes it from the list, and shows the next one 100 ms
     * later, so thirteen entries take about 1.2 seconds. The Timer fires on its own thread, so
     * each step is posted to the main looper, where the dialog can be changed, and each timer
     * cancels itself after firing. The list passed in is used up.
     */
    private void updateRandomRoleInAlert(final AlertDialog alert, final List<SelectableItem> choices) {
        if (choices.size() > 1) {
            alert.setMessage(choices.get(0).getName());
            choices.remove(0);
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateRandomRoleInAlert(alert, choices);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }, 100);
        } else {
            // done
            alert.setTitle(choices.get(0).getName());
            // On the last entry, its name becomes the dialog title and the selection is synced,
            // published and redrawn; the dialog closes one second later.
            alert.setMessage(" ");
            matchSelections(selectedOptions);
            setNewSelection(selectedOptions);
            updateSelectedCount();
            mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();

            Timer t = new Timer();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            alert.dismiss();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }, 1000);
        }
    }

    /**
     * reference returns the number given to newInstance, so the host can tell several selectors
     * apart.
     */
    public interface OnSetSelectorInteractionListener {

        void onSetSelectorInteraction(SelectableSet selectedOptions, AppUtils.NavigationAction navigationAction, int reference);
    }

    /**
     * Builds the candidate lists (all options, the selected ones and the unselected ones), leaving
     * out the none placeholder. For roles, an option with a subtitle counts as assigned to another
     * player. It then groups the options by the leading words of their names and shows a popup
     * menu offering random picks overall and within each group.
     */
    private void onRandomizeClicked(View v) {
        List<SelectableItem> allBoards = new ArrayList<>(options.getSingleItems());
        SelectableItem noneBoard = findNoneItemIn(allBoards);
        if (noneBoard != null) allBoards.remove(noneBoard);
        List<SelectableItem> selectedBoards = new ArrayList<>(selectedOptions.getSingleItems());
        SelectableItem noneSelected = findNoneItemIn(selectedBoards);
        if (noneSelected != null) selectedBoards.remove(noneSelected);
        List<SelectableItem> unselectedBoards = new ArrayList<>(allBoards);
        unselectedBoards.removeAll(selectedBoards);

        List<SelectableItem> unassignedRoles = new ArrayList<>(), assignedRoles = new ArrayList<>();
        if (isRole) {
            // check for assigned roles
            for (SelectableItem role : allBoards) {
                if (role.getSubtitle() == null || role.getSubtitle().length() == 0) {
                    unassignedRoles.add(role);
                } else {
                    assignedRoles.add(role);
                }
            }
        }
        List<SelectableItem> unassignedRolesFiltered = new ArrayList<>(unassignedRoles);
        unassignedRolesFiltered.removeAll(selectedBoards);

        // With no options there is nothing to randomize, so no menu is shown.
        if (allBoards.size() == 0) return;
        HashMap<String, List<SelectableItem>> boardsDict = new HashMap<>();
        // Each option is filed under every leading run of words in its name, so "Red Castle North"
        // is listed under "Red", "Red Castle" and "Red Castle North".
        for (SelectableItem board : allBoards) {
            String[] parts = board.getName().split(" ");
            String leading = null;
            for (String part : parts) {
                if (leading == null) {
                    leading = part;
                } else {
                    leading = leading + " " + part;
                }
                List<SelectableItem> selection = boardsDict.get(leading);
                if (selection == null) {
                    selection = new ArrayList<>();
                    boardsDict.put(leading, selection);
                }
                selection.add(board);
            }
        }

        // sort dict and remove double entries
        Collator collator = Collator.getInstance();
        List<String> selections = new ArrayList<>(boardsDict.keySet());
        Collections.sort(selections, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return collator.compare(s1, s2);
            }
        });

        // Groups with fewer than three options are dropped. A group is also dropped when a later
        // key extends it by at least one word, holds three or more options, and holds fewer than
        // three options less: "Red" with 4 and "Red Castle" with 3 differ by 1, so only "Red
        // Castle" stays. The loop walks a snapshot of the keys, so removing entries from the map
        // does not disturb it.
        for (int i = 0; i < selections.size(); i++) {
            String select1 = selections.get(i);
            List<SelectableItem> selects1 = boardsDict.get(select1);
            if (selects1.size() >= 3) {
                for (int ii = i + 1; ii < selections.size(); ii++) {
                    String select2 = selections.get(ii);
                    List<SelectableItem> selects2 = boardsDict.get(select2);
                    if (selects2.size() >= 3 && select2.startsWith(select1 + " ")) {
                        if (selects1.size() - selects2.size() < 3) {
                            // one contains the other, remove the shorter one
                            boardsDict.remove(select1);
                            break; // go to next entry
                        }
                    }
                }
            } else {
                boardsDict.remove(select1);
            }
        }

        List<String> boardDictGroups = new ArrayList<>(boardsDict.keySet());
        Collections.sort(boardDictGroups, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return collator.compare(s1, s2);
            }
        });

        // Menu ids: 0 is a disabled heading, 1 picks from any option, 2 from unassigned roles
        // (roles only), 3 from the selection (enabled with two or more selected), 4 adds one more
        // beside the selection (only when something is selected), and 1000 clears all players'
        // roles. Group i uses base (i + 1) * 10 with children at base + 1, + 2 and + 4, so the
        // third group is 30 with 31, 32 and 34.
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenu().add(0, 0, 0, getString(isRole ? R.string.select_random_role_title : R.string.select_random_board_variant_title) + ":").setEnabled(false);
        popupMenu.getMenu().add(0, 1, 1, getString(isRole ? R.string.random_role_choice_any_role : R.string.random_board_choice_any_board_variant));
        if (isRole) {
            MenuItem item = popupMenu.getMenu().add(Menu.NONE, 2, 2, getString(R.string.random_role_choice_unassigned_role));
            item.setEnabled(unassignedRoles.size() > 0);
        }
        MenuItem item = popupMenu.getMenu().add(Menu.NONE, 3, 3, getString(isRole ? R.string.random_role_choice_from_selected_roles : R.string.random_board_choice_from_selected_roles));
        item.setEnabled(selectedBoards.size() > 1);
        if (selectedBoards.size() > 0) {
            popupMenu.getMenu().add(Menu.NONE, 4, 4, getString(isRole ? R.string.random_role_choice_additional_role : R.string.random_board_choice_additional_board_variant));
        }
        for (int i = 0; i < boardDictGroups.size(); i++) {
            String key = boardDictGroups.get(i);
            List<SelectableItem> filteredSubMenuBoards = new ArrayList<>(boardsDict.get(key));
            filteredSubMenuBoards.removeAll(assignedRoles);

            int menuIndex = (i + 1) * 10;
            String label = key;
            // One trailing colon, dash or period is stripped from the label, and the group's full
            // size is shown in parentheses, for example "Map (5)" for the key "Map:".
            if (key.endsWith(":") || key.endsWith("-") || key.endsWith(".")) {
                label = key.substring(0, key.length() - 1);
            }
            SubMenu subMenu = popupMenu.getMenu().addSubMenu(Menu.FIRST, menuIndex, menuIndex, label + " (" + boardsDict.get(key).size() + ")");
            subMenu.add(menuIndex, menuIndex + 1, menuIndex + 1, getString(isRole ? R.string.random_role_choice_any_role : R.string.random_board_choice_any_board_variant));
            if (isRole) {
                item = subMenu.add(menuIndex, menuIndex + 2, menuIndex + 2, getString(R.string.random_role_choice_unassigned_role));
                item.setEnabled(filteredSubMenuBoards.size() > 0);
            }
            if (selectedBoards.size() > 0) {
                subMenu.add(menuIndex, menuIndex + 4, menuIndex + 4, getString(isRole ? R.string.random_role_choice_additional_role : R.string.random_board_choice_additional_board_variant));
            }
        }
        // Clearing roles works on the list of player scores, so it is offered only when scores are
        // being browsed.
        if (isRole && browsableScores != null) {
            popupMenu.getMenu().add(2, 1000, 1000, getString(R.string.clear_roles_for_all_players_button));
        }
        MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);

        popupMenu.setOnMenuItemClickListener(new SetSelectorRandomMenuItemClickListener(this, allBoards, selectedBoards, unselectedBoards, unassignedRoles, boardsDict, boardDictGroups, assignedRoles));
        AppUtils.setForceShowIcon(popupMenu);
        popupMenu.show();
    }

    /**
     * Decodes the menu ids from onRandomizeClicked. Clear resets every browsable score's role, and
     * its team role in team plays, along with all subtitles. Id 1 replaces the selection with one
     * random option, 2 with an unassigned role, 3 keeps exactly one of the current picks, and 4
     * adds an unselected option. Group ids map back through id / 10 - 1, so 34 gives group 2 with
     * action 4; a group header id such as 30 has remainder 0 and does nothing. Every click is
     * reported as handled.
     */
    private boolean onRandomMenuItemClicked(List<SelectableItem> allBoards, List<SelectableItem> selectedBoards, List<SelectableItem> unselectedBoards,
                                            List<SelectableItem> unassignedRoles, HashMap<String, List<SelectableItem>> boardsDict,
                                            List<String> boardDictGroups, List<SelectableItem> assignedRoles, MenuItem item2) {
        if (isRole && item2.getItemId() == 1000) { // clear roles
            for (Play.PlayerScore score : browsableScores) {
                if (selectedScore.getPlay().getUsesTeams()) {
                    score.setTeamRole("");
                }
                score.setRole("");
            }
            selectedOptions.getSingleItems().clear();
            for (SelectableItem option : options.getSingleItems()) {
                option.setSubtitle(null);
            }
            matchSelections(selectedOptions);
            setNewSelection(selectedOptions);
            updateSelectedCount();
            mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
        } else if (item2.getItemId() == 1) { // any
            selectRandomRole(allBoards, selectedBoards);
        } else if (item2.getItemId() == 2) { // not
            selectRandomRole(unassignedRoles, selectedBoards);
        } else if (item2.getItemId() == 3) { // selected
            selectRandomRole(selectedBoards, selectedBoards);
        } else if (item2.getItemId() == 4) { // not selected
            selectRandomRole(unselectedBoards, Collections.emptyList());
        } else if (item2.getItemId() > 0) { // sub menu selected
            int menuId = item2.getItemId();
            int groupId = (menuId / 10) - 1;
            // Guards against an id beyond the groups built for this menu.
            if (groupId >= boardsDict.size()) return true;
            List<SelectableItem> groupItems = boardsDict.get(boardDictGroups.get(groupId));
            if (groupItems == null) return true;
            List<SelectableItem> filteredBoards = new ArrayList<>(groupItems);
            filteredBoards.removeAll(selectedBoards);
            List<SelectableItem> filteredUnassignedRoles = new ArrayList<>(groupItems);
            filteredUnassignedRoles.removeAll(assignedRoles);
            if (item2.getItemId() % 10 == 1) { // any
                selectRandomRole(groupItems, groupItems);
            } else if (item2.getItemId() % 10 == 2) { // not
                selectRandomRole(filteredUnassignedRoles, groupItems);
            } else if (item2.getItemId() % 10 == 4) { // not selected
                selectRandomRole(filteredBoards, Collections.emptyList());
            }
        }
        return true;
    }

    /**
     * Clicking the active column toggles the direction, and clicking another column switches to it
     * in ascending order. A null sortMode counts as name, so the first click on the name header
     * reverses it. Only the matching indicator is shown, then the adapter is asked to re-sort and
     * redraw.
     */
    private void sortOnName(View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        if (sortMode == null || "name".equals(sortMode)) {
            sortReversed = !sortReversed;
        } else {
            sortMode = "name";
            sortReversed = false;
        }
        sortedOnName.setVisibility(View.VISIBLE);
        sortedOnTime.setVisibility(View.GONE);
        sortedOnPlays.setVisibility(View.GONE);
        sortedOnThird.setVisibility(View.GONE);
        mySetSelectorRecyclerViewAdapter.updateSort();
        mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Same toggle and switch rule as sortOnName, for the "average" mode of the time or
     * average-score column.
     */
    private void sortOnTime(View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        if ("average".equals(sortMode)) {
            sortReversed = !sortReversed;
        } else {
            sortMode = "average";
            sortReversed = false;
        }
        sortedOnName.setVisibility(View.GONE);
        sortedOnTime.setVisibility(View.VISIBLE);
        sortedOnPlays.setVisibility(View.GONE);
        sortedOnThird.setVisibility(View.GONE);
        mySetSelectorRecyclerViewAdapter.updateSort();
        mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Same toggle and switch rule as sortOnName, for the "plays" mode of the play-count or
     * best-score column.
     */
    private void sortOnPlays(View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        if ("plays".equals(sortMode)) {
            sortReversed = !sortReversed;
        } else {
            sortMode = "plays";
            sortReversed = false;
        }
        sortedOnName.setVisibility(View.GONE);
        sortedOnTime.setVisibility(View.GONE);
        sortedOnPlays.setVisibility(View.VISIBLE);
        sortedOnThird.setVisibility(View.GONE);
        mySetSelectorRecyclerViewAdapter.updateSort();
        mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Same toggle and switch rule as sortOnName, for the "third" mode of the column shown only in
     * viewer mode.
     */
    private void sortOnThird(View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        if ("third".equals(sortMode)) {
            sortReversed = !sortReversed;
        } else {
            sortMode = "third";
            sortReversed = false;
        }
        sortedOnName.setVisibility(View.GONE);
        sortedOnTime.setVisibility(View.GONE);
        sortedOnPlays.setVisibility(View.GONE);
        sortedOnThird.setVisibility(View.VISIBLE);
        mySetSelectorRecyclerViewAdapter.updateSort();
        mySetSelectorRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Static bridges that let the listener classes in this package reach the private handlers of a
     * given fragment.
     */
    static void onRandomizeClicked(SetSelectorFragment f, View v) {
        f.onRandomizeClicked(v);
    }

    static void browsePrevious(SetSelectorFragment f, View v) {
        f.browse(true);
    }

    static void browseNext(SetSelectorFragment f, View v) {
        f.browse(false);
    }

    /**
     * Raw List and HashMap parameters are passed unchecked to the typed handler, so callers must
     * hand in the lists built by onRandomizeClicked.
     */
    static boolean onRandomMenuItemClicked(SetSelectorFragment f, List allBoards, List selectedBoards, List unselectedBoards, List unassignedRoles,
                                                          HashMap boardsDict, List boardDictGroups, List assignedRoles, MenuItem item) {
        return f.onRandomMenuItemClicked(allBoards, selectedBoards, unselectedBoards, unassignedRoles, boardsDict, boardDictGroups, assignedRoles, item);
    }

    static void sortOnName(SetSelectorFragment f, View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        f.sortOnName(sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird, v);
    }

    static void sortOnTime(SetSelectorFragment f, View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        f.sortOnTime(sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird, v);
    }

    static void sortOnPlays(SetSelectorFragment f, View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        f.sortOnPlays(sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird, v);
    }

    static void sortOnThird(SetSelectorFragment f, View sortedOnName, View sortedOnTime, View sortedOnPlays, View sortedOnThird, View v) {
        f.sortOnThird(sortedOnName, sortedOnTime, sortedOnPlays, sortedOnThird, v);
    }
}
