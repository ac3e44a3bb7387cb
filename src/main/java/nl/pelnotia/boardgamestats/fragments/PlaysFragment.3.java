package nl.pelnotia.boardgamestats.fragments;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Fragment listing plays, with bulk edits for a selection of plays and refresh by swiping down.
 */
public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {

    private Game game;
    private boolean selectingBaseGame;

    /**
     * Shows a scoring menu with three sub-dialogs: no winners/losers, scoring type and
     * cooperative. The counts are copied into final locals so the anonymous listeners can read
     * them.
     */
    private void editPlaysChangeScoringSettings(ArrayList<Play> selectedPlays) {
        int cntNoScores = 0;
        int cntNoWinLose = 0;
        int cntScoreTypeHighest = 0;
        int cntScoreTypeLowest = 0;
        int cntCooperative = 0;
        for (Play play : selectedPlays) {
            if (play.isNoScores()) cntNoScores++;
            if (play.isNoWinLose()) cntNoWinLose++;
            // Every play that is not highest-wins counts as lowest, no-score plays included, so
            // highest plus lowest always equals the number of selected plays.
            if (play.isHighestScoreWins()) cntScoreTypeHighest++;
            else cntScoreTypeLowest++;
            if (play.isCooperative()) cntCooperative++;
        }

        int playCount = selectedPlays.size();
        final int totalCount = playCount;

        // Header order must match the order of the listeners in the functions array below.
        String[] headers = new String[]{getString(R.string.change_no_winners_slash_losers_menu_item), getString(R.string.change_soring_type_menu_item),
                getString(R.string.change_cooperative_menu_item)};

        final int finalscoringTypeNoneCount = cntNoScores;
        final int finalScoringTypeHighestCount = cntScoreTypeHighest;
        final int finalScoringTypeLowestCount = cntScoreTypeLowest;

        final int finalCooperativeCount = cntCooperative;
        final int finalNoWinLoseCount = cntNoWinLose;

        View.OnClickListener[] functions = new View.OnClickListener[]{new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                int fullCount = finalNoWinLoseCount;

                // Picks all, none or mixed text. For the mixed case with 5 plays and 2 set, the
                // arguments are 5, 2 and 3.
                if (fullCount == playCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_no_winners_slash_losers);
                } else if (fullCount == 0) {
                    text = getString(R.string.none_of_these_plays_are_currently_set_to_no_winners_slash_losers);
                } else {
                    text = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_no_winners_slash_losers), playCount, finalNoWinLoseCount, playCount - finalNoWinLoseCount);
                }

                String[] labels = new String[]{getString(R.string.set_all_to_no_winners_slash_losers_button), getString(R.string
                        .remove_no_winners_slash_losers_from_all_button)};
                // Listener order matches the labels: first set all, then remove from all.
                View.OnClickListener[] functions = new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setNoWinnersLosers(true, selectedPlays);
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setNoWinnersLosers(false, selectedPlays);
                    }
                }};
                AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_no_winners_slash_losers_title), text, labels, functions, true, null,
                        null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                int fullCount = finalscoringTypeNoneCount;
                // No scores is checked first because no-score plays are also counted as highest or
                // lowest. With 3 no-score, highest-wins plays, this shows the no-scores text, not
                // the highest-wins text.
                if (fullCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_no_scores);
                } else if (finalScoringTypeHighestCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_highest_wins);
                } else if (finalScoringTypeLowestCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_lowest_wins);
                } else {
                    text = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_scoring_type), totalCount,
                            finalscoringTypeNoneCount, finalScoringTypeHighestCount, finalScoringTypeLowestCount);
                }

                String[] labels = new String[]{getString(R.string.set_all_to_no_scores_button), getString(R.string.set_all_to_highest_wins_button),
                        getString(R.string.set_all_to_lowest_wins_button)};
                // The (true,false), (false,true) and (false,false) calls line up with the no
                // scores, highest wins and lowest wins labels above. Reordering either array swaps
                // what a button does.
                View.OnClickListener[] functions = new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setScoreType(true, false, selectedPlays);
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setScoreType(false, true, selectedPlays);
                    }
                }
                        , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setScoreType(false, false, selectedPlays);
                    }
                }};

                AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_scoring_type_title), text, labels, functions, true, null,
                        null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                int fullCount = finalCooperativeCount;
                if (fullCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_cooperative);
                } else if (fullCount == 0) {
                    text = getString(R.string.all_these_plays_are_currently_not_set_to_cooperative);
                } else {
                    // Mixed case arguments are total, cooperative and non-cooperative. For
                    // example, 6 plays with 4 cooperative give 6, 4 and 2.
                    text = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_cooperative), totalCount, finalCooperativeCount
                            , totalCount - finalCooperativeCount);
                }

                String[] labels = new String[]{getString(R.string.set_all_to_cooperative_button), getString(R.string.set_all_to_no_cooperative_button)};
                View.OnClickListener[] functions = new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setCooperative(true, selectedPlays);
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCooperative(false, selectedPlays);
                    }
                }};

                AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_cooperative_title), text, labels, functions, true, null, null);
            }
        }};
        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.scoring_header), null, headers, functions, true, null, null);
    }

    /**
     * Opens the game selector to choose a base game, always starting with nothing preselected.
     */
    private void editPlaysChangeToExpansionPlays(List<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allGameIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayedGameId() != null) {
                allGameIds.add(play.getPlayedGameId());
            }
        }
        ArrayList<Long> initialSelection = new ArrayList<>();

        // The same GAMES selector is opened by editPlaysSetGame with this flag false. The flag is
        // what tells the two results apart, so it must be set before the selector opens.
        selectingBaseGame = true;
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.GAMES, null, null, initialSelection, null, false, false, false);
    }

    /**
     * The game stats load through a callback, so the popup is built and started only once they are
     * available.
     */
    private void editPlaysEditBoardsVariants(List<Play> selectedPlays, final Game mGame) {

        new BGSGameStats(mGame, new BGSGameStats.GameStatsCallback() {
            @Override
            public void gameStatsLoaded(BGSGameStats gameStats) {
                // Used to tell whether a board is used by every selected play or only some.
                final int totalCount = selectedPlays.size();
                toolbarActionActive = true;
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                args.putLong("gameId", mGame.getId());
                args.putString("title", getString(R.string.titel_boards_variants));
                args.putString("nameForItem", getString(R.string.item_board_variant));
                args.putString("nameForNoneSelected", getString(R.string.no_board_variant));
                args.putString("nameForNewItem", getString(R.string.new_board_variant));
                args.putBoolean("isBoardVariant", true);
                args.putBoolean("isSelector", true);
                args.putBoolean("showSelectButton", true);

                SelectableSet allBoards = gameStats.getPlayDataBase()
                        .getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board);
                SelectableSet initialSet = new SelectableSet();
                HashMap<String, Integer> selectionCounts = new HashMap<>();
                // Each play adds one per board description in its options string, so a play with
                // two boards counts toward both.
                for (Play play : selectedPlays) {
                    for (String aDescription : Play.listFromOptionsString(play.getBoard())) {
                        Integer current = selectionCounts.get(aDescription);
                        if (current == null) {
                            current = 0;
                        }
                        current++;
                        selectionCounts.put(aDescription, current);
                    }
                }

                for (String aDescription : selectionCounts.keySet()) {
                    Integer count = selectionCounts.get(aDescription);
                    SelectableItem item = new SelectableItem(aDescription, 0, 0, 0);
                    // Only some of the selected plays use this board
                    item.setPartlySelected(count != null && count != totalCount);
                    initialSet.getSingleItems().add(item);
                }
                args.putSerializable("options", allBoards);
                args.putSerializable("selectedOptions", initialSet);
                args.putBoolean("isFilterPopup", true);
                intent.putExtras(args);
                // The board and expansion popups both use request code 12 and pass the same
                // "options" and "selectedOptions" keys.
                startActivityForResult(intent, 12);
            }
        });
    }

    private void editPlaysEditExpansions(List<Play> selectedPlays, final Game mGame) {
        new BGSGameStats(mGame, new BGSGameStats.GameStatsCallback() {
            @Override
            public void gameStatsLoaded(BGSGameStats gameStats) {
                toolbarActionActive = true;
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                args.putLong("gameId", mGame.getId());
                args.putString("title", getString(R.string.title_expansions));
                args.putString("nameForItem", getString(R.string.expansion));
                args.putString("nameForNoneSelected", getString(R.string.no_expansions));
                args.putString("nameForNewItem", "");
                args.putBoolean("isExpansion", true);
                args.putBoolean("isSelector", true);
                args.putBoolean("showSelectButton", true);

                SelectableSet allExpansions = gameStats.getPlayDataBase()
                        .getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion);

                // Collator gives a locale-aware order. sortableName with the locale's articles
                // lets names sort without their leading article.
                final Collator collator = Collator.getInstance();
                final String[] articles = AppUtils.articlesForSorting(getActivity());
                Collections.sort(allExpansions.getSingleItems(), new Comparator<SelectableItem>() {
                    @Override
                    public int compare(SelectableItem x, SelectableItem y) {
                        return collator.compare(AppUtils.sortableName(x.getName(), articles), AppUtils.sortableName(y.getName(), articles));
                    }
                });
                // Sub-items inside each set get the same ordering. Sets without sub-items are
                // skipped.
                for (SelectableItem set : allExpansions.getSets()) {
                    if (set.getSubItems() != null) {
                        Collections.sort(set.getSubItems(), new Comparator<SelectableItem>() {
                            @Override
                            public int compare(SelectableItem x, SelectableItem y) {
                                return collator.compare(AppUtils.sortableName(x.getName(), articles), AppUtils.sortableName(y.getName(), articles));
                            }
                        });
                    }
                }

                SelectableSet initialSet = new SelectableSet();
                HashMap<String, Integer> selectionCounts = new HashMap<>();
                // Counts are keyed by uuid because the same expansion can appear in many plays.
                // foundGames keeps one Game per uuid to supply its name and id.
                HashMap<String, Game> foundGames = new HashMap<>();

                for (Play aPlay : selectedPlays) {
                    for (Play.ExpansionPlay aExpPlay : aPlay.getExpansionPlays()) {
                        Game aGame = aExpPlay.getExpansionGame();
                        foundGames.put(aGame.getUuid(), aGame);
                        Integer current = selectionCounts.get(aGame.getUuid());
                        if (current == null) {
                            current = 0;
                        }
                        current++;
                        selectionCounts.put(aGame.getUuid(), current);
                    }
                }

                int totalCount = selectedPlays.size();
                for (String aUid : selectionCounts.keySet()) {
                    Game aGame = foundGames.get(aUid);
                    Integer count = selectionCounts.get(aUid);
                    SelectableItem item = new SelectableItem(aGame.getName(), aGame.getId(), 0, 0, 0, null);
                    // With 4 selected plays, an expansion used in 3 is shown as partly selected
                    // and one used in all 4 as fully selected.
                    item.setPartlySelected(count != null && count != totalCount);
                    initialSet.getSingleItems().add(item);
                }

                args.putSerializable("options", allExpansions);
                args.putSerializable("selectedOptions", initialSet);
                args.putBoolean("isFilterPopup", true);
                intent.putExtras(args);

                startActivityForResult(intent, 12);
            }
        });
    }


    /**
     * Gathers the game and expansion ids of all selected plays, then offers one button per play,
     * labelled with its game name. The play picked becomes the one the others are merged into, and
     * it receives the collected ids.
     */
    private void editPlaysMakeOnePlay(final List<Play> selectedPlays) {
        final HashSet<Long> allGameIds = new HashSet<>();
        for (Play aPlay : selectedPlays) {
            allGameIds.add(aPlay.getPlayedGameId());

            for (Play.ExpansionPlay aExp : aPlay.getExpansionPlays()) {
                allGameIds.add(aExp.getExpansionGameId());
            }
        }

        List<String> buttonTitles = new ArrayList<>();
        List<View.OnClickListener> clickListeners = new ArrayList<>();
        // Plays of the same game give buttons with the same title. Each button still refers to its
        // own play.
        for (final Play play : selectedPlays) {
            String gameName = play.getPlayedGame().getName();
            buttonTitles.add(gameName);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makePlaysOnePlay(selectedPlays, play, allGameIds);
                }
            };
            clickListeners.add(listener);
        }

        String[] buttonStringArray = buttonTitles.toArray(new String[0]);
        View.OnClickListener[] listenerArray = clickListeners.toArray(new View.OnClickListener[0]);
        String title = getString(R.string.alert_title_select_base_play);

        AppUtils.displayMultiButtonAlert(getActivity(), title, null, buttonStringArray, listenerArray, true, null, null);

    }

    /**
     * A game is preselected only when every play that has a game shares that one game. Plays
     * without a game are ignored, so A and no-game preselects A.
     */
    private void editPlaysSetGame(List<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allGameIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayedGameId() != null) {
                allGameIds.add(play.getPlayedGameId());
            }
        }
        ArrayList<Long> initialSelection = new ArrayList<>();
        if (allGameIds.size() == 1) {
            initialSelection.addAll(allGameIds);
        }

        // False marks this result as setting the played game, not choosing a base game.
        selectingBaseGame = false;
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.GAMES, null, null, initialSelection, null, false, false, false);
    }

    /**
     * Same preselection rule as for games: one shared location is preselected, and plays without a
     * location are ignored.
     */
    private void editPlaysSetLocation(List<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allLocationIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayLocationId() != null) {
                allLocationIds.add(play.getPlayLocationId());
            }
        }
        ArrayList<Long> initialSelection = new ArrayList<>();
        if (allLocationIds.size() == 1) {
            initialSelection.addAll(allLocationIds);
        }

        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.LOCATIONS, null, null, initialSelection, null, false, false, false);
    }

    /**
     * Builds the played-copy dialog. Buttons and listeners are added in pairs to two lists so they
     * stay aligned whatever subset is shown. playedGameCount decides whether copy-specific actions
     * such as choosing a version are offered.
     */
    private void editPlaysSetPlayedCopy(final int playedGameCount, final ArrayList<Play> selectedPlays) {

        int playCount = selectedPlays.size();

        final int noCopyCount;

        String sectionHeader;
        String buttonString;

        int cntNoSpec = 0;
        int cntOwn = 0;
        int cntOther = 0;

        // Used copy: 0 or missing = not specified, 1 = own copy, 2 = other copy
        for (Play play : selectedPlays) {
            // The stored value must be an Integer or the cast throws. Values other than 0, 1 or 2
            // fall into none of the three counts.
            Integer copy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", play.getMetaData());
            if (copy == null || copy == 0) {
                cntNoSpec++;
            } else if (copy == 1) {
                cntOwn++;
            } else if (copy == 2) {
                cntOther++;
            }
        }
        noCopyCount = cntNoSpec;

        final int copyOwnCountFinal = cntOwn;
        buttonString = getString(R.string.set_all_to_my_copy_button);

        // Header priority is no copy, then all own copy, then all other copy, then the mixed
        // count.
        if (noCopyCount == playCount) {
            sectionHeader = getString(R.string.these_plays_have_currently_no_copy_set);
        } else if (copyOwnCountFinal == playCount) {
            sectionHeader = getString(R.string.all_these_plays_are_currently_set_to_my_copy);
            buttonString = getString(R.string.select_the_played_copy_button);
        } else if (cntOther == playCount) {
            sectionHeader = getString(R.string.all_these_plays_are_currently_set_to_other_copy);
        } else {
            sectionHeader = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_my_copy_and_z_are_set_to_other_copy),
                    playCount, copyOwnCountFinal, cntOther);
        }

        List<String> buttonTitles = new ArrayList<>();
        List<View.OnClickListener> clickListeners = new ArrayList<>();

        List<Play> copyablePlays = new ArrayList<>();

        // Clearing is offered only when at least one play has a copy set.
        if (noCopyCount < playCount) {
            buttonTitles.add(getString(R.string.set_all_to_no_specified_button));
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPlayedCopyForPlays(0, selectedPlays);
                }
            });
        }
        // Hidden when every play already uses the own copy, unless a single game is played.
        if (copyOwnCountFinal != playCount || playedGameCount == 1) {
            buttonTitles.add(buttonString);
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When every play already uses the own copy, this button is shown only because
                    // a single game is played. It then picks a specific copy instead of setting
                    // the own copy again.
                    if (copyOwnCountFinal == playCount) {
                        selectSpecificCopyForPlays(selectedPlays);
                    } else {
                        setPlayedCopyForPlays(1, selectedPlays);
                        // With one game, setting the own copy is followed by an offer to choose
                        // which copy.
                        if (playedGameCount == 1) {
                            String title = getString(R.string.alert_set_specific_copy_title);
                            String message = getString(R.string.alert_set_specific_copy_text);

                            String[] buttonStrings = new String[]{getString(R.string.alert_select_specific_copy_button)};
                            View.OnClickListener[] listeners = new View.OnClickListener[]{new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    selectSpecificCopyForPlays(selectedPlays);
                                }
                            }};

                            AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttonStrings, listeners, true, null, null);
                        }
                    }
                }
            });
        }
        // When every play already uses another copy, its owner can be set, and its version too
        // when a single game is played. Otherwise the button first sets the other copy and then
        // asks for the owner.
        if (cntOther == playCount) {
            buttonTitles.add(getString(R.string.set_other_copys_owner_button));
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectOwnerForPlays(selectedPlays);
                }
            });
            if (playedGameCount == 1) {
                buttonTitles.add(getString(R.string.set_other_copys_version_button));
                clickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectVersionForPlays(selectedPlays);
                    }
                });
            }
        } else {
            buttonTitles.add(getString(R.string.set_all_to_other_copy_button));
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPlayedCopyForPlays(2, selectedPlays);

                    String title = getString(R.string.alert_set_owner_title);
                    String message = getString(R.string.alert_set_owner_text);

                    String[] buttonStrings;
                    // Selecting a version is offered only when all plays are of one game.
                    if (playedGameCount == 1) {
                        buttonStrings = new String[]{getString(R.string.alert_select_owner_button),
                                getString(R.string.alert_select_version_button)};
                    } else {
                        buttonStrings = new String[]{getString(R.string.alert_select_owner_button)};
                    }

                    View.OnClickListener[] listeners = new View.OnClickListener[]{new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOwnerForPlays(selectedPlays);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectVersionForPlays(selectedPlays);
                        }
                    }};

                    AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttonStrings, listeners, true, null, null);
                }
            });
        }


        String[] buttonTitlesArray = buttonTitles.toArray(new String[0]);
        View.OnClickListener[] onClickArray = clickListeners.toArray(new View.OnClickListener[0]);

        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.alert_set_played_copy_title), sectionHeader, buttonTitlesArray, onClickArray, true, null,
                null);
    }

    // Handles the file picked for importing plays; only .bgsplay files are accepted
    private void onImportFileResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri fileUri = data.getData();
                // Only the display name's ending is checked, case-sensitively and without
                // requiring a dot. A name like "mybgsplay" passes, and "X.BGSPLAY" does not.
                if (AppUtils.getContentName(getActivity().getContentResolver(), fileUri).endsWith("bgsplay")) {
                    // Returning here keeps the wrong-file alert from showing after a valid file.
                    pushViewController(ReceivePlaysFragment.newInstance(fileUri, true), true, true, true, null, false);
                    return;
                }
            }
            // This is reached for a picked file with any other name or with no result data. A
            // cancelled picker shows nothing.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_title_json_file)
                    .setMessage(R.string.alert_text_json_file).setPositiveButton(R.string.alert_cancel_button, null)
                    .create().show();
        }
    }

}
