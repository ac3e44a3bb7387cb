package nl.pelnotia.boardgamestats.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGTagSyncer;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.fragments.QuickCollectionPopupFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSPlaysGraph;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Shows the overview of either a single game (mGame) or a game group (mGameGroup), and many
 * branches choose by which one is set. isPlayStatsOverview hides the game-specific controls and
 * resets the stored pages.
 */
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final GameOverviewActivity mActivity;
    
    // Game group info
    private GameGroup mGameGroup;
    private Game mGame;

    LinearLayout playerCountSelector;
    TextView boardVariantLabel, expansionsLabel, baseGamesLabel;
    View expansionsButton, baseGamesButton;
    ImageView expansionsClearButton, baseGamesClearButton;
    TextView titleView, bubble, locationCountView;
    View barChartView, filterBar;
    BGSPlaysGraph graphView;
    private BGSCollectionStatusView collectionStatusView;

    private ImageView scoreSheetButton;
    /**
     * Set once a score sheet load has started, so each adapter loads it at most once.
     */
    private boolean scoreSheetDataLoaded;

    // ViewPager Game Info
    private InfoSlidePagerAdapter mInfoPagerAdapter;
    private int lastSelectedInfoPage;

    // ViewPager Stats Charts
    private int STATS_NUM_PAGES = 5;
    private ViewPager mStatsPager;
    private ArrayList<ImageView> statsDots;
    private int lastSelectedPage;
    private StatsSlidePagerAdapter mStatsPagerAdapter;
    private String[] statsChoiceTitles;
    /**
     * Parallel to statsChoiceTitles; true means the page requires deepstats.
     */
    private boolean[] statsChoiceIsPower;


    private AppUtils.SortOption selectedSort;
    private boolean isPlayStatsOverview;

    //challenges
    private boolean challengesActive;
    private Challenge.ActiveChallenges activeChallenges;
    private MyGameOverviewChallengeRecyclerViewAdapter mChallengeAdapter;
    BGGTagSyncer tagSyncer;
    private boolean taggingActive;

    ProgressBar progressBar;
    /**
     * Index of the selected player and role list tab, persisted under "prefPlayerRoleActiveList".
     */
    public int activeList;
    public boolean listPlayersPerRole;
    public boolean hideZeroPlayerRoleCombis;


    /**
     * Finds and wires the controls of the game overview header, sets up the stats pager
     * and the player/role list, and restores the stored selections.
     */
    private void updateGameOverviewMain(View view) {
        int detailScreenWidth;

        playerCountSelector = view.findViewById(R.id.playerCountSelector);

        boardVariantLabel = view.findViewById(R.id.board_variant_label);
        expansionsLabel = view.findViewById(R.id.expansions_label);
        baseGamesLabel = view.findViewById(R.id.base_games_label);

        graphView = view.findViewById(R.id.graphView);
        titleView = view.findViewById(R.id.pieDaysOfWeekTitle);
        barChartView = view.findViewById(R.id.barChart);
        filterBar = view.findViewById(R.id.filterBar);

        // These updates run after the label fields above are assigned, because they write into
        // those views.
        updateSelectedBoards();
        updateSelectedExpansions();
        updateSelectedBaseGames();

        Button showPlaysButton = view.findViewById(R.id.showPlays);
        collectionStatusView = view.findViewById(R.id.collectionStatusView);

        showPlaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showPlays(false, null,null, null);
            }
        });
        showPlaysButton.setVisibility(View.VISIBLE);
        Drawable dr = ContextCompat.getDrawable(mActivity, R.drawable.menu_show_detail);
        // The icon is drawn at a quarter of its intrinsic size; for example, 96 × 96 px becomes 24
        // × 24 px.
        dr.setBounds(0,0, (int)(dr.getIntrinsicWidth()*0.25), (int)(dr.getIntrinsicHeight()*0.25));
        showPlaysButton.setCompoundDrawables(null,null,dr,null);

        updateCollectionStatus();

        TextView gameGroupLabel = view.findViewById(R.id.gameGroupLabel);

        if (mGameGroup != null) {
            gameGroupLabel.setVisibility(View.VISIBLE);

            int gameCount = this.mGameGroup.getGames(this.mActivity).size();
            int labelResId;
            // A count of exactly 1 uses the singular label; every other count, including 0, uses
            // the plural.
            if (gameCount == 1) {
                labelResId = R.string.label_count_game_singular;
            } else {
                labelResId = R.string.label_count_game_plural;
            }
            gameGroupLabel.setText(String.format(this.mActivity.getString(labelResId), gameCount));
        } else {
            gameGroupLabel.setVisibility(View.GONE);

            collectionStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored until a game is set.
                    if (mGame == null) {
                        return;
                    }

                    QuickCollectionPopupFragment dialogFragment = QuickCollectionPopupFragment.newInstance(mGame.getId());

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                    // Any fragment already shown under the "dialog" tag is removed first, so only
                    // one collection popup is open at a time. Adding to the back stack lets Back
                    // close it.
                    Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");

                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack("dialog");

                    dialogFragment.show(ft, "dialog");

                    // Apply the pending transaction right away
                    mActivity.getSupportFragmentManager().executePendingTransactions();

                }
            });
            collectionStatusView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Intent intent = new Intent(mActivity, EditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_COLLECTION);
                    // The edit screen is opened for the game returned by gameForCopies, not
                    // necessarily mGame itself.
                    bundle.putLong("gameId", mGame.gameForCopies().getId());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);

                    return true;
                }
            });
        }

        if (isPlayStatsOverview) {
            View menuSeparator = view.findViewById(R.id.menuContainerSeparator);
            View menuContainer = view.findViewById(R.id.menuContainer);

            menuSeparator.setVisibility(View.GONE);
            menuContainer.setVisibility(View.GONE);

            graphView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            barChartView.setVisibility(View.VISIBLE);
        }
        else {
            Button bggButton = view.findViewById(R.id.showOnBGG);
            bggButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showOnBgg(v);
                }
            });
            Button notesButton = view.findViewById(R.id.showNotes);
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showGameNotes();
                }
            });
            Drawable notesIconDrawable = null;
            if ((mGameGroup != null) || this.mGame.hasNotes()) {
                 notesIconDrawable = ContextCompat.getDrawable(this.mActivity, R.drawable.menu_notes);
            }
            else {
                notesIconDrawable = ContextCompat.getDrawable(this.mActivity, R.drawable.menu_notes_add);
            }
            // The notes icon is drawn at 30 % of its intrinsic size, e.g. 80 px becomes 24 px.
            notesIconDrawable.setBounds(0,0, (int)(notesIconDrawable.getIntrinsicWidth() * 0.3), (int)(notesIconDrawable.getIntrinsicHeight()*0.3));
            notesButton.setCompoundDrawables(notesIconDrawable, null, null, null);

            // Notes belong to a single game, so the button is disabled and dimmed for a group.
            notesButton.setEnabled(mGameGroup == null);
            notesButton.setAlpha((mGameGroup == null) ? 1.0f : 0.5f);

            // The BGG button is usable only for a single game with a positive BGG id. The alpha
            // condition below is its exact negation, so disabled means half transparent.
            bggButton.setEnabled((mGameGroup == null) && (mGame.getBggId() != null) && (mGame.getBggId() > 0));
            bggButton.setAlpha(((mGameGroup != null) || (mGame.getBggId() == null) || (mGame.getBggId() <= 0)) ? 0.5f : 1.0f);
        }

        try {

            // Games without points keep their own sort and page preferences, so switching between
            // the two kinds of game does not carry over an order or page that only makes sense for
            // one of them.
            String sortKey;
            if (isPlayStatsOverview) {
                sortKey = "PlayStatsPlayerSortState";
            }
            else if (mGameGroup == null) {
                sortKey = mGame.getNoPoints() ? "GameOverviewPlayerSortStateNoPoints" : "GameOverviewPlayerSortState";
            }
            else {
                sortKey = mGameGroup.isNoPoints(this.mActivity) ? "GameOverviewPlayerSortStateNoPoints" : "GameOverviewPlayerSortState";
            }

            // valueOf throws IllegalArgumentException when the stored name is not a SortOption
            // constant, and the catch then falls back to alphabetical sorting.
            this.selectedSort = AppUtils.SortOption.valueOf(AppUtils.getSharedPreferenceString(this.mActivity, sortKey, AppUtils.SortOption.ALPHABETICAL.name()));
        } catch (IllegalArgumentException e) {
            this.selectedSort = AppUtils.SortOption.ALPHABETICAL;
        }

        if (isPlayStatsOverview) {
            lastSelectedPage = 0;
        }
        else {
            String prefKey;

            if (mGameGroup == null) {
                prefKey = mGame.getNoPoints() ? "GameOverviewPagerSelectedPageNoPoints" : "GameOverviewPagerSelectedPage";
            }
            else {
                prefKey = mGameGroup.isNoPoints(this.mActivity) ? "GameOverviewPagerSelectedPageNoPoints" : "GameOverviewPagerSelectedPage";
            }

            lastSelectedPage = AppUtils.getSharedPreferenceInt(this.mActivity, prefKey, 0);
        }

        // The play stats overview always starts on the first info page and the first list. The
        // role list display settings are shared by both modes.
        lastSelectedInfoPage = isPlayStatsOverview ? 0 : AppUtils.getSharedPreferenceInt(this.mActivity, "GameOverviewPagerSelectedInfoPage", 0);
        activeList = isPlayStatsOverview ? 0 : AppUtils.getSharedPreferenceInt(this.mActivity, "prefPlayerRoleActiveList", 0);
        listPlayersPerRole = AppUtils.getSharedPreferenceBool(this.mActivity, "prefPlayerRoleListPlayersPerRole", false);
        hideZeroPlayerRoleCombis = AppUtils.getSharedPreferenceBool(this.mActivity, "prefPlayerRoleListHideZeroCombis", false);
        progressBar = view.findViewById(R.id.gameStatsProgress);
        bubble = view.findViewById(R.id.bubble);
        locationCountView = view.findViewById(R.id.locationCountLabel);

        // The progress bar, bubble and location label are looked up first, because
        // updateOverviewLabels uses them.
        updateOverviewLabels();
        updateCollectionStatus();
        updateTags(view);

        if (!isPlayStatsOverview) {
            scoreSheetButton = view.findViewById(R.id.scoreSheetButton);
            scoreSheetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without deepstats the button only explains the feature. With it, both the
                    // game and the player stats must be loaded before the score sheet can open.
                    if (!deepstatsActive) {
                        mActivity.popupDeepstatsInfo();
                        return;
                    }
                    if ((mGame == null) || (gameStatsPlayers == null)) {
                        return;
                    }

                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SCORE_SHEET);
                    bundle.putString("templateJson", mActivity.getScoreSheetData());
                    bundle.putBoolean("readOnly", true);
                    bundle.putBoolean("stats", true);
                    bundle.putBoolean("stickyFirstColumn", false);
                    bundle.putLong("gameId", mGame.getId());

                    bundle.putStringArrayList("playUuids", gameStatsPlayers.getPlayUuidsWithScoreSheets());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });

            updateScoreSheetButton();
            // The flag is set before the asynchronous load starts, so rebinding the header does
            // not start a second load. Only games with a positive BGG id are looked up.
            if (!scoreSheetDataLoaded && (mGame != null) && (mGame.getBggId() != null) && (mGame.getBggId() > 0)) {
                scoreSheetDataLoaded = true;

                AppUtils.loadScoreSheet(mActivity, mGame.getBggId(), new AppUtils.ScoreSheetResult() {
                    @Override
                    public void loadFailed() {

                    }

                    @Override
                    public void loadFinished(String templateDataJson) {
                        mActivity.setScoreSheetData(templateDataJson);
                    }
                }, false);
            }
        }

        // The width is needed before the info pager adapter is created and the info pager is set
        // up.
        detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);

        if (!isPlayStatsOverview) {
            // A challenge adapter is only built for a single game. The mGameGroup check below
            // matches that condition, so setActiveChallenges is called on the adapter created
            // here.
            if (mChallengeAdapter == null) {
                mChallengeAdapter = this.mGameGroup == null ?
                        new MyGameOverviewChallengeRecyclerViewAdapter(this.mActivity, mGame, this.mActivity, activeChallenges) :
                        null;
            }

            // The pager adapters are created once and reused when the header is rebuilt.
            if (mStatsPagerAdapter == null) {
                mStatsPagerAdapter = new StatsSlidePagerAdapter(mActivity.getSupportFragmentManager());
            }

            if (challengesActive && (activeChallenges != null) && (mGameGroup == null)) {
                mChallengeAdapter.setActiveChallenges(activeChallenges);
            }
        }

        if (mInfoPagerAdapter == null) {
            mInfoPagerAdapter = new InfoSlidePagerAdapter(mActivity.getSupportFragmentManager(), detailScreenWidth, isPlayStatsOverview);
        }

        displayGameImage(view);

        if (isPlayStatsOverview) {
            View challengeSeparator = view.findViewById(R.id.challengesSeparator);
            View challengeList = view.findViewById(R.id.challengesList);
            View playerCountView = view.findViewById(R.id.playerCountSelector);
            View boardVariantExpansionFilters = view.findViewById(R.id.boardVariantExpansionFilters);

            challengeSeparator.setVisibility(View.GONE);
            challengeList.setVisibility(View.GONE);
            playerCountView.setVisibility(View.GONE);

            boardVariantExpansionFilters.setVisibility(View.GONE);
        }
        else {
            View boardVariantButton = view.findViewById(R.id.board_variant_button);
            if (boardVariantButton != null) {
                boardVariantButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mActivity.getGameStats() == null) {
                            return;
                        }
                        Intent intent = new Intent(mActivity, PopupActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                        if (mGame != null) {
                            bundle.putLong("gameId", mGame.getId());
                        }
                        if (mGameGroup != null) {
                            bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());
                        }
                        bundle.putString("title", mActivity.getString(R.string.titel_boards_variants));
                        bundle.putString("navTitle", mActivity.getString(R.string.titel_boards_variants));
                        bundle.putString("nameForItem", mActivity.getString(R.string.item_board_variant));
                        bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_board_variant));
                        bundle.putString("nameForNewItem", mActivity.getString(R.string.new_board_variant));
                        bundle.putBoolean("isBoardVariant", true);
                        // Filter settings are passed only while a filter is active.
                        if ((mActivity.getFilterSettings() != null) && mActivity.getFilterSettings().isFilterActive()) {
                            bundle.putSerializable("filterSettings", mActivity.getFilterSettings());
                        }

                        SelectableSet options = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board);

                        // A null selection is replaced by an empty set, so the popup always
                        // receives a set.
                        SelectableSet selectedOptions = mActivity.getSelectedBoards() == null ? new SelectableSet() : mActivity.getSelectedBoards();

                        bundle.putSerializable("options", options);
                        bundle.putSerializable("selectedOptions", selectedOptions);
                        bundle.putBoolean("isFilterPopup", true);

                        intent.putExtras(bundle);
                        // The chosen boards come back through the activity's onActivityResult with
                        // request code 12.
                        mActivity.startActivityForResult(intent, 12);
                    }
                });
            }

            final ImageView boardVariantClearButton = view.findViewById(R.id.board_variant_clear_button);
            if ((this.mActivity.getSelectedBoards() != null) && this.mActivity.getSelectedBoards().isFilterActive()) {
                boardVariantClearButton.setVisibility(View.VISIBLE);
                boardVariantClearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.setSelectedBoards(new SelectableSet());
                        // The selection is stored per game id, or per group name for a group; for
                        // example, game 42 uses the key "GameSelectedBoards42". It is saved before
                        // the stats are reloaded, which then read the cleared selection.
                        AppUtils.setSharedPreferenceString(mActivity, "GameSelectedBoards" + (mGameGroup == null ? (Object) mGame.getId() : (Object) mGameGroup.getName()), mActivity.getSelectedBoards().jsonValue());
                        updateSelectedBoards();
                        mActivity.loadGameStats();
                        update();
                    }
                });
            }
            else {
                boardVariantClearButton.setVisibility(View.GONE);
            }

            expansionsButton = view.findViewById(R.id.expansions_button);
            expansionsClearButton = view.findViewById(R.id.expansions_clear_button);
            baseGamesButton = view.findViewById(R.id.base_games_button);
            baseGamesClearButton = view.findViewById(R.id.base_games_clear_button);

            updateBaseExpansionDropdowns();
        }

        setupInfoPager(detailScreenWidth, view);

        if (isPlayStatsOverview) {
            View statsPagerSep = view.findViewById(R.id.statsPagerSeparator);
            View statsPagerCont = view.findViewById(R.id.statsPagerContainer);
            View statsDots = view.findViewById(R.id.statsDots);
            View statsChoiceButton = view.findViewById(R.id.statsChoiceButton);

            statsPagerSep.setVisibility(View.GONE);
            statsPagerCont.setVisibility(View.GONE);
            statsDots.setVisibility(View.GONE);
            statsChoiceButton.setVisibility(View.GONE);
        }
        else {
            // Games without points get two stats pages and others get five. STATS_NUM_PAGES,
            // statsChoiceTitles and statsChoiceIsPower must have the same length, because the
            // dots, the menu and the deepstats check all index them by page.
            int numStatsPages = ((mGameGroup == null ? mGame.getNoPoints() : mGameGroup.isNoPoints(this.mActivity))? 2 : 5);
            STATS_NUM_PAGES = numStatsPages;
            statsChoiceTitles = numStatsPages == 2 ?
                    new String[]{this.mActivity.getString(R.string.game_statistics_header),
                                 this.mActivity.getString(R.string.detail_statistics_header)} :
                    new String[]{this.mActivity.getString(R.string.game_scores_header),
                                 this.mActivity.getString(R.string.game_statistics_header),
                                 this.mActivity.getString(R.string.detail_statistics_header),
                                 this.mActivity.getString(R.string.best_scores_header),
                                 this.mActivity.getString(R.string.score_margins_header)};
            // A true entry marks a page that needs deepstats: index 1 of the two-page set, and
            // indexes 2 and 3 of the five-page set.
            statsChoiceIsPower = STATS_NUM_PAGES == 2 ?
                    new boolean[] {false,true} :
                    new boolean[] {false,false,true,true,false};

            mStatsPager = view.findViewById(R.id.statsPager);
            final LinearLayout statsDotsView = view.findViewById(R.id.statsDots);
            final View statsChoiceButton = view.findViewById(R.id.statsChoiceButton);
            final TextView statsChoiceLabel = view.findViewById(R.id.statsChoiceLabel);
            statsDots = AppUtils.createPagerDots(this.mActivity, statsDotsView, STATS_NUM_PAGES, mStatsPager);
            statsChoiceButton.setVisibility(View.VISIBLE);

            mStatsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    // The position is saved on every scroll callback rather than only on
                    // selection. ViewPager reports the first visible page here, so the stored page
                    // follows the user's swipe.
                    lastSelectedPage = i;

                    statsChoiceLabel.setText(statsChoiceTitles[lastSelectedPage]);

                    if ((mGame == null) && (mGameGroup == null)) {
                        return;
                    }

                    String prefKey = (mGameGroup == null ?
                                      mGame.getNoPoints() :
                                      mGameGroup.isNoPoints(mActivity)) ?
                                        "GameOverviewPagerSelectedPageNoPoints" :
                                        "GameOverviewPagerSelectedPage";
                    AppUtils.setSharedPreferenceInt(mActivity, prefKey, lastSelectedPage);
                }

                @Override
                public void onPageSelected(int i) {
                    // The dot list was built with STATS_NUM_PAGES entries, so this loop stays in
                    // range as long as the page count is not changed after createPagerDots.
                    for (int selectP = 0; selectP < STATS_NUM_PAGES; selectP++) {
                        int imgId = (selectP == i) ? R.drawable.pager_dot_selected : R.drawable.pager_dot_not_selected;
                        Drawable drawable = ContextCompat.getDrawable(mActivity, imgId);
                        ((ImageView)statsDots.get(selectP)).setImageDrawable(drawable);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            mStatsPager.setAdapter(mStatsPagerAdapter);
            // The stored page is reset to 0 when it is past the last page of this adapter; for
            // example, a stored 4 with a two-page adapter becomes 0. The label below uses the same
            // clamp so the title matches the page shown.
            mStatsPager.setCurrentItem((lastSelectedPage > (mStatsPagerAdapter.getCount() - 1)) ? 0 : lastSelectedPage);
            statsChoiceLabel.setText(statsChoiceTitles[(lastSelectedPage > (mStatsPagerAdapter.getCount() - 1)) ? 0 : lastSelectedPage]);
            statsChoiceButton.setOnClickListener(view1 -> {
                PopupMenu menu = new PopupMenu(mActivity, statsChoiceButton);
                for (int index = 0; index < statsChoiceTitles.length; index++) {
                    // Each menu item id is its page index, so the click handler can use getItemId
                    // directly as an index into statsChoiceIsPower and as the pager position.
                    menu.getMenu().add(0, index, index, statsChoiceTitles[index]);
                }
                menu.setOnMenuItemClickListener(item -> {
                    int choiceIndex = item.getItemId();
                    boolean deepstatsAllowed = deepstatsActive || !statsChoiceIsPower[choiceIndex];
                    if (deepstatsAllowed) {
                        mStatsPager.setCurrentItem(choiceIndex);
                    }
                    else {
                        mActivity.popupDeepstatsInfo();
                    }
                    return true;
                });

                menu.show();
            });
        }

        TabLayout tabLayout = view.findViewById(R.id.listSwitchTabLayout);
        // Listeners are cleared before the tab is selected and before the new listener is added,
        // so a rebind does not stack listeners and the programmatic select at the saved position
        // does not trigger the deepstats check or rewrite the stored preference.
        tabLayout.clearOnTabSelectedListeners();

        if (isPlayStatsOverview) {
            tabLayout.setVisibility(View.GONE);

            TextView statisticsHeader = view.findViewById(R.id.statisticsHeader);
            statisticsHeader.setText(R.string.players_header);
        }
        else {
            if (tabLayout.getSelectedTabPosition() != activeList) {
                TabLayout.Tab tab = tabLayout.getTabAt(activeList);
                if (tab != null) {
                    tab.select();
                }
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Lists after index 1 require deepstats. Without it, the info popup is shown
                    // and activeList and its preference keep their old value.
                    if ((tab.getPosition() > 1) && !deepstatsActive) {
                        mActivity.popupDeepstatsInfo();
                        return;
                    }
                    activeList = tab.getPosition();

                    AppUtils.setSharedPreferenceInt(mActivity, "prefPlayerRoleActiveList", activeList);
                    setPlayerListHeaders(view);
                    sortOrTabChanged();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        setPlayerListHeaders(view);

        ImageButton rolePlayerListSettings = view.findViewById(R.id.rolePlayerListSettings);
        rolePlayerListSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mActivity, rolePlayerListSettings);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.player_role_list_options, popup.getMenu());

                // Each option that would select the state already in effect is hidden, so the menu
                // only offers a switch away from the current view and row filter.
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    MenuItem menuItem = popup.getMenu().getItem(i);
                    if (menuItem.getItemId() == R.id.role_player_view_as_player_role) {
                        menuItem.setVisible(listPlayersPerRole);
                    }
                    else if ((menuItem.getItemId() == R.id.role_player_view_as_role_player) && listPlayersPerRole) {
                        menuItem.setVisible(!listPlayersPerRole);
                    }
                    else if ((menuItem.getItemId() == R.id.role_player_show_no_play_rows) && !hideZeroPlayerRoleCombis) {
                        menuItem.setVisible(hideZeroPlayerRoleCombis);
                    }
                    else if ((menuItem.getItemId() == R.id.role_player_hide_no_play_rows) && hideZeroPlayerRoleCombis) {
                        menuItem.setVisible(!hideZeroPlayerRoleCombis);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.role_player_view_as_player_role:
                                listPlayersPerRole = false;
                                break;
                            case R.id.role_player_view_as_role_player:
                                listPlayersPerRole = true;
                                break;
                            case R.id.role_player_show_no_play_rows:
                                hideZeroPlayerRoleCombis = false;
                                break;
                            case R.id.role_player_hide_no_play_rows:
                                hideZeroPlayerRoleCombis = true;
                                break;
                        }
                        // Both settings are saved after any choice, and the list is resorted and
                        // its headers redrawn so the new view shows at once.
                        AppUtils.setSharedPreferenceBool(mActivity, "prefPlayerRoleListPlayersPerRole", listPlayersPerRole);
                        AppUtils.setSharedPreferenceBool(mActivity, "prefPlayerRoleListHideZeroCombis", hideZeroPlayerRoleCombis);
                        sortOrTabChanged();
                        setPlayerListHeaders(view);
                        return true;
                    }
                });

                popup.show();
            }
        });

        Button addRoleButton = view.findViewById(R.id.addRoleButton);
        addRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout layout = new LinearLayout(mActivity);

                final EditText input = new EditText(mActivity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                // The margins are 20 dp on the sides and 3 dp above and below. At density 2.0 that
                // is 40 px and 6 px.
                float dpi = Resources.getSystem().getDisplayMetrics().density;
                lp.setMargins((int)(20 * dpi),(int)(dpi * 3),(int)(20 * dpi),(int)(3 * dpi));
                input.setLayoutParams(lp);
                layout.addView(input);
                input.setVerticalScrollBarEnabled(true);
                input.setSingleLine();
                input.setInputType(InputType.TYPE_CLASS_TEXT
                                   | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                                   | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                   | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setHint(R.string.new_role_hint);
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.alert_add_role_title)
                        .setMessage(R.string.alert_add_role_text)
                        .setView(layout)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_save_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String newRole = input.getText().toString().trim();

                                // Input that is empty after trimming closes the dialog without
                                // adding a role.
                                if (newRole.length() == 0) {
                                    return;
                                }

                                // Duplicates are matched ignoring case, so "Scout" is rejected
                                // when "scout" already exists.
                                for (String role : mActivity.getGameStats().rolesFromRoleKeys(mActivity.getGameStats().getRoleKeysOrderedByName())) {
                                    if (newRole.equalsIgnoreCase(role)) {
                                        new AlertDialog.Builder(mActivity)
                                                .setTitle(R.string.alert_role_already_exists_title)
                                                .setMessage(R.string.alert_role_already_exists_text)
                                                .setPositiveButton(R.string.alert_cancel_button, null)
                                                .create().show();
                                        return;
                                    }
                                }

                                // For a group the new role is added to every game in it, and each
                                // game is saved on its own.
                                List<Game> gamesLst =
                                        mGameGroup == null ?
                                            Collections.singletonList(mGame) :
                                            mGameGroup.getGames(mActivity);

                                for (Game game : gamesLst) {

                                    // The role is added to a new list, which is then set on the
                                    // game, so the list returned by getAddedRoles is not changed
                                    // here.
                                    List<String> roleList = new ArrayList<>(game.getAddedRoles());
                                    roleList.add(newRole);
                                    game.setAddedRoles(roleList);
                                    game.saveToDatabase(mActivity);
                                }

                                // Stats are reloaded after all games are saved so the new role
                                // appears in the lists.
                                mActivity.loadGameStats();

                                if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(mActivity).saveGameToCloud(mGame, false);
                                }
                            }
                        })
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
            }
        });

        // Set the adapter
        RecyclerView list = view.findViewById(R.id.challengesList);
        // Nested scrolling is off so the list scrolls with its parent instead of on its own.
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new LinearLayoutManager(list.getContext(), LinearLayoutManager.VERTICAL, false));
        // For a game group or the play stats overview the adapter can be null, which leaves the
        // challenge list empty.
        list.setAdapter(mChallengeAdapter);

        // Tags are synced only when tagging is active, for a single game with a positive BGG id,
        // and with the auto-sync preference on. They are redrawn only when the sync succeeds.
        if (taggingActive && (this.mGameGroup == null) && (mGame.getBggId() != null) && (mGame.getBggId() > 0) && AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false)) {
            if (tagSyncer != null) {
                tagSyncer.syncTagsForGame(mActivity, mGame, new BGGTagSyncer.SyncTagsForGameHandler() {
                    @Override
                    public void completion(boolean succeeded) {
                        if (succeeded) {
                            updateTags(view);
                        }
                    }
                });
            }
        }

        setFilterVisibility(mActivity.getFilterSettings().isFilterActive());
    }

}
