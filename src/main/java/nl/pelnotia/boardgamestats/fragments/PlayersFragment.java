/*
 * Shows the app's players as a list that serves several roles: a plain browsable list with bulk
 * editing, a single- or multiple-choice picker, a merge or replace target, and a picker scoped to
 * a play or a game filter. onCreate reads the context object and the arguments and registers the
 * avatar-editor launcher. onCreateView turns the remembered tag or non-player choice into
 * selectedTag or filterNonPlayers. onResume reads those fields, reloads the players from the
 * database and rebuilds the adapter and the action bar; it is rerun after tag changes, deletions
 * and configuration changes. Bulk edits write player metadata, save each player, refresh the
 * adapter and push the players to the cloud syncer when syncing is on.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayerRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.AvatarShape;

/**
 * The selection flags (isSelecting, isMultipleSelect, isMapping, isFilter, isEditing),
 * selectedIds, the sort settings, mAdapter, recyclerView and the toolbar buttons used below are
 * inherited from SelectableListFragment rather than declared here.
 */
public class PlayersFragment extends SelectableListFragment {
    /**
     * Argument keys read once in onCreate; a missing key leaves the matching flag false.
     */
    public static final String ARG_SHOW_TEAM_ANONYMOUS = "showTeamAnonymous";
    public static final String ARG_IS_MERGING = "isMerging";
    public static final String ARG_IS_REPLACING = "isReplacing";
    /**
     * Set only when the listener's object reference is a Play. While non-null, onResume draws its
     * rows from a fresh full player list and passes the play to the adapter.
     */
    private Play mPlay;
    /**
     * The player being merged; used only to build the merge text in onResume.
     */
    private Player mPlayer;
    /**
     * The filter being edited. When it carries a context game id, onResume limits the list to that
     * game's players.
     */
    private FilterSettings editingFilter;
    /**
     * The active tag. It and filterNonPlayers are set from the saved preference in onCreateView
     * and from tagSelected, and are read by onResume and by the title logic.
     */
    private Tag selectedTag;

    private boolean taggingActive;
    private boolean filterNonPlayers;
    /**
     * Only honoured when a play is attached; onCreate forces it back to false otherwise.
     */
    private boolean showTeamAnonymous = false;
    private boolean isMerging = false;
    private boolean isReplacing = false;
    /**
     * Blocks repeated add-button taps from sending more than one CREATE request; onResume sets it
     * back to true.
     */
    private boolean addButtonEnabled = true;
    /**
     * Base subtitle rebuilt on every onResume; updateSubtitle adds the selection count to it.
     */
    private String subtitle;
    private TextView subtitleView;
    /**
     * Full player list, filled only when a play is attached. The same Player objects are shown as
     * rows, so the adapter and this list share instances.
     */
    private ArrayList<Player> allPlayers;

    /**
     * Avatar image cache handed to the adapter and emptied in onPause.
     */
    private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();

    /**
     * Registered in onCreate, because the Activity Result API needs registration before the
     * fragment starts. It is launched only from setAvatar.
     */
    private ActivityResultLauncher<Intent> editAvatarLauncher;

    /**
     * Callback for checkPlayersToDelete: deletionDone runs after a confirmed delete, cancelled
     * runs when the dialog is dismissed without deleting.
     */
    interface PlayerDeletionResultHandler {
        void deletionDone();
        void cancelled();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlayersFragment() {
    }

    /**
     * mAdapter is the MyPlayerRecyclerViewAdapter built in onResume, so this returns null until
     * the first onResume has run.
     */
    @Override
    protected NavFragment.MultipleSelectableAdapter getAdapter() {
        return (NavFragment.MultipleSelectableAdapter) mAdapter;
    }

    /**
     * Returns null unless a play is attached and onResume has run.
     */
    public ArrayList<Player> getAllPlayers() {
        return allPlayers;
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_players;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isSelecting && !isMerging && !isMapping) {
            supportsEditing = true;
        }

        // The listener's object reference tells which context the list serves: a play being
        // edited, a player being merged, or a filter being edited.
        if (mListener.getObjectRef() instanceof Play) {
            mPlay = (Play) mListener.getObjectRef();
        }
        if (mListener.getObjectRef() instanceof Player) {
            mPlayer = (Player) mListener.getObjectRef();
        }
        if (mListener.getObjectRef() instanceof FilterSettings) {
            editingFilter = (FilterSettings) mListener.getObjectRef();
        }

        if (getArguments() != null) {
            showTeamAnonymous = getArguments().getBoolean(ARG_SHOW_TEAM_ANONYMOUS, false);
            isMerging = getArguments().getBoolean(ARG_IS_MERGING, false);
            isReplacing = getArguments().getBoolean(ARG_IS_REPLACING, false);
            // Team-anonymous rows only make sense inside a play, so the argument is ignored when
            // no play was found above.
            if (mPlay == null) {
                showTeamAnonymous = false;
            }
        }

        editAvatarLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Applies the avatar editor's result to every selected player. The returned
                    // avatar is used only as a source for the one part named by onlyTab, so each
                    // player keeps their own values for the other parts.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.hasExtra("avatarJson")) {
                            String jsonString = data.getStringExtra("avatarJson");
                            // onlyTab uses the same codes as setAvatar: 0 illustration, 1 colour,
                            // 2 shape. With the -1 default no part is copied, but the players are
                            // still saved and synced.
                            int onlyTab = data.getIntExtra("onlyTab", -1);
                            Avatar newAvatar = Avatar.fromJson(jsonString);
                            // Nothing is changed or synced when the JSON cannot be turned into an
                            // avatar.
                            if (newAvatar != null) {
                                ArrayList<DataClass> itemsToSave = getEditingItems();
                                ArrayList<Player> playersToSync = new ArrayList<Player>();
                                for (DataClass dc : itemsToSave) {
                                    if (dc instanceof Player) {
                                        Player player = (Player) dc;
                                        playersToSync.add(player);
                                        // Starts from the player's current avatar. Example: with
                                        // onlyTab 1 only hue, saturation and brightness are
                                        // overwritten, so the image name and shape stay as they
                                        // were.
                                        Avatar avatar = Avatar.forPlayer(player, player.getAnonymous(), player.isNpc());
                                        if (onlyTab == 0) {
                                            avatar.imageName = newAvatar.imageName;
                                        } else if (onlyTab == 1) {
                                            avatar.hue = newAvatar.hue;
                                            avatar.saturation = newAvatar.saturation;
                                            avatar.brightness = newAvatar.brightness;
                                        } else if (onlyTab == 2) {
                                            avatar.shape = newAvatar.shape;
                                        }
                                        // The avatar is stored as JSON under the playerAvatar
                                        // metadata key and saved to the database one player at a
                                        // time.
                                        String md = AppUtils.setValueForKeyInMetaData("playerAvatar", avatar.jsonValue(), player.getMetaData());
                                        player.setMetaData(md);
                                        player.saveToDatabase(getActivity());
                                    }
                                }
                                // Redraws the rows so the new avatars appear; the adapter may not
                                // exist yet if onResume has not run.
                                if (getAdapter() != null) {
                                    getAdapter().update();
                                }
                                // The changed players are pushed in one call, and only when the
                                // syncer reports that syncing is enabled.
                                if (getActivity() != null && AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlayersToCloud(playersToSync, true);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The "none" action is offered only in single-choice pickers, where picking no player is a
        // valid answer.
        if (isSelecting && !isMultipleSelect) {
            inflater.inflate(R.menu.none_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_none) {
            if (mListener != null && isSelecting && !isMultipleSelect) {
                // Reports a SELECTED action with an empty list, which tells the listener that no
                // player was chosen.
                mListener.onSelectableListFragmentInteraction(Player.class, new ArrayList<>(), null, AppUtils.NavigationAction.SELECTED);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The floating button belongs to the activity and is shared with other screens, so its
        // listener and icon are reset each time this view is created.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag before notifying stops a second tap from sending a second
                // CREATE request before navigation happens. The adapter's current name filter is
                // sent along with the request.
                if (addButtonEnabled) {
                    addButtonEnabled = false;
                    mListener.onSelectableListFragmentInteraction(Player.class, null, mAdapter.getNameFilter(), AppUtils.NavigationAction.CREATE);
                }
            }
        });
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));
        // No add button while merging or while picking for a filter.
        if (!isMerging && !isFilter) {
            fab.show();
        } else {
            fab.hide();
        }

        taggingActive = AppUtils.hasTagging(getActivity());

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        if(taggingActive) {
            // The tag choice is stored under a different preference key in selection mode, so the
            // picker used for plays and the main list remember separate tags.
            String selectedTagName = AppUtils.getSharedPreferenceString(getActivity(), isSelecting ? "SelectedPlayerTagNameForPlays" : "SelectedPlayerTagName", null);
            // A tag linked to the play's location, stored under linkedPlayerTag in its metadata,
            // overrides the remembered choice.
            if (mPlay != null && mPlay.getPlayLocation() != null) {
                String playerTagName = (String) AppUtils.valueForKeyInMetaData("linkedPlayerTag", mPlay.getPlayLocation().getMetaData());
                if (playerTagName != null) {
                    selectedTagName = playerTagName;
                }
            }
            if (selectedTagName != null) {
                // The *NON-PLAYER* marker written by tagSelected means "show non-players only"
                // rather than the name of a real tag.
                if (selectedTagName.equals("*NON-PLAYER*")) {
                    filterNonPlayers = true;
                } else {
                    selectedTag = new DataLoader(getActivity()).getTag(selectedTagName, "Player");
                }
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the action-bar changes made in onResume so the next screen starts with the plain
        // title and no subtitle.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        }
        final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(R.layout.statusbar_dropdown);
        actionBar.setDisplayShowCustomEnabled(false);
        // Drops the cached avatar images while the list is not shown; the adapter fills the cache
        // again on later binds.
        imageCache.clearCache();
    }

    @Override
    public void onResume() {
        // Single refresh path: onResume is also called from onConfigurationChanged, tagSelected
        // and after deletions, so everything below must be safe to run again on a live view.
        super.onResume();
        addButtonEnabled = true;

        taggingActive = AppUtils.hasTagging(getActivity());
        if(action1Button != null) {
            // The Tags button is only dimmed when tagging is unavailable; it stays tappable and
            // then opens the purchase screen (see action1ButtonAction).
            action1Button.setAlpha(taggingActive ? 1.0f : 0.5f);
        }

        // Without a view nothing is rebuilt, including the action bar.
        if (getView() != null) {
            recyclerView = (RecyclerView) getView().findViewById(R.id.item_list);

            final Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

            DataLoader loader = new DataLoader(getActivity());
            ArrayList<Player> items;
            // Four sources: game context with a tag gives tagged players limited to that game;
            // game context without a tag gives that game's players; no game context with a tag
            // gives all tagged players; otherwise all players are loaded. The non-player filter
            // applies only in the two untagged cases.
            if(editingFilter != null && editingFilter.getContextGameId() != null) {
                if(selectedTag != null) {
                    items = loader.getPlayersWithTagId(selectedTag.getId(), selectedSort, sortReversed, editingFilter.getContextGameId());
                } else {
                    items = loader.getPlayersForGameId(editingFilter.getContextGameId(), selectedSort, sortReversed);
                    if (filterNonPlayers) {
                        ArrayList<Player> filteredPlayers = new ArrayList<>();
                        for(Player player : items) {
                            // A player counts as a non-player only when isNpc is stored as the
                            // Integer 1. A missing key, 0, or a value of any other type leaves the
                            // player out.
                            Object nonPlayer = AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
                            if(nonPlayer instanceof Integer && (Integer) nonPlayer == 1) {
                                filteredPlayers.add(player);
                            }
                        }
                        items = filteredPlayers;
                    }
                }
            } else {
                if (selectedTag != null) {
                    items = loader.getPlayersWithTagId(selectedTag.getId(), selectedSort, sortReversed, null);
                } else {
                    items = loader.getAllPlayers(selectedSort, sortReversed);
                    if (mPlay != null && allPlayers == null) {
                        allPlayers = new ArrayList<>(items);
                    }
                    if (filterNonPlayers) {
                        ArrayList<Player> filteredPlayers = new ArrayList<>();
                        for(Player player : items) {
                            Object nonPlayer = AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
                            if(nonPlayer instanceof Integer && (Integer) nonPlayer == 1) {
                                filteredPlayers.add(player);
                            }
                        }
                        items = filteredPlayers;
                    }
                }
            }

            ArrayList<Player> displayedPlayers;
            // With a play, the rows are Player objects from a fresh full list, kept in that list's
            // order and only where an id appears in items. Example: items with ids 7 and 3 and a
            // full list of 1, 3, 5, 7 give rows 3 then 7, taken from allPlayers.
            if (mPlay != null) {
                allPlayers = loader.getAllPlayers(selectedSort, sortReversed);
                displayedPlayers = new ArrayList<>();
                for(Player scorePlayer : allPlayers) {
                    for(Player player : items) {
                        // Ids are compared with equals, so boxed ids with equal values match even
                        // when they are different objects.
                        if(player.getId().equals(scorePlayer.getId())) {
                            displayedPlayers.add(scorePlayer);
                        }
                    }
                }
            } else {
                displayedPlayers = items;
            }

            // When merging or replacing, the already-selected players are removed from the
            // choices, so a player cannot be picked as the target of their own merge.
            if((isMerging || isReplacing) && selectedIds != null) {
                ArrayList<Player> removeItems = new ArrayList<>();
                for(Player p : displayedPlayers) {
                    if(selectedIds.contains(p.getId())) {
                        removeItems.add(p);
                    }
                }
                displayedPlayers.removeAll(removeItems);
            }

            // Set the adapter
            if (mAdapter == null) {
                // The adapter is built once, on the first onResume with a view; later runs
                // reattach it and swap in the new rows with updateItems.
                MyPlayerRecyclerViewAdapter pAdapter = new MyPlayerRecyclerViewAdapter(getActivity(), imageCache, displayedPlayers, mListener, this, isSelecting, selectedIds, isMultipleSelect, isFilter, mPlay, allPlayers);
                pAdapter.setShowTeamAnonymous(showTeamAnonymous);
                recyclerView.setAdapter(pAdapter);
                mAdapter = pAdapter;
                if (isSelecting) {
                    // Selected rows are moved to the top each time the rows are set, so a picker
                    // opens with its current choices first.
                    moveSelectedItemsToTop();
                }
            } else {
                recyclerView.setAdapter(mAdapter);
                mAdapter.updateItems(displayedPlayers, true);
                if (isSelecting) {
                    moveSelectedItemsToTop();
                }
            }
            displayIndexAndRestorePosition(displayedPlayers);
            // Enables swipe-to-delete on player rows, using the player delete title and prompt.
            addSwipeListener(MyPlayerRecyclerViewAdapter.ItemViewHolder.class, R.string.alert_delete_player_title, R.string.alert_delete_player_prompt);

            // Example: merging while mPlayer is known gives the subtitle "select player to merge
            // into". Other selection modes fall back to selectionText, and plain browsing leaves
            // the subtitle null.
            subtitle = null;
            String selectionText = null;
            if (isSelecting) {
                if (isMerging) {
                    selectionText = getString(R.string.select_player_to_merge_into);
                    if (mPlayer != null && getActivity() instanceof AppCompatActivity) {
                        selectionText = String.format(getString(R.string.mergin_player_subtitle), mPlayer.getName());
                        subtitle = getString(R.string.select_player_to_merge_into);
                    }
                } else {
                    selectionText = isMapping ? getString(R.string.select_player_to_map_to) : (isMultipleSelect ? getString(R.string.select_players) : getString(R.string.select_player));
                }
            }
            if(subtitle == null) {
                subtitle = selectionText;
            }

            final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            // The layout with a subtext line is used only when there is a subtitle. Otherwise the
            // subtext view is not found, subtitleView becomes null, and updateSubtitle skips
            // setting text.
            actionBar.setCustomView((subtitle == null) ? R.layout.statusbar_dropdown : R.layout.statusbar_dropdown_subtext);
            actionBar.setDisplayShowCustomEnabled(true);
            final TextView talkButton = (TextView) getActivity().findViewById(R.id.statusbar_dropdown_text);
            subtitleView = (TextView) getActivity().findViewById(R.id.statusbar_dropdown_subtext);
            ImageView chevron = getActivity().findViewById(R.id.statusbar_dropdown_image);
            // While the search field is open, the dropdown title is hidden so the search field has
            // the action bar to itself.
            if (searchView != null && !searchView.isIconified() ) {
                chevron.setVisibility(View.INVISIBLE);
                actionBar.setDisplayShowCustomEnabled(false);
            }

            String title = getText(R.string.title_players).toString();
            // The title shows the tag name after a prefix; the non-player title is assigned last,
            // so it wins if both conditions hold.
            if(selectedTag != null) {
                title = "\uD83C\uDFF7 " + selectedTag.getName();
            }
            if(filterNonPlayers) {
                title = getString(R.string.non_players) + " \uD83E\uDD16";
            }
            talkButton.setText(title);
            getActivity().setTitle(title);
            // With a play, the play's score count is used as the starting selection count shown in
            // the subtitle.
            updateSubtitle(mPlay == null ? 0 : mPlay.getScoresCount());

            // Both the title text and the chevron open the tag dropdown.
            talkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCollectionDropdown(talkButton);
                }
            });
            chevron.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCollectionDropdown(talkButton);
                }
            });

            if(getActivity() instanceof MainActivity) {
                // The id is popped, so a player created through the add button is selected once,
                // on the first resume after it was made.
                Long newlyCreatedId = ((MainActivity) getActivity()).popNewCreatedObjectId();
                if (newlyCreatedId != null) {
                    Player selectedPlayer = Player.getInstance(getActivity(), newlyCreatedId);
                    mAdapter.handleSelection(selectedPlayer, false);
                    if (isSelecting) {
                        moveSelectedItemsToTop();
                    }
                }
            }
        }
    }

    @Override
    void searchDisplayed() {
        super.searchDisplayed();
        // The tag dropdown in the action bar exists only when tagging is active, so it is hidden
        // only in that case.
        if(taggingActive) {
            final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    void searchHidden() {
        super.searchHidden();
        // Restores the dropdown title and chevron hidden by searchDisplayed or by onResume when
        // the search was open.
        if(taggingActive) {
            final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            ImageView chevron = getActivity().findViewById(R.id.statusbar_dropdown_image);
            if(chevron != null) {
                chevron.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_cant_delete_player_text;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reruns onResume so the list and the custom action-bar layout are rebuilt for the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        onResume();
    }

    @Override boolean enableSwipeRefresh() {
        // Pull-to-refresh is offered only when cloud syncing is enabled.
        return AppUtils.getCloudSyncer(getActivity()).shouldDoSync();
    }

    @Override
    public void onRefresh() {
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(getActivity());
        // The normal list refresh runs only after the cloud sync finishes; the conflict count is
        // not used here.
        if(syncer.shouldDoSync()) {
            syncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int conflicts) {
                    PlayersFragment.super.onRefresh();
                }
            });
        } else {
            super.onRefresh();
        }
    }

    private void showCollectionDropdown(View view) {
        // The label for the non-player entry is built the same way as in tagSelected, which uses
        // that text to recognise the entry when it comes back.
        CollectionDropdownContainer newFragment = CollectionDropdownContainer.newInstance(selectedTag, "Player", getString(R.string.non_players) + " \uD83E\uDD16", filterNonPlayers, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        // Removes any open "dialog" fragment so only one dropdown is shown at a time.
        if (prev != null) {
            ft.remove(prev);
        }
        // Added to the back stack so that tagSelected can close the dropdown with popBackStack.
        ft.addToBackStack("dialog");
        newFragment.show(ft, "dialog");
        // Runs the transaction at once so the dropdown appears on this tap instead of after a
        // later frame.
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    boolean showDropDownInSearch() {
        return taggingActive;
    }

    @Override
    void dropDownButtonClicked(View view) {
        if(taggingActive) {
            showCollectionDropdown(view);
        }
    }

    public void tagSelected(CollectionDropdownFragment.CollectionDropDownItem tag) {
        // An entry without an id is either the non-player entry, matched by its label, or the
        // entry that clears the filter. Either way no tag is kept, and only the *NON-PLAYER*
        // marker or null is saved.
        if(tag == null || tag.getId() == null) {
            if (tag != null && ((getString(R.string.non_players) + " \uD83E\uDD16").equals(tag.getName()))) {
                filterNonPlayers = true;
            } else {
                filterNonPlayers = false;
            }
            selectedTag = null;
            String selectedTagName = filterNonPlayers ? "*NON-PLAYER*" : null;
            AppUtils.setSharedPreferenceString(getActivity(), isSelecting ? "SelectedPlayerTagNameForPlays" : "SelectedPlayerTagName", selectedTagName);
        } else {
            // A real tag turns the non-player filter off, is saved by name and is then reloaded by
            // name for the "Player" type.
            filterNonPlayers = false;
            String selectedTagName = tag.getName();
            AppUtils.setSharedPreferenceString(getActivity(), isSelecting ? "SelectedPlayerTagNameForPlays" : "SelectedPlayerTagName", selectedTagName);
            selectedTag = new DataLoader(getActivity()).getTag(selectedTagName, "Player");
        }
        // Reload the list with the new filter first, then close the dropdown that was pushed in
        // showCollectionDropdown.
        onResume();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void updateSubtitle(int selectedCount) {
        String text = subtitle;
        // The count is appended only in multiple-choice pickers and only when it is not zero.
        // Example: with a base subtitle S and 2 selected players, the text becomes S followed by
        // the n_selected string for 2 in parentheses.
        if (isSelecting && isMultipleSelect) {
            if (selectedCount != 0) {
                text += " (" + String.format(getString(R.string.n_selected), selectedCount) + ")";
            }
        }
        if (subtitleView != null) {
            subtitleView.setText(text);
        }
    }

    private void deletePlayersButtonAction(final ImageButton view, final ArrayList<DataClass> playersToDelete) {
        // Every selected item is cast to Player; after a confirmed delete the list is reloaded
        // through onResume.
        if(playersToDelete.size() == 0) {
            return;
        }
        List<Player> players = new ArrayList<>();
        for(DataClass dc : playersToDelete) {
            players.add((Player) dc);
        }
        checkPlayersToDelete(players, new PlayerDeletionResultHandler() {
            @Override
            public void deletionDone() {
                PlayersFragment.this.onResume();
            }
            @Override
            public void cancelled() {}
        });
    }

    /**
     * Deletion is all or nothing: if any chosen player has plays, nothing is deleted and a dialog
     * lists their names, separated by commas. Example: A with 3 plays and B with none gives a
     * dialog naming only A, and B is kept as well. A null play count counts as deletable.
     */
    void checkPlayersToDelete(List<Player> playersToDelete, final PlayerDeletionResultHandler deletionHandler) {
        List<String> couldNotDeleteNames = new ArrayList<>();
        if(playersToDelete.isEmpty()) {
            return;
        }
        for(Player player : playersToDelete) {
            if (player.getPlayCount() != null && player.getPlayCount() > 0) {
                couldNotDeleteNames.add(player.getName());
            }
        }
        if(!couldNotDeleteNames.isEmpty()) {
            StringBuilder message = new StringBuilder(getString(R.string.alert_cant_delete_player_because_of_plays_text));
            message.append("\n\n");
            for (int i = 0; i < couldNotDeleteNames.size(); i++) {
                if(i > 0) {
                    message.append(", ");
                }
                message.append(couldNotDeleteNames.get(i));
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_cant_delete_player_title))
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.alert_cancel_button, (dialog, which) -> {
						// The refusal dialog can only be closed with its button, which reports
						// cancelled.
						if (deletionHandler != null) {
							deletionHandler.cancelled();
						}
					})
                    .setCancelable(false)
                    .create().show();
        } else {
            StringBuilder message = new StringBuilder();
            // The prompt and button text switch between singular and plural on the number of
            // players.
            if (playersToDelete.size() == 1) {
                message.append(getString(R.string.alert_delete_player_text));
            } else {
                message.append(getString(R.string.alert_delete_players_text));
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_delete_player_title))
                    .setMessage(message.toString())
                    .setNeutralButton(R.string.alert_cancel_button, (dialog, which) -> {
						if (deletionHandler != null) {
							deletionHandler.cancelled();
						}
					})
                    .setPositiveButton(AppUtils.warningText(getString(playersToDelete.size() == 1 ? R.string.alert_delete_player_button : R.string.alert_delete_players_button)), (dialog, which) -> {
						// Each player is deleted in turn, the deletions are sent to the cloud once
						// if syncing is on, and only then is the handler told the delete is done.
						for (Player player : playersToDelete) {
							player.deleteFromDatabase(getActivity(), null);
						}

						if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
							AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
						}
						deletionHandler.deletionDone();
					})
                    .setCancelable(true)
                    .setOnCancelListener(dialog -> {
						// Dismissing the dialog with back or an outside tap counts as cancelling.
						if (deletionHandler != null) {
							deletionHandler.cancelled();
						}
					})
                    .create().show();
        }
    }

    /**
     * Without a filter being edited, a new empty FilterSettings is returned on each call, so
     * changes made to it are not kept by this fragment.
     */
    public FilterSettings getEditingFilter() {
        if(editingFilter == null) {
            return new FilterSettings();
        }
        return editingFilter;
    }

    public boolean getUsesTeams() {
        // Teams apply only inside a play; without one the answer is false.
        if (mPlay != null) {
            return mPlay.getUsesTeams();
        }
        return false;
    }

    public void setUsesTeams(boolean usesTeams) {
        mPlay.setUsesTeams(usesTeams);
    }

    @Override
    protected void setupToolbar() {
        // The two extra toolbar buttons are Tags and Edit; the Tags button is dimmed when tagging
        // is unavailable.
        action1Button.setText(getString(R.string.tags_toolbar_button));
        action2Button.setText(getString(R.string.edit_toolbar_button));
        action1Button.setAlpha(taggingActive ? 1.0f : 0.5f);
    }

    @Override
    protected void deleteButtonAction(View view) {
        // Delete acts only in editing mode, on the items currently selected for editing.
        if(isEditing) {
            deletePlayersButtonAction(deleteButton, getEditingItems());
        }
    }

    @Override
    protected void action1ButtonAction(View view) {
        // Without tagging, the Tags button opens the purchase screen for the expansion as a popup
        // instead of the tag editor.
        if(!taggingActive) {
            Intent intent = new Intent(getActivity(), IAPActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
            bundle.putBoolean("isIapPopup", true);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        editTags(getEditingItems());
    }

    @Override
    protected void action2ButtonAction(View view) {
        if(isEditing) {
            editButtonAction(view, getEditingItems());
        }
    }

    private void editButtonAction(final View view, final ArrayList<DataClass> playersToEdit) {
        // Counts the non-players among the selection to choose which menu items to show. All
        // non-players hides "set non-player", none hides "remove non-player", and a mix shows
        // both. Example: 3 selected with 1 non-player shows both items.
        final int editCount = playersToEdit.size();
        if(editCount == 0) {
            return;
        }
        int nonPlayCount = 0;
        for(DataClass dc : playersToEdit) {
            if(dc instanceof Player) {
                Object nonPlayer = AppUtils.valueForKeyInMetaData("isNpc", ((Player) dc).getMetaData());
                if(nonPlayer instanceof Integer && (Integer) nonPlayer == 1) {
                    nonPlayCount += 1;
                }
            }
        }
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.players_edit_menu, popupMenu.getMenu());
        if(nonPlayCount == editCount) {
            popupMenu.getMenu().findItem(R.id.menu_set_non_player).setVisible(false);
        }
        if(nonPlayCount == 0) {
            popupMenu.getMenu().findItem(R.id.menu_remove_non_player).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The avatar tab codes 0, 1 and 2 passed here are the onlyTab values that the
                // launcher callback in onCreate reads.
                if(menuItem.getItemId() == R.id.menu_make_anonymous) {
                    editPlayersMakeAnonymous(playersToEdit);
                } else if(menuItem.getItemId() == R.id.menu_set_non_player) {
                    editPlayersSetNonPlayer(playersToEdit, true);
                } else if(menuItem.getItemId() == R.id.menu_remove_non_player) {
                    editPlayersSetNonPlayer(playersToEdit, false);
                } else if(menuItem.getItemId() == R.id.menu_set_avatar_illustration) {
                    setAvatar(playersToEdit, 0);
                } else if(menuItem.getItemId() == R.id.menu_set_avatar_background) {
                    setAvatar(playersToEdit, 1);
                } else if(menuItem.getItemId() == R.id.menu_set_avatar_shape) {
                    setAvatar(playersToEdit, 2);
                } else if(menuItem.getItemId() == R.id.menu_delete_avatar) {
                    deleteAvatar(playersToEdit);
                }
                return true;
            }
        });
        // The edit button is shown as pressed while the popup is open: it is set 70 ms after the
        // popup is shown and cleared when the popup is dismissed.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                view.setPressed(false);
            }
        });
        popupMenu.show();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setPressed(true);
            }
        }, 70);
    }

    private void editPlayersMakeAnonymous(@NonNull final ArrayList<DataClass> editingPlayers) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_make_anonymous_title))
                .setMessage(R.string.alert_make_players_anonymous_text)
                .setPositiveButton(AppUtils.warningText(getString(R.string.alert_make_anonymous_button)), (dialog, which) -> {
					// After confirmation, each selected Player is made anonymous through its own
					// method; other items are skipped.
					for (DataClass dc : editingPlayers) {
						if (!(dc instanceof Player)) {
							continue;
						}
						((Player) dc).makeAnonymous(getActivity());
					}
					// The players sent to the cloud are taken from the current editing selection,
					// not from the list passed in.
					if (getActivity() != null && AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
						ArrayList<Player> players = new ArrayList<>();
						getEditingItems().forEach(dc -> players.add((Player) dc));
						AppUtils.getCloudSyncer(getActivity()).savePlayersToCloud(players, true);
					}
					// Reapplies the current sort, which reloads the list so the changed names
					// appear in order.
					sortChanged(selectedSort);
				})
                .setNeutralButton(getString(R.string.alert_cancel_button), null)
                .create().show();
    }

    private void editPlayersSetNonPlayer(@NonNull final ArrayList<DataClass> editingPlayers, final boolean nonPlayer) {
        for(DataClass dc : editingPlayers) {
            if(!(dc instanceof Player)) {
                continue;
            }
            Player player = (Player) dc;
            // isNpc is stored as the Integer 1 or 0, matching the checks in onResume and
            // editButtonAction.
            String metaData = AppUtils.setValueForKeyInMetaData("isNpc", (nonPlayer ? 1 : 0), player.getMetaData());
            player.setMetaData(metaData);

            // The name suffix follows the flag and is never added twice. The suffix is three
            // UTF-16 chars (a space plus a surrogate pair), so cutting length minus 3 removes
            // exactly it. Setting the flag on and then off gives back the original name.
            boolean hasRobotInName = player.getName().endsWith(" \uD83E\uDD16");
            if (nonPlayer && !hasRobotInName) {
                player.setName(player.getName() + " \uD83E\uDD16");
            } else if (!nonPlayer && hasRobotInName) {
                player.setName(player.getName().substring(0, player.getName().length() - 3));
            }

            // Each player is saved as soon as it changes; after the loop the rows are redrawn and
            // the players are synced once.
            player.saveToDatabase(getActivity());
        }
        if (getAdapter() != null) {
            getAdapter().update();
        }

        if (getActivity() != null && AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            ArrayList<Player> players = new ArrayList<>();
            getEditingItems().forEach(dc -> players.add((Player) dc));
            AppUtils.getCloudSyncer(getActivity()).savePlayersToCloud(players, true);
        }
    }

    private void setAvatar(@NonNull final ArrayList<DataClass> editingItems, final int tabToShow) {
        // Builds the starting avatar for the editor from the one part named by tabToShow. If all
        // selected players share that part, it is filled in; at the first difference the loop
        // stops and a mixed marker is used instead. Example: illustrations "a" and "b" give
        // imageName "mixed"; differing colours give 0.0 for hue, saturation and brightness;
        // differing shapes set all four corner radii to -1.
        String imageName = null;
        Double hue = null;
        Double saturation = null;
        Double brightness = null;
        AvatarShape shape = null;
        // Parts that were not gathered keep the values of this blank avatar.
        Avatar defaultAvatar = Avatar.blankAvatar(false, false, null, null);
        for (DataClass dc : editingItems) {
            if(!(dc instanceof Player)) {
                continue;
            }
            Player player = (Player) dc;
            Avatar avatar = Avatar.forPlayer(player, player.getAnonymous(), player.isNpc());
            if (tabToShow == 0) {
                if (imageName == null) {
                    imageName = avatar.imageName;
                } else if (!imageName.equals(avatar.imageName)) {
                    imageName = "mixed";
                    break;
                }
            } else if (tabToShow == 1) {
                if (hue == null) {
                    hue = avatar.hue;
                    saturation = avatar.saturation;
                    brightness = avatar.brightness;
                } else if (!hue.equals(avatar.hue) || !saturation.equals(avatar.saturation) || !brightness.equals(avatar.brightness)) {
                    hue = 0.0;
                    saturation = 0.0;
                    brightness = 0.0;
                    break;
                }
            } else if (tabToShow == 2) {
                if (shape == null) {
                    shape = avatar.shape;
                } else if (!shape.equals(avatar.shape)) {
                    // The marker radii are written into the shape object taken from the first
                    // player's avatar.
                    shape.topLeftRadiusPercentage = -1;
                    shape.topRightRadiusPercentage = -1;
                    shape.bottomLeftRadiusPercentage = -1;
                    shape.bottomRightRadiusPercentage = -1;
                    break;
                }
            }
        }
        if (imageName != null) {
            defaultAvatar.imageName = imageName;
        }
        if (hue != null) {
            defaultAvatar.hue = hue;
        }
        if (saturation != null) {
            defaultAvatar.saturation = saturation;
        }
        if (brightness != null) {
            defaultAvatar.brightness = brightness;
        }
        if (shape != null) {
            defaultAvatar.shape = shape;
        }
        
        Intent intent = new Intent(getActivity(), EditActivity.class);
        Bundle args = new Bundle();
        args.putString("avatarJson", defaultAvatar.jsonValue().toString());
        // onlyTab tells the editor which part is being edited, and it comes back in the result so
        // the callback in onCreate copies only that part.
        args.putInt("onlyTab", tabToShow);
        args.putBoolean("isDirectEdit", true);
        args.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_AVATAR);
        intent.putExtras(args);
        editAvatarLauncher.launch(intent);
    }

    private void deleteAvatar(@NonNull final ArrayList<DataClass> editingItems) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_delete_avatar))
                .setMessage(R.string.alert_text_delete_avatar)
                .setPositiveButton(AppUtils.warningText(getString(R.string.alert_button_delete_avatar)), (dialog, which) -> {
					// After confirmation, null is written under playerAvatar for each selected
					// player and each one is saved. The rows are then redrawn and the players
					// synced in one call when syncing is on.
					ArrayList<Player> playersToSync = new ArrayList<>();
					for (DataClass dc : editingItems) {
						if (!(dc instanceof Player)) {
							continue;
						}
						Player player = (Player) dc;
						playersToSync.add(player);
						String md = AppUtils.setValueForKeyInMetaData("playerAvatar", null, player.getMetaData());
						player.setMetaData(md);
						player.saveToDatabase(getActivity());
					}
					if(getAdapter() != null) {
						getAdapter().update();
					}
					if(getActivity() != null && AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
						AppUtils.getCloudSyncer(getActivity()).savePlayersToCloud(playersToSync, true);
					}
				})
                .setNeutralButton(getString(R.string.alert_cancel_button), null)
                .create().show();
    }
}
