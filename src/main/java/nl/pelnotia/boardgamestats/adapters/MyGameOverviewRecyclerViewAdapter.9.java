package nl.pelnotia.boardgamestats.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

@SuppressWarnings("CanBeFinal")
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

//region Variables for passing information to and or from the ViewHolder.
    private final GameOverviewActivity mActivity;
    private Game mGame;
    private GameGroup mGameGroup;
    TextView bubble;
    ProgressBar progressBar;
    TextView locationCountView;
    private boolean deepstatsActive;
    private boolean isPlayStatsOverview;

    TextView baseGamesLabel;
    TextView boardVariantLabel;
    TextView expansionsLabel;
    View baseGamesButton;
    View expansionsButton;
    ImageView baseGamesClearButton;
    ImageView expansionsClearButton;

    private BGSCollectionStatusView collectionStatusView;
    private InfoSlidePagerAdapter mInfoPagerAdapter;

//endregion

    public void updateBaseExpansionDropdowns()
    {
        // These view references stay null until the view holders bind them, so every update method
        // checks first and does nothing before that.
        if (expansionsButton == null || expansionsClearButton == null || baseGamesButton == null || baseGamesClearButton == null) return;

        // All four controls are hidden first, so that each call starts from a clean state; only
        // the branches below show them again.
        expansionsButton.setVisibility(View.GONE);
        expansionsClearButton.setVisibility(View.GONE);
        baseGamesButton.setVisibility(View.GONE);
        baseGamesClearButton.setVisibility(View.GONE);

        final BGSGameStats gameStats = mActivity.getGameStats();
        if (gameStats == null) return;

        // The expansions picker is shown when there are base plays or no expansion plays at all.
        // When every play is an expansion play, it is hidden and any active expansion filter is
        // cleared below instead.
        if (gameStats.getBasePlayCount() > 0 || gameStats.getExpansionPlayCount() == 0)
        {
            expansionsButton.setVisibility(View.VISIBLE);
            expansionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                    if (mGame != null)
                        bundle.putLong("gameId", mGame.getId());
                    if (mGameGroup != null)
                        bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());
                    bundle.putString("title", mActivity.getString(R.string.title_expansions));
                    bundle.putString("navTitle", mActivity.getString(R.string.title_expansions));
                    bundle.putString("nameForItem", mActivity.getString(R.string.expansion));
                    bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_expansions));
                    bundle.putString("nameForNewItem", "");
                    bundle.putBoolean("isExpansion", true);
                    // Both popups are launched with the same request code, so this flag is what
                    // tells the result handler which popup is returning.
                    mActivity.setShowExpansionPopupForBaseGames(false);

                    // Filter settings are only passed on while a filter is active; otherwise the
                    // popup gets none.
                    if (mActivity.getFilterSettings() != null && mActivity.getFilterSettings().isFilterActive())
                        bundle.putSerializable("filterSettings", mActivity.getFilterSettings());

                    SelectableSet availableExpansions = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion);
                    final Collator collator = Collator.getInstance();
                    final String[] articles = AppUtils.articlesForSorting(mActivity);
                    // Single items and the sub-items of each set are sorted by the locale
                    // collator, with leading articles handled by sortableName. The order of the
                    // sets themselves is left unchanged.
                    Collections.sort(availableExpansions.getSingleItems(), new Comparator<SelectableItem>()
                    {
                        @Override
                        public int compare(SelectableItem item1, SelectableItem item2)
                        {
                            return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                        }
                    });
                    for (SelectableItem item : availableExpansions.getSets())
                    {
                        if (item.getSubItems() != null)
                        {
                            Collections.sort(item.getSubItems(), new Comparator<SelectableItem>()
                            {
                                @Override
                                public int compare(SelectableItem item1, SelectableItem item2)
                                {
                                    return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                                }
                            });
                        }
                    }
                    // The popup always receives a non-null selection, which is empty when nothing
                    // has been chosen yet.
                    final SelectableSet currentSet = mActivity.getSelectedExpansions() == null ? new SelectableSet() : mActivity.getSelectedExpansions();
                    bundle.putSerializable("options", availableExpansions);
                    bundle.putSerializable("selectedOptions", currentSet);
                    bundle.putBoolean("isFilterPopup", true);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, 12);
                }
            });
            if (mActivity.getSelectedExpansions() != null && mActivity.getSelectedExpansions().isFilterActive())
            {
                expansionsClearButton.setVisibility(View.VISIBLE);
                expansionsClearButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        expansionsClearButtonAction();
                    }
                });
            }
        }
        else if (mActivity.getSelectedExpansions() != null && mActivity.getSelectedExpansions().isFilterActive()) {
            expansionsClearButtonAction();
        }

        // Base games can only be picked when at least one expansion play exists. Otherwise any
        // active base-game filter is cleared so that no stale filter remains hidden.
        if (gameStats.getExpansionPlayCount() > 0)
        {
            baseGamesButton.setVisibility(View.VISIBLE);
            baseGamesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                    if (mGame != null)
                        bundle.putLong("gameId", mGame.getId());
                    if (mGameGroup != null)
                        bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());
                    bundle.putString("title", mActivity.getString(R.string.base_games));
                    bundle.putString("navTitle", mActivity.getString(R.string.base_games));
                    bundle.putString("nameForItem", mActivity.getString(R.string.base_game));
                    bundle.putString("nameForNoneSelected", mActivity.getString(R.string.any));
                    bundle.putString("nameForNewItem", "");
                    // The base-game popup also sets isExpansion; isBaseGame and isViewer are what
                    // set it apart from the expansions popup.
                    bundle.putBoolean("isExpansion", true);
                    bundle.putBoolean("isBaseGame", true);
                    bundle.putBoolean("isViewer", true);
                    mActivity.setShowExpansionPopupForBaseGames(true);

                    if (mActivity.getFilterSettings() != null && mActivity.getFilterSettings().isFilterActive())
                        bundle.putSerializable("filterSettings", mActivity.getFilterSettings());

                    SelectableSet availableBaseGames = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.BaseGame, Variable.PlayVariableType.BaseGame);
                    // remove the "*NONE SELECTED*" item
                    for (SelectableItem item : availableBaseGames.getSingleItems())
                    {
                        // The loop breaks right after removing the item, so the for-each iterator
                        // is never advanced over a modified list and no
                        // ConcurrentModificationException is thrown. Only the first match is
                        // removed.
                        if (item.getName().equals("*NONE SELECTED*"))
                        {
                            availableBaseGames.getSingleItems().remove(item);
                            break;
                        }
                    }
                    final Collator collator = Collator.getInstance();
                    final String[] articles = AppUtils.articlesForSorting(mActivity);
                    Collections.sort(availableBaseGames.getSingleItems(), new Comparator<SelectableItem>()
                    {
                        @Override
                        public int compare(SelectableItem item1, SelectableItem item2)
                        {
                            return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                        }
                    });
                    for (SelectableItem item : availableBaseGames.getSets())
                    {
                        if (item.getSubItems() != null)
                        {
                            Collections.sort(item.getSubItems(), new Comparator<SelectableItem>()
                            {
                                @Override
                                public int compare(SelectableItem item1, SelectableItem item2)
                                {
                                    return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                                }
                            });
                        }
                    }
                    final SelectableSet currentSet = mActivity.getSelectedBaseGames() == null ? new SelectableSet() : mActivity.getSelectedBaseGames();
                    bundle.putSerializable("options", availableBaseGames);
                    bundle.putSerializable("selectedOptions", currentSet);
                    bundle.putBoolean("isFilterPopup", true);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, 12);
                }
            });
            if (mActivity.getSelectedBaseGames() != null && mActivity.getSelectedBaseGames().isFilterActive())
            {
                baseGamesClearButton.setVisibility(View.VISIBLE);
                baseGamesClearButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        baseGamesClearButtonAction();
                    }
                });
            }
        }
        else if (mActivity.getSelectedBaseGames() != null && mActivity.getSelectedBaseGames().isFilterActive()) {
            baseGamesClearButtonAction();
        }
    }

    public void updateCollectionStatus()
    {
        // A game group has no single collection status. The view is emptied and made transparent,
        // and because alpha 0 is used it keeps its place in the layout.
        if (mGameGroup != null)
        {
            collectionStatusView.removeAllViews();
            collectionStatusView.setAlpha(0);
        } else {
            // Without a group this branch relies on mGame being set. ownCount is the number of
            // copies of the game.
            CollectionStatus collectionStatus = mGame.getCombinedCollectionStatus();
            int ownCount = mGame.gameForCopies().getCopies().size();
            CollectionStatus.displayCollectionStatus(collectionStatus, collectionStatusView, true, false, mActivity.getString(R.string.collection_label), ownCount, 0, 18, 3, true, false);
        }
    }

    /**
     * This does nothing until the info pager adapter exists.
     */
    public void updateMyRating(BigDecimal newRating)
    {
        if (mInfoPagerAdapter != null)
        {
            mInfoPagerAdapter.updateMyRating(newRating);
        }
    }

    /**
     * Updates the play count bubble and the location count label.
     */
    public void updateOverviewLabels()
    {
        if (progressBar == null || bubble == null || locationCountView == null) return;

        // Stats that are not loaded yet show the spinner and a placeholder count.
        if (mActivity.getGameStats() == null)
        {
            progressBar.setVisibility(View.VISIBLE);
            bubble.setText("...");

            locationCountView.setText("");
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            // The locale-default String.format is used here, so the digits follow the device
            // locale.
            bubble.setText(String.format("%1$d", mActivity.getGameStats().getPlayCount()));
            int locationCount = mActivity.getGameStats().getLocationCount();
            // Only exactly 1 uses the singular string, so 0 locations uses the plural.
            locationCountView.setText(String.format(mActivity.getString(locationCount == 1 ? R.string.label_count_location_singular : R.string.label_count_location_plural), locationCount));
        }

        // This runs after the text update, so on the play stats overview the bubble stays hidden
        // even once stats arrive.
        if (isPlayStatsOverview)
        {
            bubble.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the base games label.
     */
    public void updateSelectedBaseGames()
    {
        if (baseGamesLabel == null) return;

        // With deep stats active, the label describes the current selection. Otherwise it shows
        // how many options exist in the play data.
        if (deepstatsActive)
        {
            if (mActivity.getSelectedBaseGames() == null)
            {
                baseGamesLabel.setText(R.string.all_base_games);
            } else {
                // Five strings are passed, in this order: the all-selected text, three count
                // formats, and the none-selected text. Base games reuse n_base_games for all three
                // count formats.
                baseGamesLabel.setText(mActivity.getSelectedBaseGames().getSelectionDescription(mActivity.getString(R.string.all_base_games), mActivity.getString(R.string.n_base_games), mActivity.getString(R.string.n_base_games), mActivity.getString(R.string.n_base_games), mActivity.getString(R.string.all_base_games)));
            }
        } else {
            if (mActivity.getGameStats() == null)
            {
                baseGamesLabel.setText(R.string.base_games);
            } else {
                // One of the single items is not counted as a real base game (the popup strips a
                // "*NONE SELECTED*" entry from this same list). For example, 3 items show as 2
                // base games, 2 items use the singular format with 1, and 0 or 1 items show plain
                // base_game.
                int basicSets = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.BaseGame, Variable.PlayVariableType.BaseGame).getSingleItems().size();
                if (basicSets < 2)
                {
                    baseGamesLabel.setText(mActivity.getString(R.string.base_game));
                } else if (basicSets == 2)
                {
                    baseGamesLabel.setText(String.format(mActivity.getString(R.string.n_base_game), basicSets - 1));
                } else {
                    baseGamesLabel.setText(String.format(mActivity.getString(R.string.n_base_games), basicSets - 1));
                }
            }
        }
    }

    /**
     * Updates the boards / variants label.
     */
    public void updateSelectedBoards()
    {
        if (boardVariantLabel == null) return;

        if (deepstatsActive)
        {
            if (mActivity.getSelectedBoards() == null)
            {
                boardVariantLabel.setText(R.string.all_boards_variants);
            } else {
                boardVariantLabel.setText(mActivity.getSelectedBoards().getSelectionDescription(mActivity.getString(R.string.all_boards_variants), mActivity.getString(R.string.n_boards_variants), mActivity.getString(R.string.n_board_variant_sets), mActivity.getString(R.string.n_board_variant_sets), mActivity.getString(R.string.no_board_variant_set)));
            }
        } else {
            if (mActivity.getGameStats() == null)
            {
                boardVariantLabel.setText(R.string.boards_variants);
            } else {
                // One entry is left out of the count, as with base games. For example, 4 items
                // show as 3 boards/variants, and fewer than 2 show no_boards_variants.
                int nBoards = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board).getSingleItems().size();
                if (nBoards < 2)
                {
                    boardVariantLabel.setText(mActivity.getString(R.string.no_boards_variants));
                } else if (nBoards == 2)
                {
                    boardVariantLabel.setText(String.format(mActivity.getString(R.string.n_board_variant), nBoards - 1));
                } else {
                    boardVariantLabel.setText(String.format(mActivity.getString(R.string.n_boards_variants), nBoards - 1));
                }
            }
        }
    }

    /**
     * Updates the expansions label.
     */
    public void updateSelectedExpansions()
    {
        if (expansionsLabel == null) return;

        if (deepstatsActive)
        {
            if (mActivity.getSelectedExpansions() == null)
            {
                expansionsLabel.setText(R.string.any_expansion);
            } else {
                expansionsLabel.setText(mActivity.getSelectedExpansions().getSelectionDescription(mActivity.getString(R.string.any_expansion), mActivity.getString(R.string.n_expansions), mActivity.getString(R.string.n_expansion_set), mActivity.getString(R.string.n_expansion_sets), mActivity.getString(R.string.no_expansions)));
            }
        } else {
            if (mActivity.getGameStats() == null)
            {
                expansionsLabel.setText(R.string.expansions);
            } else {
                // One entry is left out of the count here as well. For example, 2 items show the
                // singular format with 1, and fewer than 2 show no_expansions_selected.
                int expansions = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion).getSingleItems().size();
                if (expansions < 2)
                {
                    expansionsLabel.setText(mActivity.getString(R.string.no_expansions_selected));
                } else if (expansions == 2)
                {
                    expansionsLabel.setText(String.format(mActivity.getString(R.string.n_expansion), expansions - 1));
                } else {
                    expansionsLabel.setText(String.format(mActivity.getString(R.string.n_expansions), expansions - 1));
                }
            }
        }
    }

}
