package nl.pelnotia.boardgamestats.adapters;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * User interface logic for Game Overview goes here.
 */
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final GameOverviewActivity mActivity;
    public int activeList;
    private ArrayList<ImageView> infoDots;
    LinearLayout infoDotsLayout;
    private BGSGameStats gameStatsPlayers;
    /**
     * Mixed content: Player, String or Variable items depending on activeList.
     */
    private ArrayList<? extends Object> sortedItems;
    private int lastSelectedInfoPage;
    private ViewPager mInfoPager;
    private InfoSlidePagerAdapter mInfoPagerAdapter;
    private AppUtils.SortOption selectedSort;
    private GameGroup mGameGroup;
    private boolean isPlayStatsOverview;
    private Game mGame;
    /**
     * Only used in the combined list (activeList 2).
     */
    public boolean hideZeroPlayerRoleCombis;
    public boolean listPlayersPerRole;

    /**
     * Minimum width for showing two info pages instead of three.
     */
    private int DUAL_INFO_PAGE_MIN_WIDTH = 640;

    /**
     * Fill the sorted items for the active list and the selected sort.
     */
    private void setItemsBasedOnCurrentTabAndSort() {
        // Reset before the null check so the list is empty, not stale, when there are no stats.
        sortedItems = new ArrayList<>();
        if (gameStatsPlayers == null) {
            return;
        }
        // Local copy so the anonymous comparator below can capture it.
        AppUtils.SortOption sorted = selectedSort;

        // activeList 0 lists players, 1 roles, 2 players and roles combined, 3 played role sets.
        // For 2, listPlayersPerRole picks which kind comes first.
        if (activeList == 0 || (activeList == 2 && !listPlayersPerRole)) {
            sortedItems = sortedPlayersForOptionalRole(null, sorted);
        } else if (activeList == 1 || (activeList == 2 && listPlayersPerRole)) {
            sortedItems = sortedRoleKeysForOptionalPlayerName(null, sorted);
        } else if (activeList == 3) {
            List<Variable> playedSets =
                    gameStatsPlayers.getPlayDataBase().getVariables(Variable.PlayVariableType.RoleSet);
            // Numeric sorts put the highest first. A null win percentage counts as 0. Any other
            // sort, including ALPHABETICAL and TOTAL_SCORE, orders by label.
            Collections.sort(playedSets, new Comparator<Variable>() {
                @Override
                public int compare(Variable o1, Variable o2) {
                    if (sorted == AppUtils.SortOption.BEST_SCORE){
                        return o2.getBestScore().compareTo(o1.getBestScore()); // highest first
                    } else if (sorted == AppUtils.SortOption.AVERAGE_SCORE){
                        return o2.getAverageScore().compareTo(o1.getAverageScore()); // highest first
                    } else if (sorted == AppUtils.SortOption.MOST_PLAYS){
                        return Integer.compare(o2.getPlayCount(), o1.getPlayCount()); // highest first
                    } else if (sorted == AppUtils.SortOption.WIN_COUNT){
                        return Integer.compare(o2.getWinCount(), o1.getWinCount()); // highest first
                    } else if (sorted == AppUtils.SortOption.LOSS_COUNT){
                        return Integer.compare(o2.getLossCount(), o1.getLossCount()); // highest first
                    } else if (sorted == AppUtils.SortOption.WIN_PERCENTAGE){ // ifs for null
                        Integer win1 = o1.getWinPercentage(); if (win1 == null) {win1 = 0;}
                        Integer win2 = o2.getWinPercentage(); if (win2 == null) {win2 = 0;}
                        return Integer.compare(win2, win1); // highest first
                    }
                    // By label
                    return o1.getLabel().compareTo(o2.getLabel());
                }
            });
            // Copied into an Object list so the loop below can append String rows.
            sortedItems = new ArrayList<Object>(playedSets);
        }
        // The combined list puts each top item first and follows it with its linked items, each
        // prefixed with "-  ". Example: Player Alice, then "-  Scout", then "-  Guard".
        if (activeList == 2) {
            ArrayList<Object> playersAndRoles = new ArrayList<>();
            HashMap<String, HashSet<String>> rolesPerPlayer =
                    gameStatsPlayers.getRoleKeysPerPlayerName();
            HashMap<String, HashSet<String>> playersPerRole =
                    gameStatsPlayers.getPlayerNamesPerRoleKey();
            for (Object item : sortedItems) {
                boolean isPlayer = item instanceof Player;
                if (isPlayer) {
                    playersAndRoles.add(item);
                } else if (item instanceof String) {
                    String str = (String)item;
                    // Strips the 3-character child marker so a top item never looks indented: "-
                    // Scout" becomes "Scout".
                    if (str.startsWith("-  ")) {
                        str = str.substring(3);
                        playersAndRoles.add(str);
                    } else {
                        playersAndRoles.add(item);
                    }
                } else {
                    playersAndRoles.add(item);
                }

                ArrayList<? extends Object> linkedItems = new ArrayList<>();
                // Role-first mode uses the role as the key for its players. Any other item uses
                // its name (null when it is neither Player nor String) to list role keys.
                if (!listPlayersPerRole || !(item instanceof String)) {
                    String name = isPlayer ? ((Player) item).getName() :
                            (item instanceof String) ? (String) item : null;
                    linkedItems = sortedRoleKeysForOptionalPlayerName(name, sorted);
                } else {
                    linkedItems = sortedPlayersForOptionalRole((String)item, sorted);
                }

                for (Object linkedItem : linkedItems) {
                    // With hiding off, every linked item is listed, even combinations with no
                    // plays.
                    if (!hideZeroPlayerRoleCombis) {
                        playersAndRoles.add("-  " + (linkedItem instanceof Player ?
                                ((Player)linkedItem).getName() : linkedItem));
                        continue;
                    }
                    String plName = isPlayer ? ((Player) item).getName() :
                            (item instanceof String) ? (String) item : null;
                    // rolesPerPlayer is looked up even in role-first mode, where it is not used.
                    HashSet<String> roleSet = rolesPerPlayer.get(plName);
                    if (!listPlayersPerRole) {
                        // In player-first mode a role is skipped when the player has no recorded
                        // roles (null set) or never played it.
                        if (roleSet == null || !roleSet.contains(linkedItem)) {
                            continue;
                        }
                    }
                    if (listPlayersPerRole) {
                        HashSet<String> plNameSet = playersPerRole.get(plName);
                        Object linedPlayerName = (linkedItem instanceof Player ?
                                ((Player) linkedItem).getName() : linkedItem);
                        // In role-first mode plName holds a role key, so this keeps only players
                        // that playersPerRole lists for that role.
                        if (!plNameSet.contains(linedPlayerName)) {
                            continue;
                        }
                    }
                    playersAndRoles.add("-  " + (linkedItem instanceof Player ?
                            ((Player)linkedItem).getName() : linkedItem));
                }
            }
            sortedItems =  playersAndRoles;
        }
    }

    /**
     * Sets header texts, per-tab buttons, underlines and click-to-sort. It runs again after each
     * header click, so it must be safe to repeat.
     */
    private void setPlayerListHeaders(View view) {
        int detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
        TextView playerName = view.findViewById(R.id.playerNameHeader);
        TextView total = view.findViewById(R.id.totalHeader);
        TextView wins = view.findViewById(R.id.winsHeader);
        TextView winPercentage = view.findViewById(R.id.winPercentageHeader);
        TextView plays = view.findViewById(R.id.playCountHeader);
        TextView average = view.findViewById(R.id.averageHeader);
        TextView best = view.findViewById(R.id.bestHeader);

        total.setText(isPlayStatsOverview ? mActivity.getString(R.string.score_sheet_total_header) : "");

        ImageButton settingsBtn = view.findViewById(R.id.rolePlayerListSettings);
        settingsBtn.setVisibility(activeList == 2 ? View.VISIBLE : View.GONE);
        Button addRoleBtn = view.findViewById(R.id.addRoleButton);
        addRoleBtn.setVisibility(activeList == 1 ? View.VISIBLE : View.GONE);
        TextView rolesExplanation = view.findViewById(R.id.roleSetExplanationLabel);
        rolesExplanation.setVisibility(activeList == 3 ? View.VISIBLE : View.GONE);

        // Set header text for wins (or losses for games without points) and sort on header press.
        if ((mGameGroup == null && mGame != null && mGame.getNoPoints()) ||
                (mGameGroup != null && mGameGroup.isNoPoints(mActivity))) {
            // For no-points games the columns shift: wins is blank, average shows losses and best
            // shows wins.
            wins.setText("");
            average.setText(mActivity.getString(R.string.scores_header_losses));
            best.setText(mActivity.getString(R.string.scores_header_wins));
            setUnderlineAndAction(view, average, AppUtils.SortOption.LOSS_COUNT);
            setUnderlineAndAction(view, best, AppUtils.SortOption.WIN_COUNT);
        } else {
            wins.setText(mActivity.getString(R.string.scores_header_wins));
            detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
            // Wider than 390 shows the full average label and narrower shows the short one. On the
            // PlayStats overview a narrow width hides the column.
            if (!isPlayStatsOverview || detailScreenWidth > 390) {
                String str = mActivity.getString(
                        detailScreenWidth > 390 ? R.string.scores_header_average :
                                R.string.scores_header_average_var);
                average.setText(str);
            } else {
                average.setVisibility(View.GONE);
            }
            best.setText(mActivity.getString(R.string.scores_header_best));
            setUnderlineAndAction(view, wins, AppUtils.SortOption.WIN_COUNT);
            setUnderlineAndAction(view, average, AppUtils.SortOption.AVERAGE_SCORE);
            setUnderlineAndAction(view, best, AppUtils.SortOption.BEST_SCORE);
            setUnderlineAndAction(view, total, AppUtils.SortOption.TOTAL_SCORE);
        }

        // The first column's header follows activeList. For list 2 it depends on which kind comes
        // first.
        if (isPlayStatsOverview) {
            // show nothing in the first column
            playerName.setText("");
        } else if (activeList == 0) {
            playerName.setText(R.string.player);
        } else if (activeList == 1) {
            playerName.setText(R.string.role);
        } else if (activeList == 3) {
            playerName.setText(R.string.played_sets);
        } else if (listPlayersPerRole) {
            playerName.setText(R.string.role_player_header);
        } else {
            playerName.setText(R.string.player_role_header);
        }

        setUnderlineAndAction(view, playerName, AppUtils.SortOption.ALPHABETICAL);
        setUnderlineAndAction(view, winPercentage, AppUtils.SortOption.WIN_PERCENTAGE);
        setUnderlineAndAction(view, plays, AppUtils.SortOption.MOST_PLAYS);

        winPercentage.setText("%");
    }

    /**
     * Titles cover the selected period when all plays are shown or on the PlayStats overview,
     * otherwise the last six months. A graphType other than 0–2 leaves the title unchanged.
     */
    private void setTitleForGraph(TextView selectedChartTitle, int graphType,
                                  boolean showAllPlays) {
        if (showAllPlays || isPlayStatsOverview) {
            if (graphType == 0) {
                selectedChartTitle.setText(R.string.plays_in_selected_period);
            } else if (graphType == 1) {
                selectedChartTitle.setText(R.string.play_time_in_selected_period);
            } else if (graphType == 2) {
                selectedChartTitle.setText(R.string.plays_and_time_in_selected_period);
            }
        } else {
            if (graphType == 0) {
                selectedChartTitle.setText(R.string.plays_last_six_months);
            } else if (graphType == 1) {
                selectedChartTitle.setText(R.string.play_time_last_six_months);
            } else if (graphType == 2) {
                selectedChartTitle.setText(R.string.plays_and_time_last_six_months);
            }
        }
    }

    /**
     * Isolate the setting of the underline, and refresh list on header click.
     */
    private void setUnderlineAndAction(View view, TextView tv, AppUtils.SortOption sortOption) {
        AppUtils.SortOption sorted = selectedSort;
        // Mirrors the sort fallback in the sorted* methods, so the underlined header matches the
        // order actually shown.
        if ((getShowStats() || sorted == AppUtils.SortOption.ALPHABETICAL ||
                sorted == AppUtils.SortOption.MOST_PLAYS)) {
        } else {
            sorted = AppUtils.SortOption.ALPHABETICAL;
        }

        if (sorted == sortOption) {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before saving and before rebuilding headers, so the new underline reflects
                // it.
                selectedSort = sortOption;
                if (mGame != null || mGameGroup != null) {
                    // Sorts are saved under separate keys for the PlayStats overview, no-points
                    // games and point games, so each keeps its own choice. Nothing is saved
                    // without a game or group.
                    AppUtils.setSharedPreferenceString(mActivity,
                            isPlayStatsOverview ? "PlayStatsPlayerSortState" :
                                    (mGameGroup == null ? mGame.getNoPoints() :
                                            mGameGroup.isNoPoints(mActivity)) ?
                                            "GameOverviewPlayerSortStateNoPoints" :
                                            "GameOverviewPlayerSortState",
                            selectedSort.name());
                }
                // Headers are rebuilt first so underlines and listeners match the new sort before
                // the list changes.
                setPlayerListHeaders(view);
                sortOrTabChanged();
            }
        });
    }

    /**
     * Create the info pager and its dots: one page on the PlayStats overview, two on wide
     * screens, otherwise three.
     * @param pagerOrInfoWidthPx Width used to choose the number of pages
     * @param view Root view if info pager needs to be set up
     */
    private void setupInfoPager(int pagerOrInfoWidthPx, View view) {
        // A null view reuses the previously found pager and dots. If neither was ever found, setup
        // is silently skipped.
        if (view != null) {
            mInfoPager = view.findViewById(R.id.gameInfoPager);
            infoDotsLayout = view.findViewById(R.id.gameInfoDots);
        }
        if (mInfoPager == null || infoDotsLayout == null) {
            return;
        }
        // Example: width 640 gives 2 pages, width 639 gives 3, and the PlayStats overview always
        // gives 1.
        int numberOfTabs = 3;
        if (isPlayStatsOverview) { // Always 1 for PlayStats overview
            numberOfTabs = 1;
        } else if (pagerOrInfoWidthPx >= DUAL_INFO_PAGE_MIN_WIDTH) {
            numberOfTabs = 2;
        }
        infoDots = AppUtils.createPagerDots(mActivity, infoDotsLayout, numberOfTabs, mInfoPager);
        if (isPlayStatsOverview) {
            infoDotsLayout.setVisibility(View.GONE);
        }
        // Repeated setup would otherwise stack listeners, each saving the page and using its own
        // stale page count.
        mInfoPager.clearOnPageChangeListeners();
        // Effectively final copy for the listener.
        int finalNumberOfTabs = numberOfTabs;
        mInfoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Saved page index, restored by setCurrentItem on the next setup.
                lastSelectedInfoPage = position;
                AppUtils.setSharedPreferenceInt(mActivity, "GameOverviewPagerSelectedInfoPage",
                        lastSelectedInfoPage);
                // Relies on createPagerDots having made exactly finalNumberOfTabs dots.
                for (int i = 0; i < finalNumberOfTabs; i++) {
                    int drawable = i == position ? R.drawable
                            .pager_dot_selected : R.drawable.pager_dot_not_selected;
                    Drawable dr = ContextCompat.getDrawable(mActivity, drawable);
                    infoDots.get(i).setImageDrawable(dr);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        mInfoPager.setAdapter(mInfoPagerAdapter);
        mInfoPager.setCurrentItem(lastSelectedInfoPage);
    }

    /**
     * Returns the players for roleKey, or all players when roleKey is null. The list holds Player
     * objects or plain names depending on the getter, so callers must handle both. ALPHABETICAL
     * and TOTAL_SCORE ignore roleKey, and an unhandled sort gives an empty list.
     */
    private ArrayList<? extends Object> sortedPlayersForOptionalRole(
            String roleKey, AppUtils.SortOption sortOption) {
        // Without stats only ALPHABETICAL and MOST_PLAYS apply. This must match the underline
        // fallback in setUnderlineAndAction.
        if (!getShowStats() && (sortOption != AppUtils.SortOption.ALPHABETICAL &&
                sortOption != AppUtils.SortOption.MOST_PLAYS)) {
            sortOption = AppUtils.SortOption.ALPHABETICAL; // only these sorts without stats
        }
        if (sortOption == AppUtils.SortOption.ALPHABETICAL) {
            return gameStatsPlayers.getPlayersOrderedByName(mActivity);
        } else if (sortOption == AppUtils.SortOption.WIN_COUNT) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByWinCount(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByWinCount(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.LOSS_COUNT) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByLossCount(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByLossCount(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.WIN_PERCENTAGE) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByWinPercentage(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByWinPercentage(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByPlayCount(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByPlayCount(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.AVERAGE_SCORE) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByAverageScore(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByAverageScore(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.TOTAL_SCORE) {
            return gameStatsPlayers.getPlayersOrderedByTotalScore(mActivity);
        } else if (sortOption == AppUtils.SortOption.BEST_SCORE) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByBestScore(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByBestScore(mActivity, roleKey);
        }
        return new ArrayList<>();
    }

    /**
     * Returns the role keys for playerName, or all role keys when it is null. ALPHABETICAL ignores
     * playerName. TOTAL_SCORE has no branch here and gives an empty list.
     */
    private ArrayList<? extends Object> sortedRoleKeysForOptionalPlayerName(
            String playerName, AppUtils.SortOption sortOption) {
        if (!getShowStats() && (sortOption != AppUtils.SortOption.ALPHABETICAL &&
                sortOption != AppUtils.SortOption.MOST_PLAYS)) {
            sortOption = AppUtils.SortOption.ALPHABETICAL; // only these sorts without stats
        }
        if (sortOption == AppUtils.SortOption.ALPHABETICAL) {
            return gameStatsPlayers.getRoleKeysOrderedByName();
        } else if (sortOption == AppUtils.SortOption.WIN_COUNT) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByWinCount(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByWinCount(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.LOSS_COUNT) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByLossCount(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByLossCount(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.WIN_PERCENTAGE) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByWinPercentage(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByWinPercentage(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByPlayCount(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByPlayCount(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.AVERAGE_SCORE) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByAverageScore(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByAverageScore(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.BEST_SCORE) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByBestScore(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByBestScore(mActivity, playerName);
        }
        return new ArrayList<>();
    }

}
