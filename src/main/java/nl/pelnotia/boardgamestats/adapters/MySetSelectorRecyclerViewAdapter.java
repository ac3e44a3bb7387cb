/*
 * Backs a RecyclerView list of selectable items for a SetSelectorFragment, where rows are either
 * single items or sets of items, optionally followed by a block of expansions. From that list the
 * user can select, add, rename, merge, delete or convert board variants, roles and expansions. The
 * full SelectableSet in options is narrowed by filter text into filteredOptions and sorted by
 * updateSort. getItemCount, getItemViewType and getItem then map row positions onto that set, and
 * taps write into selectedOptions before reporting back to the fragment. Edits load Game and Play
 * records, change their lists or board strings, save them, ask the fragment to reload statistics
 * and push changes to the cloud when the syncer asks for it. Converting a board variant to
 * expansions spans two calls: showExpansionSelection stores the item and stats and opens a popup,
 * and a later convertToExpansions call consumes them.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.SetSelectorFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;
import nl.pelnotia.boardgamestats.statistics.playData.PlayData;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

public class MySetSelectorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType and matched in onCreateViewHolder; only their
	 * distinctness matters.
	 */
	private static final int TYPE_FOOTER = 3;
	private static final int TYPE_EXPANSION = 4;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_SET = 5;
	private static final int TYPE_SUBHEADER = 2;
	/**
	 * Positional format with one argument, filled with an item's external id to build the board
	 * game page opened from an expansion row's info icon.
	 */
	static final String BGG_BOARD_GAME_URL = "https://boardgamegeek.com/boardgame/%1$s";
	/**
	 * Normalized form of the filter, compared against normalized item names in filterItems; null
	 * or empty means no filtering.
	 */
	private String filterText;
	/**
	 * The filter exactly as typed, kept so the add dialog can prefill it without the normalization
	 * applied to filterText.
	 */
	private String originalFilterText;
	/**
	 * Either the very same object as options (no filter) or a new set holding only matching items;
	 * every row lookup, count and sort works on this set, never on options directly.
	 */
	private SelectableSet filteredOptions;
	private Activity mActivity;
	private SetSelectorFragment fragment;
	private boolean deepstatsActive;
	/**
	 * Full option set supplied by the fragment; filterItems rebuilds filteredOptions from it.
	 */
	private SelectableSet options;
	/**
	 * In selector mode the placeholder item and the single-choice rule for sets apply in
	 * itemSelected, and the selection is pushed back to the fragment after each tap.
	 */
	private boolean isSelector;
	/**
	 * Mutated in place by itemSelected and updateSelectedOptions; its isSinglesSelected flag
	 * decides whether rows come from single items or from sets.
	 */
	private SelectableSet selectedOptions;
	/**
	 * Together with expansionsCount, decides whether getItemCount appends a subheader plus a
	 * spinner row or a subheader plus the expansion rows.
	 */
	private boolean expansionsLoading;
	private int expansionsCount;
	private boolean isExpansion;
	/**
	 * Read-only mode: rows get no click handling and their columns show best score, average score
	 * and play count instead.
	 */
	private boolean isViewer;
	private boolean isEditing = false;
	/**
	 * Board variant picked for conversion, stored by showExpansionSelection and read later by
	 * convertToExpansions once the popup returns.
	 */
	private SelectableItem selectedItemToConvert;
	/**
	 * Shared across all bound rows and passed to getColoredHtmlName each time a name is rendered.
	 */
	private final HashMap<String, Integer> colorMap = new HashMap<>();

	/**
	 * Stores the configuration, then filters immediately, so the fragment must already answer
	 * getSortMode and isSortReversed because filterItems ends in updateSort.
	 */
	public MySetSelectorRecyclerViewAdapter(Activity activity, SelectableSet options, SelectableSet selectedOptions,
	                                        SetSelectorFragment fragment, boolean isSelector, boolean isViewer, boolean expansionsLoading,
	                                        int expansionsCount, boolean isExpansionSelector) {

		mActivity = activity;
		this.fragment = fragment;
		this.options = options;
		this.selectedOptions = selectedOptions;
		deepstatsActive = AppUtils.hasDeepStats(activity);
		this.isSelector = isSelector;
		this.isViewer = isViewer;
		this.expansionsLoading = expansionsLoading;
		this.expansionsCount = expansionsCount;
		this.isExpansion = isExpansionSelector;
		// With no filter text yet, this makes filteredOptions the same object as options and sorts
		// it in place.
		filterItems();
	}

	/**
	 * Board variants that are used in plays need a confirmation first, with the message formatted
	 * with the play count; every other item goes straight to doDeleteItem.
	 */
	private void deleteItem(final SelectableItem item, final int index_) {
		if (item.getPlayCount() > 0 && fragment.isBoardVariant()) {
			new AlertDialog.Builder(mActivity)
					.setTitle(mActivity.getString(R.string.alert_delete_variant_title))
					.setMessage(String.format(mActivity.getString(R.string.alert_delete_variant_message), item.getPlayCount()))
					.setPositiveButton(mActivity.getString(R.string.alert_delete_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doDeleteItem(item, index_);
						}
					}).setNegativeButton(mActivity.getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
				@SuppressLint("NotifyDataSetChanged")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An index of -1 comes from the edit dialog, where no row position is known,
					// so the whole list is refreshed; otherwise only the row is redrawn, restoring
					// a row whose removal was cancelled.
					if (index_ == -1) {
						notifyDataSetChanged();
					} else {
						notifyItemChanged(index_);
					}
				}
			})
					.create().show();
			return;
		}
		doDeleteItem(item, index_);
	}

	/**
	 * For a used board variant, statistics are reloaded first to find the Board variable whose
	 * label equals the item name, so that every play using it can be stripped of that board before
	 * the name is removed from the games.
	 */
	private void doDeleteItem(final SelectableItem item, final int index_) {
		if (item.getPlayCount() > 0 && fragment.isBoardVariant()) {
			fragment.reloadGameStats(selectedOptions, null, new BGSGameStats.GameStatsCallback() {
				@Override
				public void gameStatsLoaded(BGSGameStats gameStats) {
					// Plays are collected so that exactly the ones that were changed are uploaded
					// in a single call.
					ArrayList<Play> plays = new ArrayList<>();
					Variable boardVariant = null;
					for (Variable variable : gameStats.getPlayDataBase().getVariables(Variable.PlayVariableType.Board)) {
						if (variable.getLabel().equals(item.getName())) {
							boardVariant = variable;
							break;
						}
					}
					// When no variable carries the name, the method stops here, so the name is
					// also left in the games' added boards.
					if (boardVariant == null) {
						return;
					}
					for (PlayData playData : boardVariant.getPlayDatas()) {
						Play play = Play.getInstance(mActivity, playData.getPlayId());
						if (play != null) {
							plays.add(play);
							// The play stores its boards as one options string; it is split into a
							// list, the first exact match of the name removed, and joined back.
							List<String> boardsInPlay = Play.listFromOptionsString(play.getBoard());
							boardsInPlay.remove(item.getName());
							play.setBoard(Play.optionStringFromList(boardsInPlay));
							play.saveToDatabase(mActivity);
						}
					}
					if (plays.size() > 0 && AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
						AppUtils.getCloudSyncer(mActivity).savePlaysToCloud(plays, false);
					}
					// Now delete the board from the game
					doDeleteItemFromGame(item, index_);
				}
			});
			return;
		}
		doDeleteItemFromGame(item, index_);
	}

	/**
	 * Loads every game the fragment lists, skipping ids with no record, removes the item from each
	 * game, saves them, reloads statistics and uploads the games when cloud sync is on.
	 */
	private void doDeleteItemFromGame(SelectableItem item, int index_) {
		queryNewGamesLoop:
		{
			ArrayList<Game> games = new ArrayList<>();
			for (Long gameId : fragment.getGameIds()) {
				Game mGame = Game.getInstance(mActivity, gameId);
				if (mGame == null) continue;
				games.add(mGame);
				if (games.size() == 0) break queryNewGamesLoop;
			}
			for (Game mGame : games) {
				// For expansions, the expansion's uuid in the game's added expansions is replaced
				// by the same uuid with a leading "-", so the game keeps a marked entry rather
				// than simply dropping it.
				if (isExpansion) {
					Long expansionId = item.getRefId();
					Game mExpansion = null;
					if (expansionId != null) {
						mExpansion = Game.getInstance(mActivity, expansionId);
						if (mExpansion != null) {
							List<String> uuids = mGame.getAddedExpansions();
							ArrayList<String> editedUuids = new ArrayList<>(uuids);
							editedUuids.remove(mExpansion.getUuid());
							editedUuids.add("-" + mExpansion.getUuid());
							mGame.setAddedExpansions(editedUuids);
						}
					}
					// remove returns false when the item is not in options, and then no row is
					// removed or refreshed.
					if (options.getSingleItems().remove(item)) {
						// When filterItems built a separate filtered set it also holds the item;
						// when both are the same object one removal is enough.
						if (filteredOptions != options) filteredOptions.getSingleItems().remove(item);
						// Added expansion item is directly in options
						if (index_ == -1) {
							notifyDataSetChanged();
						} else {
							notifyItemRemoved(index_);
						}
					}
				} else {
					// For a type that is neither board nor role this yields an empty list, and no
					// setter runs, so the game's lists stay as they were.
					List<String> itemNames = (fragment.isBoardVariant()) ? mGame.getAddedBoards() :
							(fragment.isRole()) ? mGame.getAddedRoles() : new ArrayList<String>();
					ArrayList<String> remainingNames = new ArrayList<>(itemNames);
					// Removes only the first exact, case-sensitive match of the name.
					remainingNames.remove(item.getName());
					if (fragment.isBoardVariant()) {
						mGame.setAddedBoards(remainingNames);
					} else if (fragment.isRole()) {
						mGame.setAddedRoles(remainingNames);
					}
				}
				mGame.saveToDatabase(mActivity);
			}
			fragment.reloadGameStats(selectedOptions, null, null);
			if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
				AppUtils.getCloudSyncer(mActivity).saveGamesToCloud(games, false, null);
			}
		}
	}

	/**
	 * Rebuilds filteredOptions from options: with no filter it is options itself, otherwise a new
	 * set with the same singles flag holding the items whose normalized name contains filterText,
	 * in their original order, before sorting.
	 */
	private void filterItems() {
		if ((filterText == null) || (filterText.length() == 0)) {
			filteredOptions = options;
			updateSort();
			return;
		}
		filteredOptions = new SelectableSet();
		filteredOptions.setSinglesSelected(options.isSinglesSelected());
		for (SelectableItem item : options.getSingleItems()) {
			// The placeholder item always passes, so filtering never hides the "nothing selected"
			// choice.
			if (item.getName().equals("*NONE SELECTED*") || AppUtils.normalizedString(item.getName()).contains(filterText))
				filteredOptions.getSingleItems().add(item);
		}
		for (SelectableItem item : options.getSets()) {
			if (item.getName().equals("*NONE SELECTED*") || AppUtils.normalizedString(item.getName()).contains(filterText))
				filteredOptions.getSets().add(item);
		}
		updateSort();
	}

	/**
	 * Toggles an item in the active selection list, the singles or the sets of selectedOptions,
	 * following the selector rules, then refreshes the fragment and the whole list.
	 */
	@SuppressLint("NotifyDataSetChanged")
	private void itemSelected(SelectableItem item) {
		List<SelectableItem> filterList;
		if (selectedOptions.isSinglesSelected()) {
			filterList = selectedOptions.getSingleItems();
		} else {
			filterList = selectedOptions.getSets();
		}
		boolean containsItem = filterList.contains(item);
		// Tapping the placeholder, or tapping a not-yet-selected set in selector mode, replaces
		// the whole selection with that one item, so sets are chosen one at a time.
		if (isSelector && ((item.getName().equalsIgnoreCase("*NONE SELECTED*"))
				|| ((!selectedOptions.isSinglesSelected()) && (!containsItem)))) {
			filterList.clear();
			filterList.add(item);
		} else {
			// Any other tap toggles the item; the placeholder is removed first so it never sits
			// beside real selections. For example, selection [none], tap "A" gives [A].
			if (isSelector) {
				SelectableItem noneItem = fragment.findNoneItemIn(filterList);
				if (noneItem != null) filterList.remove(noneItem);
			}
			if (containsItem) {
				filterList.remove(item);
			} else {
				filterList.add(item);
				// Selecting an expansion in selector mode also lets the fragment pull in
				// expansions for that game's external id.
				if (isExpansion && isSelector) fragment.addExpansionsForGameId(item.getExternalId());
			}
			// Emptying the list puts the placeholder from options back; for example [A], tap "A"
			// again gives [] and then [none].
			if (isSelector && filterList.size() == 0) {
				SelectableItem noneItem = fragment.findNoneItemIn(options.getSingleItems());
				if (noneItem != null) filterList.add(noneItem);
			}
		}
		if (isSelector) {
			// The fragment first reconciles the selection and is then handed it as the new
			// selection; outside selector mode only the count is updated.
			fragment.matchSelections(selectedOptions);
			fragment.setNewSelection(selectedOptions);
		}
		fragment.updateSelectedCount();
		notifyDataSetChanged();
	}

	/**
	 * Works on a copy of the game's added boards: removes the first exact oldName and adds newName
	 * only if it is not already there, so a rename onto an existing name merges without
	 * duplicates. For example, [A, B] renaming A to B gives [B] and true. The game is saved even
	 * when nothing changed, and the return value says whether oldName was present.
	 */
	private boolean renameAddedBoards(Game mGame, String oldName, String newName) {
		boolean changed = false;
		List<String> boardNames = mGame.getAddedBoards();
		ArrayList<String> boardNames1 = new ArrayList<>(boardNames);
		if (boardNames1.remove(oldName)) {
			changed = true;
			if (boardNames1.contains(newName) == false) {
				boardNames1.add(newName);
			}
		}
		mGame.setAddedBoards(boardNames1);
		mGame.saveToDatabase(mActivity);
		return changed;
	}

	/**
	 * Rewrites every given play's board list, dropping entries that match oldName ignoring case
	 * and adding newName unless some entry already matches it, then renames the game's list, the
	 * current selection and reloads statistics.
	 */
	private void renameBoard(Game mGame, String oldName, String newName, List<Play> playsWithOldName) {
		for (Play play : playsWithOldName) {
			List<String> boardNames = Play.listFromOptionsString(play.getBoard());
			List<String> boardNames_ = new ArrayList<>();
			boolean hasNewName = false;
			for (String boardName : boardNames) {
				if (boardName.equalsIgnoreCase(oldName)) continue;
				if (boardName.equalsIgnoreCase(newName)) hasNewName = true;
				boardNames_.add(boardName);
			}
			// For example, a play with boards [Old, new] renamed to New keeps [new] and does not
			// gain a second New.
			if (!hasNewName) boardNames_.add(newName);
			play.setBoard(Play.optionStringFromList(boardNames_));
			play.saveToDatabase(mActivity);
		}
		final boolean gameUpdated = renameAddedBoards(mGame, oldName, newName);
		updateSelectedOptions(oldName, newName);
		fragment.reloadGameStats(selectedOptions, null, null);
		fragment.setNewSelection(selectedOptions);
		if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
			// Plays are synced first; the game is uploaded only in the completion handler and only
			// if its added-boards list actually changed.
			AppUtils.getCloudSyncer(mActivity).syncPlaysWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
				@Override
				public void syncCompleted(int numSynced) {
					if (gameUpdated) {
						AppUtils.getCloudSyncer(mActivity).saveGameToCloud(mGame, false);
					}
				}
			});
		}
	}

	/**
	 * First half of the board-to-expansion conversion: remembers the item and statistics, then
	 * opens a popup set selector listing the game's expansions with nothing preselected.
	 */
	private void showExpansionSelection(Game game, BGSGameStats gameStats, SelectableItem item) {
		selectedItemToConvert = item;
		gameStatsForSelection = gameStats;

		Intent intent = new Intent(mActivity, PopupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
		bundle.putLong("gameId", game.getId());
		bundle.putString("title", mActivity.getString(R.string.title_expansions));
		bundle.putString("nameForItem", mActivity.getString(R.string.expansion));
		bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_expansions));
		bundle.putString("nameForNewItem", "");
		bundle.putBoolean("isExpansion", true);
		bundle.putBoolean("isSelector", true);
		bundle.putBoolean("showSelectButton", true);
		// Both the type for singles and the type for sets are Expansion, so the popup offers
		// expansions only.
		SelectableSet options = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion);
		final Collator collator = Collator.getInstance();
		final String articles[] = AppUtils.articlesForSorting(mActivity);
		// Sorts by article-stripped names using the locale Collator, for the singles and the sub
		// items of every set, so the popup lists expansions alphabetically ignoring leading
		// articles.
		Comparator<SelectableItem> comparator = new Comparator<SelectableItem>() {
			@Override
			public int compare(SelectableItem item1, SelectableItem item2) {
				String sortable1 = AppUtils.sortableName(item1.getName(), articles);
				String sortable2 = AppUtils.sortableName(item2.getName(), articles);
				return collator.compare(sortable1, sortable2);
			}
		};
		Collections.sort(options.getSingleItems(), comparator);
		for (SelectableItem section : options.getSets()) {
			if (section.getSubItems() != null)
				Collections.sort(section.getSubItems(), comparator);
		}
		bundle.putSerializable("options", options);
		bundle.putSerializable("selectedOptions", new SelectableSet());
		bundle.putBoolean("isFilterPopup", true);
		intent.putExtras(bundle);
		// The request code ACTIVITY_RESULT_SET_SELECTOR is what the result handler must match to route the result to
		// convertToExpansions.
		mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);
	}

	/**
	 * Applies a rename to selectedOptions. It iterates a copy of the singles so removing from the
	 * real list inside the loop does not disturb the iteration.
	 */
	private void updateSelectedOptions(String oldName, String newName) {
		boolean singleChanged = false;
		ArrayList<SelectableItem> optionsInProcess = new ArrayList<>(selectedOptions.getSingleItems());
		for (SelectableItem item : optionsInProcess) {
			// The first entry matching either name is kept (renamed if it had the old name) and
			// later matches are dropped, so one entry survives. For example, [Old, New] renaming
			// Old to New gives [New].
			if (item.getName().equalsIgnoreCase(oldName) || item.getName().equalsIgnoreCase(newName)) {
				if (singleChanged) {
					selectedOptions.getSingleItems().remove(item);
				} else {
					if (item.getName().equalsIgnoreCase(oldName))
						item.setName(newName);
					singleChanged = true;
				}
			}
		}
		// Sets are renamed at section level and sub-item level without removing duplicates.
		for (SelectableItem section : selectedOptions.getSets()) {
			if (section.getName().equalsIgnoreCase(oldName))
				section.setName(newName);
			if (section.getSubItems() != null) {
				for (SelectableItem item : section.getSubItems()) {
					if (item.getName().equalsIgnoreCase(oldName))
						item.setName(newName);
				}
			}
		}
	}

	/**
	 * Shows a dialog to add a new item (itemToEdit null) or rename one, handling roles and board
	 * variants, detecting name clashes and offering merge, delete and, for one game's board
	 * variant, conversion to expansions.
	 */
	public void addOrEditItem(final SelectableItem itemToEdit) {
		LinearLayout linearLayout = new LinearLayout(mActivity);
		final EditText editText = new EditText(mActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
		);
		// Margins are given in dp and converted with the system display density; at density 2 this
		// is 40 px at the sides and 6 px above and below.
		float margin20 = 20 * Resources.getSystem().getDisplayMetrics().density;
		float margin3 = 3 * Resources.getSystem().getDisplayMetrics().density;
		lp.setMargins((int) margin20, (int) margin3, (int) margin20, (int) margin3);
		editText.setLayoutParams(lp);
		linearLayout.addView(editText);
		editText.setVerticalScrollBarEnabled(true);
		editText.setSingleLine();
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
		);
		// When adding, the box starts with whatever the user typed as filter, as typed and not
		// normalized.
		editText.setText((itemToEdit == null) ? originalFilterText : itemToEdit.getName());
		editText.setHint((itemToEdit == null) ? fragment.getNameForNewItem() : "");

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getString((itemToEdit == null) ? R.string.alert_add_item_title : R.string.alert_edit_item_title))
				.setMessage(mActivity.getString((itemToEdit == null) ? R.string.alert_add_item_text : R.string.alert_edit_item_text))
				.setView(linearLayout)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_save_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Whitespace is trimmed, and an empty name closes the dialog without any
						// change.
						String newItemName = editText.getText().toString().trim();
						if (newItemName.length() == 0) return;
						String oldItemName = (itemToEdit == null) ? "" : itemToEdit.getName();
						ArrayList<Game> mGames = new ArrayList<>();
						for (Long gameId : fragment.getGameIds()) {
							Game mGame = Game.getInstance(mActivity, gameId);
							if (mGame == null) continue;
							mGames.add(mGame);
						}
						// Games missing from the database are skipped, and if none remain nothing
						// can be changed, so an alert is shown instead.
						if (mGames.size() == 0) {
							AppUtils.displayAlert(mActivity, "No game selected",
									"For some reason, no game was selected. Please try again. If this occurs again, please report the issue.",
									mActivity.getString(R.string.alert_OK), null);
							return;
						}
						boolean nameExists = false;
						boolean merging = false;
						int newNamePlayCount = 0;
						int oldNamePlayCount = 0;
						DialogInterface.OnClickListener mergeBoardVariants = null;
						// renameRoleMergeCount returns two counts per game, read here as plays
						// with the old role and plays with the new role, summed over all games.
						if (fragment.isRole()) {
							int playsWithOldRole = 0;
							int playsWithNewRole = 0;
							for (Game game1 : mGames) {
								int[] resultArray = game1.renameRoleMergeCount(mActivity, oldItemName, newItemName);
								playsWithOldRole += resultArray[0];
								playsWithNewRole += resultArray[1];
							}
							// When editing, both outcomes return here: with plays on the old role
							// the user must confirm a merge, otherwise every game renames the role
							// at once.
							if (itemToEdit != null) {
								if (playsWithOldRole > 0) {
									new AlertDialog.Builder(mActivity)
											.setTitle(R.string.merge_roles_alert_title)
											.setMessage(String.format(mActivity.getString(R.string.merge_roles_alert_text),
													playsWithOldRole, newItemName,
													playsWithNewRole, oldItemName))
											.setNegativeButton(R.string.alert_merge_button, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													for (Game mGame : mGames) mGame.renameRole(mActivity, oldItemName, newItemName);
													updateSelectedOptions(oldItemName, newItemName);
													fragment.reloadGameStats(selectedOptions, null, null);
													fragment.setNewSelection(selectedOptions);
												}
											})
											.setPositiveButton(R.string.alert_cancel_button, null)
											.create().show();
									return;
								}
								else {
									for (Game mGame : mGames) mGame.renameRole(mActivity, oldItemName, newItemName);
									updateSelectedOptions(oldItemName, newItemName);
									fragment.reloadGameStats(selectedOptions, null, null);
									fragment.setNewSelection(selectedOptions);
									return;
								}
							}
							// Reached only when adding; the first summed count decides whether the
							// name is treated as taken.
							nameExists = playsWithOldRole > 0;
						} else if (fragment.isBoardVariant()) {
							// A rename that only changes letter case counts as merging and is
							// never reported as a clash; for example "dune" to "Dune".
							merging = oldItemName.equalsIgnoreCase(newItemName);
							// Gathers every board name in use, lowercased, from the games' added
							// boards and from all play board strings, while collecting the plays
							// that carry the old and the new name.
							Set<String> allBoardVariants = new HashSet<>();
							for (Game game1 : mGames) {
								for (String oldBoardName : game1.getAddedBoards()) allBoardVariants.add(oldBoardName.toLowerCase());
							}
							List<Play> playsWithNewName = new ArrayList<>();
							List<Play> playsWithOldName = new ArrayList<>();
							for (Game game1 : mGames) {
								for (Play play : game1.getPlays()) {

									List<String> boardVariants = Play.listFromOptionsString(play.getBoard());
									for (String variant : boardVariants) {
										allBoardVariants.add(variant.toLowerCase());
										if (variant.equalsIgnoreCase(oldItemName)) playsWithOldName.add(play);
										if (variant.equalsIgnoreCase(newItemName)) playsWithNewName.add(play);
									}
								}
							}
							// For example, with boards {a, b} renaming "a" to "B" is not merging
							// and "b" exists, so a merge confirmation follows.
							if (!merging && allBoardVariants.contains(newItemName.toLowerCase())) {
								nameExists = true;
							}
							newNamePlayCount = playsWithNewName.size();
							oldNamePlayCount = playsWithOldName.size();
							// Built here but only used as the merge button's action, so the rename
							// runs after the user confirms.
							mergeBoardVariants = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									for (Game game1 : mGames) {
										renameBoard(game1, oldItemName, newItemName, playsWithOldName);
									}
								}
							};
							// A rename onto an unused name is applied straight away, without
							// confirmation.
							if (!nameExists && itemToEdit != null) {
								for (Game mGame : mGames) {
									renameBoard(mGame, oldItemName, newItemName, playsWithOldName);
								}
							}
						} else {
							Toast.makeText(mActivity, "Editing this type of item not supported.", Toast.LENGTH_SHORT).show();
							return;
						}
						// Only board variants reach the editing branch of this clash handling,
						// because the role path returns earlier whenever an item is edited.
						if (nameExists) {
							if (itemToEdit == null) {
								new AlertDialog.Builder(mActivity)
										.setTitle(R.string.alert_add_item_title)
										.setMessage((isSelector) ? R.string.alert_name_already_exists_text : R.string.alert_name_already_in_use_tap_to_rename_text)
										.setPositiveButton(R.string.alert_cancel_button, null)
										.create().show();
							} else {
								new AlertDialog.Builder(mActivity)
										.setTitle(R.string.alert_merge_variant_board_title)
										.setMessage(String.format(mActivity.getString(R.string.alert_merging_board_variants_text),
												newNamePlayCount, newItemName,
												oldNamePlayCount, oldItemName))
										.setNegativeButton(R.string.alert_merge_button, mergeBoardVariants)
										.setPositiveButton(R.string.alert_cancel_button, null)
										.create().show();
							}
						} else {
							// A new, unused name is appended to each game's added boards or roles,
							// the games are saved, and statistics are reloaded with the new name
							// passed along in selector mode.
							if (itemToEdit == null) {
								for (Game mGame : mGames) {
									List<String> itemNames = (fragment.isBoardVariant()) ? mGame.getAddedBoards() :
											(fragment.isRole()) ? mGame.getAddedRoles() : new ArrayList<String>();
									ArrayList<String> itemNames1 = new ArrayList<>(itemNames);
									itemNames1.add(newItemName);
									if (fragment.isBoardVariant()) {
										mGame.setAddedBoards(itemNames1);
									} else if (fragment.isRole()) {
										mGame.setAddedRoles(itemNames1);
									}
									mGame.saveToDatabase(mActivity);
								}
								fragment.reloadGameStats(selectedOptions, (isSelector) ? newItemName : null, null);
								if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
									AppUtils.getCloudSyncer(mActivity).saveGamesToCloud(mGames, false, null);
								}
							}
						}
					}
				})
				.setNeutralButton(R.string.alert_cancel_button, null);
		// Deleting is offered for unused items and for every board variant; a used board variant
		// still gets its confirmation in deleteItem.
		if (itemToEdit != null && (itemToEdit.getPlayCount() == 0 || fragment.isBoardVariant())) {
			builder.setNegativeButton(R.string.alert_delete_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The -1 index tells the delete path that no row position is known, so it
					// refreshes the whole list.
					deleteItem(itemToEdit, -1);
				}
			});
		}
		// This replaces the neutral Cancel button set above with a convert action, offered only
		// when exactly one game is shown.
		if (fragment.isBoardVariant()
				&& fragment.getGameIds().size() == 1 // only if single game
				&& itemToEdit != null) {
			builder.setNeutralButton(mActivity.getString(R.string.alert_convert_to_expansions_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Game game = Game.getInstance(mActivity, fragment.getGameIds().get(0));
					// Statistics are loaded before the popup opens because showExpansionSelection
					// needs the game's expansion options from them.
					new BGSGameStats(game, new BGSGameStats.GameStatsCallback() {
						@Override
						public void gameStatsLoaded(BGSGameStats gameStats) {
							showExpansionSelection(game, gameStats, itemToEdit);
						}
					});
				}
			});
		}
		builder.create().show();
		// Puts the cursor after the existing name, which needs the dialog shown first.
		if (itemToEdit != null)
			editText.setSelection(itemToEdit.getName().length());
	}

	/**
	 * Statistics captured by showExpansionSelection and reused by convertToExpansions to find the
	 * board variable and the game.
	 */
	private BGSGameStats gameStatsForSelection;

	/**
	 * Second half of the conversion, called with the expansions picked in the popup; does nothing
	 * unless showExpansionSelection ran before.
	 */
	public void convertToExpansions(final SelectableSet selectedExpansions) {
		final SelectableItem itemToConvert = selectedItemToConvert;
		if (itemToConvert != null && gameStatsForSelection != null) {
			StringBuilder expansionNames = new StringBuilder();
			// Builds the confirmation's name list, skipping the placeholder; for example X and Y
			// give "X, Y". An empty list ends the conversion.
			for (SelectableItem item : selectedExpansions.getSingleItems()) {
				if (item.getName().equals("*NONE SELECTED*")) continue;
				if (expansionNames.length() > 0) expansionNames.append(", ");
				expansionNames.append(item.getName());
			}
			if (expansionNames.length() == 0) return;

			final Variable boardVariant;
			Variable boardVariant_ = null;
			// The board variable is matched by exact label; without one there are no plays to
			// convert.
			for (Variable variable : gameStatsForSelection.getPlayDataBase().getVariables(Variable.PlayVariableType.Board)) {
				if (variable.getLabel().equals(itemToConvert.getName())) {
					boardVariant_ = variable;
					break;
				}
			}
			if (boardVariant_ == null) return;
			boardVariant = boardVariant_;

			String title = mActivity.getString(R.string.alert_title_confirm_changes);
			String message = String.format(mActivity.getString(R.string.convert_board_variant_to_expansions_confirmation_text), itemToConvert.getName(), expansionNames.toString());
			new AlertDialog.Builder(mActivity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(mActivity.getString(R.string.alert_convert_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Expansion games are created first, and only in their callback are
							// plays changed, so addExpansions can attach the selected expansions
							// to each play.
							Play.createNewGamesForExpansions(mActivity, selectedExpansions, new Play.CreateGamesForExpansionsCallback() {
								@Override
								public void gamesCreated() {
									ArrayList<Play> plays = new ArrayList<>();
									for (PlayData playData : boardVariant.getPlayDatas()) {
										Play play = Play.getInstance(mActivity, playData.getPlayId());
										if (play != null) {
											plays.add(play);
											List<String> boardsInPlay = Play.listFromOptionsString(play.getBoard());
											// Each play loses the converted board and gains the
											// selected expansions, then is saved.
											boardsInPlay.remove(itemToConvert.getName());
											play.setBoard(Play.optionStringFromList(boardsInPlay));
											Play.addExpansions(mActivity, play, selectedExpansions.getSingleItems());
											play.saveToDatabase(mActivity);
										}
									}
									// The board name is then removed from the game's added boards
									// as well.
									List<String> addedBoards = gameStatsForSelection.getGame(mActivity).getAddedBoards();
									addedBoards.remove(itemToConvert.getName());
									gameStatsForSelection.getGame(mActivity).setAddedBoards(addedBoards);
									gameStatsForSelection.getGame(mActivity).saveToDatabase(mActivity);
									fragment.reloadGameStats(selectedOptions, null, null);
									if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
										ArrayList<Game> resultGames = new ArrayList<>(Collections.singletonList(gameStatsForSelection.getGame(mActivity)));
										AppUtils.getCloudSyncer(mActivity).saveGamesToCloud(resultGames,
												false,
												new BGStatsAppComSyncer.SuccessCallback() {
													@Override
													public void result(boolean success) {
														AppUtils.getCloudSyncer(mActivity).savePlaysToCloud(plays, true);
													}
												});
									}
									Play.autoPostToBgg(mActivity, plays, null, null);
								}
							});
						}
					})
					.setNegativeButton(mActivity.getString(R.string.alert_cancel_button), null)
					.create().show();
		}
	}

	/**
	 * Sorts filteredOptions in place by the fragment's sort mode and direction, then moves the
	 * placeholder to the top of both lists. An unknown mode leaves the order unchanged apart from
	 * that last step.
	 */
	public void updateSort() {
		String sort_type = fragment.getSortMode();
		boolean reverse_sort = fragment.isSortReversed();
		// Name sorting uses natural ordering with the locale Collator. Leading articles are
		// ignored for expansions only.
		if ((sort_type == null) || "name".equals(sort_type)) {
			final Collator collator = Collator.getInstance();
			final String articles[] = AppUtils.articlesForSorting(mActivity);
			try {
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						String item1Name = (isExpansion) ? AppUtils.sortableName(item1.getName(), articles) : item1.getName();
						String item2Name = (isExpansion) ? AppUtils.sortableName(item2.getName(), articles) : item2.getName();
						return AppUtils.naturalOrderingCompare(item1Name, item2Name, collator, reverse_sort);
					}
				});
				// Two sets that both have sub items sort first by sub item count (fewer first, or
				// more first when reversed), then by the first differing pair of sub item names.
				// Equal counts keep the index loop in range for both lists. Any other pair
				// compares by its own name.
				Comparator<SelectableItem> comparator = new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						int compareCount = 0;
						if (item1.getSubItems() != null && item2.getSubItems() != null) {
							if (item1.getSubItems() != null && item2.getSubItems() != null) {
								compareCount = (reverse_sort) ? ((Integer) item2.getSubItems().size()).compareTo(item1.getSubItems().size())
										: ((Integer) item1.getSubItems().size()).compareTo(item2.getSubItems().size());
							}
							if (compareCount == 0) {
								for (int i = 0; i < item1.getSubItems().size(); i++) {
									SelectableItem subItem1 = item1.getSubItems().get(i);
									SelectableItem subItem2 = item2.getSubItems().get(i);
									String subItem1Name = (isExpansion) ? AppUtils.sortableName(subItem1.getName(), articles) : subItem1.getName();
									String subItem2Name = (isExpansion) ? AppUtils.sortableName(subItem2.getName(), articles) : subItem2.getName();
									compareCount = AppUtils.naturalOrderingCompare(subItem1Name, subItem2Name, collator, reverse_sort);
									if (compareCount != 0) break;
								}
							}
						} else {
							String item1Name = (isExpansion) ? AppUtils.sortableName(item1.getName(), articles) : item1.getName();
							String item2Name = (isExpansion) ? AppUtils.sortableName(item2.getName(), articles) : item2.getName();
							compareCount = AppUtils.naturalOrderingCompare(item1Name, item2Name, collator, reverse_sort);
						}
						return compareCount;
					}
				};
				Collections.sort(filteredOptions.getSets(), comparator);
			} catch (Throwable e) {
				// Fall back to a simpler sorting method
				FirebaseCrashlytics.getInstance().recordException(e);
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						String item1Name = (isExpansion) ? AppUtils.sortableName(item1.getName(), articles) : item1.getName();
						String item2Name = (isExpansion) ? AppUtils.sortableName(item2.getName(), articles) : item2.getName();
						return reverse_sort ? collator.compare(item2Name, item1Name) : collator.compare(item1Name, item2Name);
					}
				});
				Collections.sort(filteredOptions.getSets(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						int compareCount = 0;
						if (item1.getSubItems() != null && item2.getSubItems() != null) {
							if (item1.getSubItems() != null && item2.getSubItems() != null) {
								compareCount = (reverse_sort) ? ((Integer) item2.getSubItems().size()).compareTo(item1.getSubItems().size())
										: ((Integer) item1.getSubItems().size()).compareTo(item2.getSubItems().size());
							}
							if (compareCount == 0) {
								for (int i = 0; i < item1.getSubItems().size(); i++) {
									SelectableItem subItem1 = item1.getSubItems().get(i);
									SelectableItem subItem2 = item2.getSubItems().get(i);
									String subItem1Name = (isExpansion) ? AppUtils.sortableName(subItem1.getName(), articles) : subItem1.getName();
									String subItem2Name = (isExpansion) ? AppUtils.sortableName(subItem2.getName(), articles) : subItem2.getName();
									compareCount = (reverse_sort) ? collator.compare(subItem2Name, subItem1Name) : collator.compare(subItem1Name, subItem2Name);
									if (compareCount != 0) break;
								}
							}
						} else {
							String item1Name = (isExpansion) ? AppUtils.sortableName(item1.getName(), articles) : item1.getName();
							String item2Name = (isExpansion) ? AppUtils.sortableName(item2.getName(), articles) : item2.getName();
							compareCount = (reverse_sort) ? collator.compare(item2Name, item1Name) : collator.compare(item1Name, item2Name);
						}
						return compareCount;
					}
				});
			}
		} else if ("plays".equals(sort_type)) {
			if (isViewer) {
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						// A missing score is compared as a new empty BGSScore, so items without
						// scores still sort consistently.
						BGSScore item1Score = item1.getBestScore();
						if (item1Score == null) item1Score = new BGSScore();
						BGSScore item2Score = item2.getBestScore();
						if (item2Score == null) item2Score = new BGSScore();
						return reverse_sort ? item1Score.compareTo(item2Score) : item2Score.compareTo(item1Score);
					}
				});
				Collections.sort(filteredOptions.getSets(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						BGSScore item1Score = item1.getBestScore();
						if (item1Score == null) item1Score = new BGSScore();
						BGSScore item2Score = item2.getBestScore();
						if (item2Score == null) item2Score = new BGSScore();
						return reverse_sort ? item1Score.compareTo(item2Score) : item2Score.compareTo(item1Score);
					}
				});
			} else {
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						return reverse_sort ? ((Integer) item1.getPlayCount()).compareTo(item2.getPlayCount())
								: ((Integer) item2.getPlayCount()).compareTo(item1.getPlayCount());
					}
				});
				Collections.sort(filteredOptions.getSets(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						return reverse_sort ? ((Integer) item1.getPlayCount()).compareTo(item2.getPlayCount())
								: ((Integer) item2.getPlayCount()).compareTo(item1.getPlayCount());
					}
				});
			}
		} else if ("average".equals(sort_type)) {
			if (isViewer) {
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						BGSScore item1Score = item1.getAverageScore();
						if (item1Score == null) item1Score = new BGSScore();
						BGSScore item2Score = item2.getAverageScore();
						if (item2Score == null) item2Score = new BGSScore();
						return reverse_sort ? item1Score.compareTo(item2Score) : item2Score.compareTo(item1Score);
					}
				});
				Collections.sort(filteredOptions.getSets(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						BGSScore item1Score = item1.getAverageScore();
						if (item1Score == null) item1Score = new BGSScore();
						BGSScore item2Score = item2.getAverageScore();
						if (item2Score == null) item2Score = new BGSScore();
						return reverse_sort ? item1Score.compareTo(item2Score) : item2Score.compareTo(item1Score);
					}
				});
			} else {
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						return reverse_sort ? ((Integer) item1.getAverageMinutes()).compareTo(item2.getAverageMinutes())
								: ((Integer) item2.getAverageMinutes()).compareTo(item1.getAverageMinutes());
					}
				});
				Collections.sort(filteredOptions.getSets(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						return reverse_sort ? ((Integer) item1.getAverageMinutes()).compareTo(item2.getAverageMinutes())
								: ((Integer) item2.getAverageMinutes()).compareTo(item1.getAverageMinutes());
					}
				});
			}
		} else if ("third".equals(sort_type)) {
			if (isViewer) {
				Collections.sort(filteredOptions.getSingleItems(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						return reverse_sort ? ((Integer) item1.getPlayCount()).compareTo(item2.getPlayCount())
								: ((Integer) item2.getPlayCount()).compareTo(item1.getPlayCount());
					}
				});
				Collections.sort(filteredOptions.getSets(), new Comparator<SelectableItem>() {
					@Override
					public int compare(SelectableItem item1, SelectableItem item2) {
						return reverse_sort ? ((Integer) item1.getPlayCount()).compareTo(item2.getPlayCount())
								: ((Integer) item2.getPlayCount()).compareTo(item1.getPlayCount());
					}
				});
			}
		}

		// The placeholder is always first whatever the sort. Breaking right after the list is
		// changed keeps the loop from continuing over a list modified during iteration.
		for (SelectableItem item : filteredOptions.getSingleItems()) {
			if (!"*NONE SELECTED*".equals(item.getName())) continue;
			filteredOptions.getSingleItems().remove(item);
			filteredOptions.getSingleItems().add(0, item);
			break;
		}
		for (SelectableItem item : filteredOptions.getSets()) {
			if (!"*NONE SELECTED*".equals(item.getName())) continue;
			filteredOptions.getSets().remove(item);
			filteredOptions.getSets().add(0, item);
			break;
		}
	}


	/**
	 * Entry point for removing a row by position, for example from a swipe; confirmation rules are
	 * those of deleteItem.
	 */
	public void deleteItemAtIndex(int index) {
		deleteItem(getItem(index), index);
	}

	/**
	 * Holder for expansion rows; the progress bar replaces the other views while expansions are
	 * loading.
	 */
	public class ExpansionItemViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView itemName;
		public final ImageView checkMark;
		public final ImageView inCollectionView;
		public final ImageView infoView;
		public final ProgressBar progressBar;

		public ExpansionItemViewHolder(View view) {
			super(view);
			mView = view;
			itemName = view.findViewById(R.id.itemName);
			checkMark = view.findViewById(R.id.checkmark);
			inCollectionView = view.findViewById(R.id.inCollectionView);
			infoView = view.findViewById(R.id.infoView);
			progressBar = view.findViewById(R.id.progressBar);
		}

	}

	/**
	 * Holder for the subheader row placed between the items and the expansions.
	 */
	public class ItemHeaderViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView itemNameHeader;
		public final TextView explanationLabel;
		public final TextView statusHeader;

		public ItemHeaderViewHolder(View view) {
			super(view);
			mView = view;
			itemNameHeader = view.findViewById(R.id.itemNameHeader);
			statusHeader = view.findViewById(R.id.statusHeader);
			explanationLabel = view.findViewById(R.id.explanationLabel);
		}

	}

	/**
	 * Maps a row position to its item. Item and set rows index straight into the section-0 singles
	 * or the sets. Expansion rows come after the subheader at position numSingles; for example
	 * with 4 singles, position 6 maps to section-1 index 1. Subheader and footer rows give null.
	 */
	public SelectableItem getItem(int index) {
		int itemType = getItemViewType(index);
		if ((itemType == TYPE_ITEM) || (itemType == TYPE_SET)) {
			if (selectedOptions.isSinglesSelected()) {
				return filteredOptions.getSingleItemsForSection(0).get(index);
			}
			return filteredOptions.getSets().get(index);
		} else if (itemType == TYPE_EXPANSION) {
			int numSingles = filteredOptions.getSingleItemsForSection(0).size();
			if (index > numSingles) {
				List<SelectableItem> items = filteredOptions.getSingleItemsForSection(1);
				int index_ = index -= (numSingles + 1);
				if (index_ < 0) return null;
				return items.get(index_);
			}
		}
		return null;
	}

	/**
	 * Holder shared by item and set rows. subtitle, thirdValue and itemDividerNoCheckmark are
	 * null-checked when bound because findViewById returns null when the inflated layout lacks
	 * them.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView itemName;
		public final TextView subtitle;
		public final TextView playCount;
		public final TextView playTime;
		public final TextView thirdValue;
		public final ImageView checkMark;
		public final View itemDivider;
		public final View itemDividerNoCheckmark;
		public final View fullDivider;

		public ItemViewHolder(View view) {
			super(view);
			mView = view;
			itemName = view.findViewById(R.id.itemName);
			subtitle = view.findViewById(R.id.subTitleView);
			playCount = view.findViewById(R.id.playCount);
			playTime = view.findViewById(R.id.playTime);
			thirdValue = view.findViewById(R.id.thirdValue);
			checkMark = view.findViewById(R.id.checkmark);
			itemDivider = view.findViewById(R.id.line1);
			itemDividerNoCheckmark = view.findViewById(R.id.line1noCheck);
			fullDivider = view.findViewById(R.id.line0);
		}

	}

	/**
	 * Holder for the trailing footer row, which binds no data.
	 */
	public final class FooterViewHolder extends RecyclerView.ViewHolder {
		public FooterViewHolder(View view) {
			super(view);
		}
	}

	@Override
	public int getItemCount() {
		// Base count is the section-0 singles or the sets, depending on the selection mode.
		int count = (selectedOptions.isSinglesSelected() ? filteredOptions.getSingleItemsForSection(0) : filteredOptions.getSets()).size();
		// In singles mode for a selector or while editing, expansions add rows: 2 while loading
		// (subheader and spinner), otherwise 1 subheader plus the section-1 items. For example 5
		// items and 3 expansions give 5 + 1 + 3 plus the footer, 10.
		if (selectedOptions.isSinglesSelected() && (isSelector || isEditing)) {
			if (expansionsLoading || expansionsCount > 0) {
				count += (expansionsLoading) ? 2 : 1 + filteredOptions.getSingleItemsForSection(1).size();
			}
			return count + 1; // Footer
		}
		return count + 1; // add footer
	}

	/**
	 * The last position is always the footer; then sets mode gives set rows, and singles mode
	 * gives items below the section-0 count, the subheader at that count and expansions after.
	 * With the example above: 0 to 4 items, 5 subheader, 6 to 8 expansions, 9 footer.
	 */
	public int getItemViewType(int position) {
		int countItemSection1 = filteredOptions.getSingleItemsForSection(0).size();
		if (position == getItemCount() - 1) return TYPE_FOOTER;
		if (!selectedOptions.isSinglesSelected()) return TYPE_SET;
		if (position < countItemSection1) return TYPE_ITEM;
		if (position == countItemSection1) return TYPE_SUBHEADER;
		return TYPE_EXPANSION; // expansions
	}

	/**
	 * Deletion is allowed only in singles mode, never for the placeholder or non-item rows, always
	 * for board variants and otherwise only for items with no plays.
	 */
	public boolean itemCanBeDeletedAtIndex(int position) {
		if (!(selectedOptions.isSinglesSelected())) return false;
		SelectableItem item = getItem(position);
		if (item == null) return false;
		if (item.getName().equals("*NONE SELECTED*")) return false;
		if (fragment.isBoardVariant()) return true;
		return (item.getPlayCount() == 0);
	}

	/**
	 * Binds by holder class: item and set rows, expansion rows and the subheader; the footer needs
	 * nothing.
	 */
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		if (viewHolder instanceof ItemViewHolder) {
			ItemViewHolder holder = (ItemViewHolder) viewHolder;
			final SelectableItem item = getItem(position);
			if (item == null) return;
			// The first row gets the full-width divider and every other row the inset one.
			holder.itemDivider.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
			holder.fullDivider.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
			// The subtitle is hidden first and shown again only when the item has one, so a
			// recycled holder never keeps an old subtitle.
			if (holder.subtitle != null) holder.subtitle.setVisibility(View.GONE);
			// The placeholder shows the fragment's label in italics. Other names reset the
			// typeface to normal because recycled holders may still carry the italics.
			if (item.getName().equals("*NONE SELECTED*")) {
				holder.itemName.setText(fragment.getNameForNoneSelected());
				// The placeholder shows the fragment's label instead of its stored name.
				holder.itemName.setTypeface(holder.itemName.getTypeface(), Typeface.ITALIC);
			} else {
				holder.itemName.setText(Html.fromHtml(item.getColoredHtmlName(colorMap)));
				holder.itemName.setTypeface(null, Typeface.NORMAL);
			}
			if (holder.subtitle != null) {
				if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
					holder.subtitle.setText(item.getSubtitle());
					holder.subtitle.setVisibility(View.VISIBLE);
				}
			}
			holder.playCount.setText(String.format("%1$d", item.getPlayCount()));
			if (fragment.isHideAverageTime()) {
				holder.playTime.setVisibility(View.GONE);
			} else {
				holder.playTime.setText(AppUtils.formatTimeInterval(item.getAverageMinutes()));
			}
			// Viewer rows are inert, and their columns are repurposed: playCount shows the best
			// score, playTime the average score and thirdValue the play count. Binding stops here.
			if (isViewer) {
				holder.mView.setOnClickListener(null);
				holder.mView.setClickable(false);
				holder.checkMark.setVisibility(View.GONE);
				// The check-less divider takes over the visibility the inset divider had before
				// the inset divider is hidden.
				if (holder.itemDividerNoCheckmark != null)
					holder.itemDividerNoCheckmark.setVisibility(holder.itemDivider.getVisibility());
				holder.itemDivider.setVisibility(View.GONE);
				if (holder.thirdValue != null) {
					holder.thirdValue.setVisibility(View.VISIBLE);
					holder.thirdValue.setText(String.format("%1$d", item.getPlayCount()));
				}
				holder.playCount.setText(item.getBestScore() == null ? "" : item.getBestScore().getScoreString());
				holder.playTime.setText(item.getAverageScore() == null ? "" : item.getAverageScore().getScoreString());
				return;
			}
			// In edit mode, every real item shows an edit icon and opens the edit dialog; the
			// placeholder is neither editable nor clickable.
			if (isEditing) {
				if (item.getName().equals("*NONE SELECTED*")) {
					holder.checkMark.setVisibility(View.INVISIBLE);
					holder.mView.setOnClickListener(null);
					holder.mView.setClickable(false);
				} else {
					holder.checkMark.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_edit_xml));
					holder.checkMark.setVisibility(View.VISIBLE);
					holder.mView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							addOrEditItem(item);
						}
					});
				}
			} else {
				boolean selected = false;
				boolean partlySelected = false;
				// A row counts as selected when it equals an entry in the active selection list; a
				// partly selected entry shows a dash instead of a check. Taps only select when
				// deep stats are active or in selector mode.
				if (deepstatsActive || isSelector) {
					List<SelectableItem> compList;
					if (selectedOptions.isSinglesSelected()) {
						compList = selectedOptions.getSingleItems();
					} else {
						compList = selectedOptions.getSets();
					}
					for (SelectableItem checkItem : compList) {
						if (item.equals(checkItem)) {
							selected = true;
							//noinspection ConstantConditions
							partlySelected = checkItem.isPartlySelected();
							break;
						}
					}
					holder.mView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							itemSelected(item);
						}
					});
				} else {
					holder.mView.setOnClickListener(null);
					holder.mView.setClickable(false);
				}
				if (partlySelected) {
					holder.checkMark.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.dash));
				} else {
					holder.checkMark.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.checkmark));
				}
				holder.checkMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			}
		} else if (viewHolder instanceof ExpansionItemViewHolder) {
			ExpansionItemViewHolder holder = (ExpansionItemViewHolder) viewHolder;
			// While expansions load, the row shows only the spinner and no item is looked up.
			if (expansionsLoading) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.itemName.setVisibility(View.INVISIBLE);
				holder.inCollectionView.setVisibility(View.INVISIBLE);
				holder.checkMark.setVisibility(View.INVISIBLE);
				holder.infoView.setVisibility(View.INVISIBLE);
			} else {
				final SelectableItem item = getItem(position);
				if (item == null) return;
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.itemName.setVisibility(View.VISIBLE);

				holder.itemName.setText(item.getName());
				holder.checkMark.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.checkmark));
				holder.inCollectionView.setVisibility(View.INVISIBLE);
				boolean selected = false;
				List<SelectableItem> selections = (selectedOptions.isSinglesSelected()) ? selectedOptions.getSingleItems() : selectedOptions.getSets();
				for (SelectableItem selection : selections) {
					if (item.equals(selection)) {
						selected = true;
						break;
					}
				}
				holder.checkMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

				holder.mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						itemSelected(item);
					}
				});
				// The info icon appears only for items with an external id and no ref id, and
				// opens that id's board game page in an external viewer.
				if (item.getExternalId() != null && item.getRefId() == null) {
					holder.infoView.setVisibility(View.VISIBLE);
					holder.infoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Uri uri = Uri.parse(String.format(BGG_BOARD_GAME_URL, item.getExternalId()));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							mActivity.startActivity(intent);
						}
					});
				} else {
					holder.infoView.setVisibility(View.INVISIBLE);
				}
			}
		} else if (viewHolder instanceof ItemHeaderViewHolder) {
			ItemHeaderViewHolder holder = (ItemHeaderViewHolder) viewHolder;
			// The subheader always shows the same fixed title.
			holder.itemNameHeader.setText(mActivity.getString(R.string.more_expansions));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_ITEM) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_set_selector_item, parent, false);
			return new ItemViewHolder(view);
		}
		if (viewType == TYPE_SET) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_set_selector_set, parent, false);
			return new ItemViewHolder(view);
		}
		if (viewType == TYPE_EXPANSION) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_set_selector_expansion, parent, false);
			return new ExpansionItemViewHolder(view);
		}
		if (viewType == TYPE_SUBHEADER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_set_selector_expansion_header, parent, false);
			return new ItemHeaderViewHolder(view);
		}
		if (viewType == TYPE_FOOTER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_empty_footer, parent, false);
			return new FooterViewHolder(view);
		}
		throw new RuntimeException("there is not type that matches the type " + viewType);
	}

	@SuppressLint("NotifyDataSetChanged")
	public void setEditing(boolean editing) {
		isEditing = editing;
		notifyDataSetChanged();
	}

	/**
	 * Only stores the values; they take effect through getItemCount the next time the list is
	 * refreshed.
	 */
	public void setExpansionsInfo(boolean expansionsLoading, int expansionsCount) {
		this.expansionsLoading = expansionsLoading;
		this.expansionsCount = expansionsCount;
	}

	@SuppressLint("NotifyDataSetChanged")
	public void setFilterText(String filterText_) {
		originalFilterText = filterText_;
		this.filterText = AppUtils.normalizedString(filterText_);
		filterItems();
		notifyDataSetChanged();
	}

	@SuppressLint("NotifyDataSetChanged")
	public void setOptions(SelectableSet options, SelectableSet selectedOptions) {
		this.options = options;
		this.selectedOptions = selectedOptions;

		filterItems();
		notifyDataSetChanged();
	}
}
