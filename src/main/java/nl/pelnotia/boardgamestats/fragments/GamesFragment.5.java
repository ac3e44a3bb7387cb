package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import nl.pelnotia.boardgamestats.statistics.gameFilter.SimpleFilterRule;

public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {

	Button filterSaveButton;
	ImageButton filterResetButton;
	Button filterAdvancedButton;
    Button filterStatsButton;
	Button filterRenameButton;
	ImageButton filterDeleteButton;

	private View tagFilter;
	private FilterDefinition activeFilter;

    private BGGXmlQueuer propertyReader;
    private int totalToLoadCount;

	private View filterBar;
	private View filterBarButtons;
	private View savedFilterHeader;

    private Group selectedGroup = null;
    private boolean taggingActive = false;

    private HashMap<Long, Game.GameDetailCache> cachePerGameId = new HashMap<>();

	/**
	 * Rebuilds the tag rules of a filter from a tag selector result. A null definition gets a new
	 * one. Any previous tag rules are dropped, so the result holds only the tags picked now.
	 */
	public static FilterDefinition processTagSelectorActivityResult(Activity activity, FilterDefinition originalDefinition, Intent data) {
		List<Long> selectedTags = (List<Long>) data.getSerializableExtra("selectedTags");
		boolean filterAnd = data.getBooleanExtra("filterAnd", false);
		boolean isNegative = data.getBooleanExtra("isNegative", false);
		if(originalDefinition == null) {
			originalDefinition = new FilterDefinition();
		}
		// Clearing first makes the rules replace, not add to, those from an earlier selection.
		originalDefinition.getTagRulesAnd().clear();
		FilterRuleTag tagRule = new FilterRuleTag();
		for(Long tagID : selectedTags) {
			Tag tag = Tag.getInstance(activity, tagID);
			// In AND mode each tag gets its own rule, so a game must match every tag. Otherwise
			// all tags share one rule, which matches on any of them.
			if(filterAnd) {
				FilterRuleTag tagRuleAnd = new FilterRuleTag();
				if(isNegative) {
					tagRuleAnd.getNegativeTags().add(tag);
				} else {
					tagRuleAnd.getPositiveTags().add(tag);
				}
				originalDefinition.getTagRulesAnd().add(tagRuleAnd);
			} else {
				if (isNegative) {
					tagRule.getNegativeTags().add(tag);
				} else {
					tagRule.getPositiveTags().add(tag);
				}
			}
		}
		// The shared OR rule is added even when no tags were selected. In AND mode an empty
		// selection adds no rule at all.
		if(!filterAnd) {
			originalDefinition.getTagRulesAnd().add(tagRule);
		}
		return originalDefinition;
	}

	/**
	 * A game with no cache entry is passed null.
	 */
	private void putDetailsFromCacheIntoGames(ArrayList<Game> games) {
		for (Game game : games) {
			game.setDataFromCache(cachePerGameId.get(game.getId()));
		}
	}

	/**
	 * The reader is built once and reused, so later calls only add to its queue. Only games with a
	 * positive BGG id are queued.
	 */
	private void reloadBGGProperties(ArrayList<DataClass> selectedObjects) {
		if (propertyReader == null) {
			propertyReader = new BGGXmlQueuer(getActivity());
			propertyReader.setAutoRun(true);
			propertyReader.setLoadPropertiesOnly(true);
		}
		List bggIds = new ArrayList();
		for (DataClass dataClass : selectedObjects) {
			if (dataClass instanceof Game) {
				Game game = (Game) dataClass;
				if (game.getBggId() != null && game.getBggId().intValue() > 0) {
					bggIds.add(game.getBggId());
				}
			}
		}
		Log.d("GamesFragment", "Adding " + bggIds.size() + " to updateQueue for properties");
		// This count keeps growing across calls and is never reset here. Two calls with 3 and 5
		// ids give 8.
		totalToLoadCount += bggIds.size();
		propertyReader.addGameIdsToUpdateQueue(bggIds, null);
	}

	private void setStatusForTagFilter() {
		TagFilterInfo tagFilterInfo = getTagFilterInfo(getActivity(), activeFilter, false);
		AppUtils.setFilterStatus(tagFilter, tagFilterInfo.title, tagFilterInfo.isActive, tagFilterInfo.isAndTagFilter ? R.drawable.small_tags_and : R.drawable.small_tags);
	}

    /**
     * Holds what the tag filter chip shows: title, AND/OR icon, negation and active state.
     */
    static class TagFilterInfo {
        public String title;
		public boolean isAndTagFilter;
        public boolean isNegative;
        public boolean isActive;
        List<Long> selectedTagIds;

		public TagFilterInfo(String title, boolean filterIsAnd, boolean filterIsNegative, boolean active, List<Long> selectedTagIds) {
			this.title = title;
			this.isAndTagFilter = filterIsAnd;
            this.isNegative = filterIsNegative;
			this.isActive = active;
			this.selectedTagIds = selectedTagIds;
		}
	}

	private void setStatusForSimpleFilter(View view, SimpleFilterRule filterRule, String defaultTitle) {
		if(filterRule != null) {
			AppUtils.setFilterStatus(view, filterRule.getLabel(getContext(), defaultTitle), true, 0);
		} else {
			AppUtils.setFilterStatus(view, defaultTitle, false, 0);
		}
	}

	/**
	 * Rebuilds the whole filter bar. Both rows are emptied first, so calling this again does not
	 * duplicate the filter chips.
	 */
	private void setupFilter() {
		filterBar = getActivity().findViewById(R.id.filterBar);
		if (filterBar != null) {
			LinearLayout firstRow = (LinearLayout) filterBar.findViewById(R.id.filterBarContainer);
			LinearLayout secondRow = (LinearLayout) filterBar.findViewById(R.id.filterBarContainer2);
			filterBarButtons = filterBar.findViewById(R.id.filterBarButtons);
			savedFilterHeader = getActivity().findViewById(R.id.filterHeader);
			View filterAllButton = filterBar.findViewById(R.id.filterAllButton);
			filterAllButton.setVisibility(View.VISIBLE);
			filterAllButton.setOnClickListener(v -> showCollectionDropdown(v));
			firstRow.removeAllViews();
			secondRow.removeAllViews();
			// The save, reset, advanced, rename, delete and stats buttons are wired only in
			// tagging mode.
			if (taggingActive) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				firstRow.setLayoutParams(params);
				secondRow.setLayoutParams(params);
				filterSaveButton = (Button) filterBar.findViewById(R.id.filterSaveButton);
				filterResetButton = (ImageButton) filterBar.findViewById(R.id.filterResetButton);
				filterAdvancedButton = (Button) filterBar.findViewById(R.id.filterAdvancedButton);
				filterRenameButton = (Button) filterBar.findViewById(R.id.filterRenameButton);
				filterDeleteButton = (ImageButton) filterBar.findViewById(R.id.filterDeleteButton);
				filterStatsButton = (Button) filterBar.findViewById(R.id.filterStatsButton);
				filterSaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The custom filter is saved as a new group. A saved filter is overwritten
						// only when it is non-empty. Anything else, including a tag filter, just
						// disables the button.
						boolean isCustomFilter = selectedGroup.getDataName().equals("Custom Filter…");
						boolean isSavedFilter = selectedGroup.getType().equals("SavedFilter");
						boolean isTagFilter = selectedGroup.getType().equals("TagFilter");
						if (isCustomFilter) {
							if (activeFilter != null && !activeFilter.isEmpty()) {
								doSaveFilter(false);
							} else {
								filterSaveButton.setEnabled(false);
							}
							return;
						}
						if (!isSavedFilter && !isTagFilter) {
							return;
						}
						if (activeFilter != null && !activeFilter.isEmpty() && selectedGroup != null && selectedGroup.getType().equals("SavedFilter")) {
							// only store the filter when it differs from the saved one
							if (activeFilter != null && !activeFilter.jsonValue().equals(selectedGroup.getFilterDefinition(getActivity()).jsonValue())) {
								selectedGroup.setFilterDefinition(activeFilter);
								selectedGroup.saveToDatabase(getActivity());
								if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
									AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(null);
								}
							}
							editingSavedFilter = false;
							updateFiltersForSelectedGroup(selectedGroup);
							return;
						}
						filterSaveButton.setEnabled(false);
					}
				});
				// A saved filter reverts to its stored definition. Any other group clears the
				// filter and persists that cleared custom filter.
				filterResetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedGroup.getType().equals("SavedFilter")) {
							activeFilter = selectedGroup.getFilterDefinition(getActivity());
							updateFiltersForSelectedGroup(selectedGroup);
						} else {
							activeFilter = null;
							saveCustomFilter();
							updateFiltersForSelectedGroup(selectedGroup);
						}
						// onResume is called directly so its work runs again with the changed
						// filter.
						onResume();
					}
				});
				filterAdvancedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
					}
				});
				filterRenameButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedGroup != null && selectedGroup.getType().equals("SavedFilter")) {
							doSaveFilter(true);
						}
					}
				});
				filterDeleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedGroup != null && selectedGroup.getType().equals("SavedFilter")) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.alert_delete_saved_filter_title)
									.setMessage(String.format(getString(R.string.alert_delete_saved_filter_text), selectedGroup.getName()))
									.setNegativeButton(R.string.alert_delete_button, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DataLoader loader = new DataLoader(getActivity());
											// The group is deleted before the selection falls back
											// to All Games, so the fallback never points at the
											// removed group.
											selectedGroup.deleteFromDatabase(getActivity(), null);
											selectedGroup = null;
											activeFilter = null;
											updateSelectedGroup(loader.getGroup("All Games", "Basis"), false);
											if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
												// Deleted objects are synced only after the group
												// sync completes.
												AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
													@Override
													public void syncCompleted(int code) {
														AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
													}
												});
											}
										}
									})
									.setPositiveButton(R.string.alert_cancel_button, null)
									.create()
									.show();
						}
					}
				});
				Drawable statsIcon = ContextCompat.getDrawable(getActivity(), R.drawable.menu_show_detail_white);
				// The icon is scaled to 13% of its intrinsic size. A 100×100 px drawable becomes
				// 13×13. setCompoundDrawables uses these bounds as given.
				statsIcon.setBounds(0, 0, (int) (statsIcon.getIntrinsicWidth() * 0.13), (int) (statsIcon.getIntrinsicHeight() * 0.13));
				filterStatsButton.setCompoundDrawables(null, null, statsIcon, null);
				filterStatsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showFilterStats();
					}
				});
			}
			String any = getString(R.string.any);
			addCollectionFilter(firstRow, taggingActive ? getString(R.string.filter_status) : any, any);
			addPlayCountFilter(firstRow, taggingActive ? getString(R.string.filter_play_count) : any, any);
			// In tagging mode, tag and player count chips are added, and rating and designer move
			// to the second row.
			if (taggingActive) {
				addTagFilter(firstRow, getString(R.string.tag));
				addPlayerCountFilter(secondRow, getString(R.string.filter_player_count), any);
			}
			addRatingFilter(taggingActive ? secondRow : firstRow, taggingActive ? getString(R.string.filter_title_rating) : any, any);
			addDesignerFilter(taggingActive ? secondRow : firstRow, taggingActive ? getString(R.string.designer) : any, any);
			if (taggingActive) {
				filterBar.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_gradient_large));
			} else {
				filterBar.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
			}
		}
	}

	/**
	 * Every selected object is cast to Game. The Boolean arguments are unboxed, so they must be
	 * non-null.
	 */
	private void setBaseAndExpansion(ArrayList<DataClass> selectedObjects, Boolean baseGame, Boolean expansion) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			// if either is true, we set manual properties.
			if (baseGame || expansion) {
				if (!(baseGame.equals(game.getBaseGame())) || !(expansion.equals(game.getExpansion()))) {
					game.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 1, game.getMetaData()));
					game.setBaseGame(baseGame);
					game.setExpansion(expansion);
					game.saveToDatabase(getActivity());
				}
			} else {
				game.setBaseGame(null);
				game.setExpansion(null);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setScoreType(ArrayList<DataClass> selectedObjects, Boolean noPoints, Boolean highestScoreWins) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			// The winning direction is compared and written only when the game uses points. With
			// no points, the stored highestScoreWins is left as it was.
			if (!(noPoints.equals(game.getNoPoints())) || (!noPoints && !(highestScoreWins.equals(game.getHighestScoreWins())))) {
				game.setNoPoints(noPoints);
				if(!noPoints) {
					game.setHighestScoreWins(highestScoreWins);
				}
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setNoWinnersLosers(ArrayList<DataClass> selectedObjects, Boolean noPoints) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			// A minPointsToWin of -1 marks a game without winners or losers. Unsetting clears it
			// to null only if it holds that marker, so a real threshold is kept.
			if(noPoints) {
				if(game.getMinPointsToWin() == null || game.getMinPointsToWin() != -1) {
					game.setMinPointsToWin(-1);
					game.saveToDatabase(getActivity());
				}
			} else {
				if(game.getMinPointsToWin() != null && game.getMinPointsToWin() == -1) {
					game.setMinPointsToWin(null);
					game.saveToDatabase(getActivity());
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setPlayInTeams(ArrayList<DataClass> selectedObjects, Boolean playInTeams) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if (!(playInTeams.equals(game.getUsesTeams()))) {
				game.setUsesTeams(playInTeams);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setCooperative(ArrayList<DataClass> selectedObjects, Boolean cooperative) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if (!(cooperative.equals(game.getCooperative()))) {
				game.setCooperative(cooperative);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setPreviouslyPlayed(ArrayList<DataClass> selectedObjects, Boolean previouslyPlayed) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if (!(previouslyPlayed.equals(game.markedPlayed()))) {
				// Marking as played stores -1 as the amount. Unmarking stores 0.
				game.setPreviouslyPlayedAmount(previouslyPlayed ? -1 : 0);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Does nothing for an empty selection. A game with more than one non-empty copy blocks the
     * quick collection popup, and an alert lists those games instead.
     */
    private void setGamesStatusButtonAction(final Button statusButton, final ArrayList<DataClass> selectedObjects) {
        if(selectedObjects.size() == 0) {
            return;
        }
        StringBuilder multipleCopyGameNames = new StringBuilder();
        for (DataClass selectedObject : selectedObjects) {
            Game currentGame = ((Game) selectedObject).gameForCopies();
            List<GameCopy> copies = currentGame.getCopies();
            // Copies are counted on gameForCopies(). Empty copies do not count, so two copies with
            // one empty still allow the popup.
            if (copies.size() <= 1) {
                continue;
            }
            int extantCopiesCount = 0;
            for (GameCopy copy : copies) {
                if (!copy.isEmpty()) {
                    extantCopiesCount++;
                }
            }
            if (extantCopiesCount <= 1) {
                continue;
            }
            if (multipleCopyGameNames.length() > 0) {
                multipleCopyGameNames.append(", ");
            }
            multipleCopyGameNames.append(currentGame.getName());
        }
        if(multipleCopyGameNames.length() > 0) {
        	AppUtils.displayAlert(getActivity(), getString(R.string.alert_multiple_copies_for_games_title), String.format(getString(R.string.alert_multiple_copies_for_games_text), multipleCopyGameNames.toString()), getString(R.string.alert_cancel_button), null);
		} else {
			QuickCollectionPopupFragment fragment = QuickCollectionPopupFragment.newInstance(new ArrayList(selectedObjects));
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// Any earlier dialog under the shared "dialog" tag is removed so two popups never
			// stack.
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack("dialog");
			fragment.show(ft, "dialog");
			// The transaction runs now, so the dialog is shown before the delayed press state is
			// applied.
			getActivity().getSupportFragmentManager().executePendingTransactions();
			// The button is shown as pressed 70 ms later, after the dialog has appeared.
			statusButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					statusButton.setPressed(true);
				}
			}, 70);
		}
	}

	/**
	 * The current filter is stored as the custom filter only when no saved or tag filter group is
	 * selected.
	 */
	private void setCustomFilterIfApplicable() {
		if(this.selectedGroup == null || !(this.selectedGroup.getType().equals("SavedFilter") || this.selectedGroup.getType().equals("TagFilter"))) {
			saveCustomFilter();
		}
	}

	private void saveCustomFilter() {
		AppUtils.setSharedPreferenceString(getActivity(), "SelectedGameGroupName", "Custom Filter…");
		// A missing filter is stored as null, not as an empty JSON value.
		AppUtils.setSharedPreferenceString(getActivity(), "SelectedCollectionCustomFilter", activeFilter == null ? null : activeFilter.jsonValue());
	}

	private void showCollectionDropdown(View anchorView) {
		// Returns without action when the fragment is not attached to an activity.
		if(getActivity() == null) {
			return;
		}
		CollectionDropdownContainer dropdown = CollectionDropdownContainer.newInstance(getSelectedGameCollectionGroupName());
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("dialog");
		dropdown.show(ft, "dialog");
		getActivity().getSupportFragmentManager().executePendingTransactions();
	}

}
