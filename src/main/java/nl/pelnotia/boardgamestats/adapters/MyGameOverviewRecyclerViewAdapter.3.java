package nl.pelnotia.boardgamestats.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;
import nl.pelnotia.boardgamestats.util.Util;

public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final GameOverviewActivity mActivity;

    private Game mGame;
    private GameGroup mGameGroup;

    private BGSGameStats gameStatsPlayers;

    private boolean statsChoiceIsPower[];
    private String[] statsChoiceTitles;

    private ViewPager mStatsPager;
    private StatsSlidePagerAdapter mStatsPagerAdapter;

    private int lastSelectedPage = 0;

    private ArrayList<TextView> playerCountSelectors;

    private boolean deepstatsActive;
    private boolean challengesActive;
    private boolean cooperative;

    private ArrayList<? extends Object> sortedItems;

    private boolean taggingActive;
    private boolean playTaggingActive;



    private void editRole(final String roleName) {

        LinearLayout layout = new LinearLayout(mActivity);
        final EditText input = new EditText(mActivity);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        int dp20 = (int) (20.0f * Resources.getSystem().getDisplayMetrics().density);
        // The vertical margin is 3 dp, e.g. 6 px at density 2.0.
        int dp5 = (int) (3.0f * Resources.getSystem().getDisplayMetrics().density);

        lp.setMargins(dp20, dp5, dp20, dp5);
        input.setLayoutParams(lp);
        layout.addView(input);
        input.setVerticalScrollBarEnabled(true);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        input.setText(roleName);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity)
                .setTitle(String.format(mActivity.getString(R.string.alert_edit_role_title), roleName)).setMessage(mActivity.getString(R.string.alert_edit_role_text))
                .setView(layout).setCancelable(false)
                .setPositiveButton(R.string.alert_save_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Neither a game nor a group is set, so there is nothing to rename.
                        if ((mGame == null) && (mGameGroup == null)) return;

                        final String newRoleName = input.getText().toString();

                        final List<Game> games;
                        // A group takes precedence over a single game; the rename then applies to
                        // every game in the group.
                        if (mGameGroup == null) {
                            games = Collections.singletonList(mGame);
                        }
                        else {
                            games = mGameGroup.getGames(mActivity);
                        }

                        int count = 0;
                        int totalMerge = 0;
                        for (Game game : games) {
                            // Element 0 is added to count and element 1 to totalMerge; both are
                            // summed over all games.
                            int[] temp = game.renameRoleMergeCount(mActivity, roleName, newRoleName);
                            count += temp[0];
                            totalMerge += temp[1];
                        }
                        // A positive count asks for confirmation before merging; with zero the
                        // rename runs at once.
                        if (count > 0) {
                            // ask for merge confirmation
                            new AlertDialog.Builder(mActivity).setTitle(R.string.merge_roles_alert_title)
                                    .setMessage(String.format(mActivity.getString(R.string.merge_roles_alert_text), count, newRoleName, totalMerge, roleName))
                                    .setPositiveButton(AppUtils.warningText(mActivity.getString(R.string.alert_merge_button)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            for (Game game : games) {
                                                game.renameRole(mActivity, roleName, newRoleName);
                                            }
                                            mActivity.loadGameStats();
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_cancel_button, null).create().show();
                        } else {
                            for (Game game : games) {
                                game.renameRole(mActivity, roleName, newRoleName);
                            }
                            mActivity.loadGameStats();
                        }
                    }
                }).setNegativeButton(R.string.alert_cancel_button, null);


        // The delete option is offered only when the role has no recorded plays.
        if (gameStatsPlayers.getPlayCountForRole(roleName) == 0) {
            // the role has not been played (anymore) - add delete button
            dialogBuilder.setNeutralButton(R.string.alert_delete_role_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    final List<Game> games;
                    if (mGameGroup == null) {
                        games = Collections.singletonList(mGame);
                    }
                    else {
                        games = mGameGroup.getGames(mActivity);
                    }
                    for (Game game : games) {
                        List<String> addedRoles = game.getAddedRoles();
                        // Works on a copy; remove(Object) drops only the first matching name and
                        // does nothing if the role is absent.
                        ArrayList<String> newAddedRoles = new ArrayList<>(addedRoles);
                        newAddedRoles.remove(roleName);

                        game.setAddedRoles(newAddedRoles);
                        game.saveToDatabase(mActivity);

                    }
                    // Stats are reloaded once, after every game has been saved.
                    mActivity.loadGameStats();

                    // save to cloud
                    if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                        AppUtils.getCloudSyncer(mActivity).saveGamesToCloud(new ArrayList<>(games), false, null);
                    }
                }
            });
        }

        dialogBuilder.create().show();
        // Runs after show() to place the cursor at the end of the prefilled name.
        input.setSelection(roleName.length());
    }


    private void expansionsClearButtonAction() {
        mActivity.setSelectedExpansions(new SelectableSet());
        // Key uses the group name when a group is set, otherwise the game id; with a group set
        // mGame is not read.
        String tag = "GameSelectedExpansions" + (mGameGroup == null ? mGame.getId() : mGameGroup.getName());
        // The empty selection is stored before the stats are reloaded, so the reload sees no
        // expansions selected.
        AppUtils.setSharedPreferenceString(mActivity, tag, mActivity.getSelectedExpansions().jsonValue());
        updateSelectedExpansions();
        mActivity.loadGameStats();
        update();
    }


    private void initialize(Game game, GameGroup gameGroup, BGSGameStats gameStatsPlayers) {
        deepstatsActive = AppUtils.hasDeepStats(mActivity);
        challengesActive = AppUtils.getSharedPreferenceBool(mActivity, "iapChallengesActive", false);
        taggingActive    = AppUtils.hasTagging(mActivity);
        playTaggingActive = true;

        mGame = game;
        mGameGroup = gameGroup;
        this.gameStatsPlayers = gameStatsPlayers;

        // With no group, mGame must be non-null here.
        cooperative = (mGameGroup != null) ? mGameGroup.isCooperative(mActivity) : mGame.getCooperative();

        // Runs last, after cooperative and the other flags are set.
        setItemsBasedOnCurrentTabAndSort();

    }



    /**
     * Maps an adapter position to an entry of sortedItems. Position 0 is never an item; in
     * cooperative mode position 1 is an extra row with no item (null). Example: cooperative,
     * position 2 gives sortedItems[0]; otherwise position 2 gives sortedItems[1].
     */
    private Object getItem(int pos) {

        if (cooperative) {
            if (pos - 1 == 0) return null;
            return sortedItems.get(pos - 2);
        }
        else {
            return sortedItems.get(pos - 1);
        }
    }

    /**
     * Walks back from the entry just before the one at pos and returns the nearest Player or
     * String not starting with "-  ". Example: non-cooperative pos 5 maps to index 4, so the
     * search starts at index 3. Returns null when no such entry exists.
     */
    private Object getParentItem(int pos) {

        int ndx;
        if (cooperative) {
            ndx = pos - 3;
        }
        else {
            ndx = pos - 2;
        }

        while (ndx >= 0) {
            Object obj = sortedItems.get(ndx);
            // Every non-Player entry is cast to String, so sortedItems may hold only Player and
            // String objects here.
            if ((obj instanceof Player) || (!((String)obj).startsWith("-  "))) return obj;
            ndx--;
        }
        return null;
    }


    private void showExpansionsFilterPopup(View anchor) {


        BGSGameStats gameStats = mActivity.getGameStats();

        Intent i = new Intent(mActivity, PopupActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
        if (mGame != null) bundle.putLong("gameId", mGame.getId());
        if (mGameGroup != null) bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());

        bundle.putString("title", mActivity.getString(R.string.title_expansions));
        bundle.putString("navTitle", mActivity.getString(R.string.title_expansions));
        bundle.putString("nameForItem", mActivity.getString(R.string.expansion));
        bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_expansions));
        bundle.putString("nameForNewItem", "");
        bundle.putBoolean("isExpansion", true);
        bundle.putBoolean("isViewer", true);

        mActivity.setShowExpansionPopupForBaseGames(false);
        // Filter settings are passed only while a filter is active.
        if (mActivity.getFilterSettings() != null) {
            if (mActivity.getFilterSettings().isFilterActive())
                bundle.putSerializable("filterSettings", mActivity.getFilterSettings());
        }

        SelectableSet options = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion,
                Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion, null, 1);

        // sort expansions by name
        final Collator collator = Collator.getInstance();
        final String[] articles = AppUtils.articlesForSorting(mActivity);
        // Sorts the option lists in place before they are put into the bundle.
        Collections.sort(options.getSingleItems(), new Comparator<SelectableItem>() {
            public int compare(SelectableItem o1, SelectableItem o2) {
                return collator.compare(AppUtils.sortableName(o1.getName(), articles), AppUtils.sortableName(o2.getName(), articles));
            }
        });

        // also sort expansion-sets
        for (SelectableItem set: options.getSets()) {
            // Sets without sub-items are left as they are.
            if (set.getSubItems() != null) {
                Collections.sort(set.getSubItems(), new Comparator<SelectableItem>() {
                    public int compare(SelectableItem o1, SelectableItem o2) {
                        return collator.compare(AppUtils.sortableName(o1.getName(), articles), AppUtils.sortableName(o2.getName(), articles));
                    }
                });
            }
        }


        // Passes an empty set rather than null when nothing is selected.
        SelectableSet selectedExpansions = (mActivity.getSelectedExpansions() == null) ? new SelectableSet() : mActivity.getSelectedExpansions();

        bundle.putSerializable("options", options);
        bundle.putSerializable("selectedOptions", selectedExpansions);
        bundle.putBoolean("isFilterPopup", true);

        i.putExtras(bundle);
        // The board variants popup starts with the same request code 12.
        mActivity.startActivityForResult(i, 12);

    }


    /**
     * Builds the same selector popup as for expansions, but for board variants, whose options are
     * not sorted here.
     */
    private void showBoardVariantsPopup(BGSGameStats gameStats, View anchor) {

        Intent i = new Intent(mActivity, PopupActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
        if (mGame != null) bundle.putLong("gameId", mGame.getId());
        if (mGameGroup != null) bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());


        bundle.putString("title", mActivity.getString(R.string.titel_boards_variants));
        bundle.putString("navTitle", mActivity.getString(R.string.titel_boards_variants));
        bundle.putString("nameForItem", mActivity.getString(R.string.item_board_variant));
        bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_board_variant));
        bundle.putString("nameForNewItem", mActivity.getString(R.string.new_board_variant));
        bundle.putBoolean("isBoardVariant", true);
        bundle.putBoolean("isViewer", true);

        if (mActivity.getFilterSettings() != null) {
            if (mActivity.getFilterSettings().isFilterActive())
                bundle.putSerializable("filterSettings", mActivity.getFilterSettings());
        }

        SelectableSet options = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board,
                Variable.PlayVariableType.Board, Variable.PlayVariableType.Board, null, 1);

        SelectableSet selectedBoards = (mActivity.getSelectedBoards() == null) ? new SelectableSet() : mActivity.getSelectedBoards();

        bundle.putSerializable("options", options);
        bundle.putSerializable("selectedOptions", selectedBoards);
        bundle.putBoolean("isFilterPopup", true);

        i.putExtras(bundle);
        mActivity.startActivityForResult(i, 12);

    }





    private boolean onStatsMenuItemClicked(MenuItem item) {

        mStatsPager.setCurrentItem(item.getItemId(), true);

        return true;
    }

    private void showStatsMenu(final View parent, final View anchor) {

        PopupMenu popup = new PopupMenu(mActivity, parent);

        for (int j = 0; j < statsChoiceTitles.length; j++) {
            String title = Util.Companion.capitalize(statsChoiceTitles[j]);
            if (statsChoiceIsPower[j]) title += " (Power)";
            // The item id is the page index j, so onStatsMenuItemClicked can pass getItemId()
            // straight to setCurrentItem. statsChoiceIsPower needs at least as many entries as
            // statsChoiceTitles.
            MenuItem item = popup.getMenu().add(0, j, j, title);
            item.setChecked(lastSelectedPage == j);
        }

        // Exclusive checkable group, so only the current page shows a check mark.
        popup.getMenu().setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(this::onStatsMenuItemClicked);
        popup.show();

    }


    private void selectPlayerCount(TextView selector, int playerCount) {
        // remove selected styling
        for (TextView currentSelector: playerCountSelectors) {
            currentSelector.setTextAppearance(mActivity, R.style.PlayerCountSelector);
        }

        selector.setTextAppearance(mActivity, R.style.PlayerCountSelector_selected);
        mActivity.setSelectedPlayerCount(playerCount);
        // The pager adapter is updated and notified before the sub-stats are reloaded.
        mStatsPagerAdapter.update();
        mStatsPagerAdapter.notifyDataSetChanged();
        mActivity.loadSubGameStats();
    }



}
