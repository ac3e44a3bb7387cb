/*
 * Shows the saved locations in a RecyclerView and lets the user browse, select, merge into, map
 * to, filter by, edit and delete them. Each onResume reloads the list from DataLoader according to
 * the selected tag, the filter's game context, the sort order and merge mode, then sets either a
 * plain title or a tag dropdown in the action bar. Bulk edits set default players or a linked
 * player tag: onActivityResult writes the result into each edited location's metadata, saves it,
 * refreshes the adapter and pushes the locations to the cloud when syncing is on. Deletion goes
 * through checkLocationsToDelete, which refuses any location that has plays and otherwise
 * confirms, deletes and syncs the deletions. The chosen tag is kept in shared preferences, and
 * tagSelected, like the deletion callback, re-runs onResume to rebuild the list.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import nl.pelnotia.boardgamestats.adapters.MyLocationRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public class LocationsFragment extends SelectableListFragment {

    /**
     * Argument key read in onCreate; when true the FAB is hidden, any location whose id is in
     * selectedIds is left out of the list, and merge titles are used.
     */
    public static final String ARG_IS_MERGING = "isMerging";
    /**
     * Tag that narrows the list, with null meaning no tag filter; loaded by name from shared
     * preferences in onCreateView and replaced in tagSelected.
     */
    private Tag selectedTag;
    /**
     * Cached result of AppUtils.hasTagging, re-read in onCreateView and onResume; it decides
     * between the plain title and the tag dropdown, what the tag button does, and whether the
     * linked player tag menu item is enabled.
     */
    private boolean taggingActive;

    /**
     * List handed to the adapter, rebuilt on every onResume; onPause compares its size with the
     * filter's location ids.
     */
    ArrayList<Location> locations;
    /**
     * Assigned only when the untagged list with no game context is loaded, so otherwise it keeps
     * its previous value and stays null until that branch runs; it is passed to the adapter when
     * the adapter is first created.
     */
    ArrayList<Location> savedAllLocations;

    /**
     * Blocks a second FAB tap from starting another create navigation; onResume sets it back to
     * true on return.
     */
    private boolean addButtonEnabled = true;

    private boolean isMerging = false;
    /**
     * Location named in the merge title; taken from the listener's object reference.
     */
    private Location mLocation;
    /**
     * Filter being edited when the listener's object reference is a FilterSettings; its context
     * game id restricts the query and onPause may clear its location ids.
     */
    private FilterSettings editingFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isSelecting && !isMerging && !isMapping) {
            supportsEditing = true;
        }

        if (mListener.getObjectRef() instanceof Location) {
            mLocation = (Location)mListener.getObjectRef();
        }

        if (mListener.getObjectRef() instanceof FilterSettings) {
            editingFilter = (FilterSettings) mListener.getObjectRef();
        }

        // Read after super.onCreate; a missing key leaves merge mode off.
        if (getArguments() != null) {
            isMerging = getArguments().getBoolean(ARG_IS_MERGING, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // The FAB belongs to the host activity, so its listener and icon are set again every time
        // this view is created.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared before navigating, so taps made before the next onResume are
                // ignored; the adapter's current name filter goes along with the CREATE action.
                if (addButtonEnabled && mListener != null) {
                    addButtonEnabled = false;
                    mListener.onSelectableListFragmentInteraction(Location.class, null, mAdapter.getNameFilter(), AppUtils.NavigationAction.CREATE);
                }
            }
        });
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));
        // The add button only shows when not merging, filtering or mapping.
        if (!isMerging && !isFilter && !isMapping) {
            fab.show();
        }
        else {
            fab.hide();
        }

        this.taggingActive = AppUtils.hasTagging(getActivity());

        if (taggingActive) {
            // Selection mode and plain browsing use different preference keys, so a tag chosen in
            // one does not carry over to the other.
            String tagName = AppUtils.getSharedPreferenceString(getActivity(), isSelecting ? "SelectedLocationTagNameForPlays" : "SelectedLocationTagName", null);
            if (tagName != null) {
                DataLoader dataLoader = new DataLoader(getActivity());
                selectedTag = dataLoader.getTag(tagName, "Location");
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tagging is checked again on every resume, because it can change while another screen,
        // such as the purchase screen opened by the tag button, is showing.
        this.taggingActive = AppUtils.hasTagging(getActivity());
        if (action1Button != null) {
            // Half alpha marks the tag button as unavailable; it stays clickable and then opens
            // the purchase screen instead.
            action1Button.setAlpha(taggingActive ? 1.0f : 0.5f);
        }

        addButtonEnabled = true;

        // onResume is also called directly from tagSelected and after deletion; without a view
        // there is no list to fill.
        if (getView() == null) {
            return;
        }

        DataLoader dataLoader = new DataLoader(getActivity());

        // Four queries are possible: a filter with game 5 and tag 3 calls getLocationsWithTagId(5,
        // 3, ...), while no game context and no tag calls getAllLocations; each one uses the
        // current sort and direction.
        if (editingFilter != null && editingFilter.getContextGameId() != null) {
            if (selectedTag == null) {
                locations = dataLoader.getLocationsForGameId(editingFilter.getContextGameId(), selectedSort, sortReversed);
            }
            else {
                locations = dataLoader.getLocationsWithTagId(editingFilter.getContextGameId(), this.selectedTag.getId(), selectedSort, sortReversed);
            }

        }
        else {
            if (selectedTag == null) {
                locations = dataLoader.getAllLocations(selectedSort, sortReversed);
                savedAllLocations = locations;
            }
            else {
                locations = dataLoader.getLocationsWithTagId(null, selectedTag.getId(), selectedSort, sortReversed);
            }

        }

        // In merge mode the first location whose id is in selectedIds is dropped; the loop breaks
        // right after the remove, since continuing a for-each over an ArrayList after removing
        // from it throws ConcurrentModificationException.
        if (isMerging && selectedIds != null) {
            for (Location location : locations) {
                if (!selectedIds.contains(location.getId())) {
                    continue;
                }
                locations.remove(location);
                break;
            }
        }

        recyclerView = getView().findViewById(R.id.item_list);
        // Set the adapter
        if (mAdapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
            mAdapter = new MyLocationRecyclerViewAdapter(getActivity(), locations, mListener, this, isSelecting, selectedIds, isMultipleSelect, isFilter, savedAllLocations);
            recyclerView.setAdapter(mAdapter);
        }
        else {
            recyclerView.setAdapter(mAdapter);
            mAdapter.updateItems(locations, false);
        }

        displayIndexAndRestorePosition(locations);
        addSwipeListener(MyLocationRecyclerViewAdapter.ItemViewHolder.class, R.string.alert_delete_location_title, R.string.alert_delete_location_prompt);

        String subtitle = null;
        String title = null;

        // Outside selection mode the title stays null here; inside it, merge wins over mapping,
        // mapping over multiple select, and multiple over single select.
        if (isSelecting) {
            if (isMerging) {
                title = getString(R.string.select_location_to_merge_into);
                // With a known source location, the formatted merge text becomes the title and the
                // merge prompt moves to the subtitle.
                if (mLocation != null && getActivity() instanceof AppCompatActivity) {
                    title = String.format(getString(R.string.mergin_location_subtitle), mLocation.getName());
                    subtitle = getString(R.string.select_location_to_merge_into);
                }
            }
            else if (isMapping) {
                title = getString(R.string.select_location_to_map_to);
            }
            else if (isMultipleSelect) {
                title = getString(R.string.select_locations);
            }
            else {
                title = getString(R.string.select_location);
            }
        }


        // Without tagging a plain activity title is set; with tagging the action bar shows a
        // custom dropdown view instead.
        if (!taggingActive) {
            if (title == null) {
                title = getString(R.string.title_locations);
            }
            getActivity().setTitle(title);

            if (subtitle != null && getActivity() instanceof AppCompatActivity) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
            }
        }
        else {
            // With tagging the main text shows the tag or the locations title, so the mode title
            // moves to the subtitle; for example single select with no tag shows the locations
            // title above the select prompt.
            if (subtitle == null) {
                subtitle = title;
            }
            ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            // Subtitle is null only when not selecting, which picks the one-line dropdown layout.
            actionBar.setCustomView(subtitle == null ? R.layout.statusbar_dropdown : R.layout.statusbar_dropdown_subtext);
            actionBar.setDisplayShowCustomEnabled(true);

            TextView textView = getActivity().findViewById(R.id.statusbar_dropdown_text);
            TextView subTextView = getActivity().findViewById(R.id.statusbar_dropdown_subtext);
            ImageView imageView = getActivity().findViewById(R.id.statusbar_dropdown_image);

            // While the search field is expanded the custom view is hidden so it does not sit
            // beside the search box; searchHidden shows it again.
            if (searchView != null && !searchView.isIconified()) {
                imageView.setVisibility(View.INVISIBLE);
                actionBar.setDisplayShowCustomEnabled(false);
            }

            title = getText(R.string.title_locations).toString();

            if (selectedTag != null) {
                // When a tag is chosen its name, after a fixed symbol, replaces the locations
                // title.
                title = "\uD83C\uDFF7 " + selectedTag.getName();
            }

            textView.setText(title);
            getActivity().setTitle(title);

            if (subTextView != null) {
                subTextView.setText(subtitle);
            }

            // Both the title text and the arrow image open the same tag dropdown, anchored on the
            // text.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCollectionDropdown(textView);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCollectionDropdown(textView);
                }
            });
        }

        // A non-null id from MainActivity, presumably of a location just created, is handed to the
        // adapter as a selection.
        if (getActivity() instanceof MainActivity) {
            Long id = ((MainActivity) getActivity()).popNewCreatedObjectId();
            if (id != null) {
                Location location = Location.getInstance(getActivity(), id);
                mAdapter.handleSelection(location, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Subtitle is cleared so it does not stay on the action bar for the next screen.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        }

        // For example, with 4 listed locations and 4 filtered ids the id list is emptied; only the
        // sizes are compared.
        if (isFilter() && editingFilter != null && editingFilter.getFilteredLocationIds().size() == locations.size()) {
            editingFilter.getFilteredLocationIds().clear(); // ensure that this list is cleared if all locations are selected
        }

        // Restores the normal title display that onResume replaced with the custom dropdown.
        if (taggingActive) {
            ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setCustomView(R.layout.statusbar_dropdown);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    boolean enableSwipeRefresh() {
        // Pull-to-refresh is offered only when cloud syncing applies.
        BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(getActivity());
        return appComSyncer.shouldDoSync();
    }

    @Override
    void searchDisplayed() {
        super.searchDisplayed();
        // The custom dropdown is hidden while search is shown, matching the check in onResume.
        if (taggingActive) {
            ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    void searchHidden() {
        super.searchHidden();
        if (taggingActive) {
            ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            ImageView imageView = getActivity().findViewById(R.id.statusbar_dropdown_image);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    boolean showDropDownInSearch() {
        // The dropdown is shown during search only when tagging is active.
        return taggingActive;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onRefresh() {
        // When syncing, the base refresh waits for the sync to complete so the reload includes
        // cloud changes; LocationsFragment.super is needed to reach the superclass method from
        // inside the anonymous handler.
        BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(getActivity());
        if (appComSyncer.shouldDoSync()) {
            appComSyncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int updateCount) {
                    LocationsFragment.super.onRefresh();
                }
            });
        }
        else {
            super.onRefresh();
        }
    }

    @Override
    protected NavFragment.MultipleSelectableAdapter getAdapter() {
        return (NavFragment.MultipleSelectableAdapter) mAdapter;
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_cant_delete_location_text;
    }

    @Override
    protected void action1ButtonAction(View view) {
        // Without tagging the tag button opens the purchase screen as a popup; with tagging it
        // edits the tags of the selected items.
        if (!taggingActive) {
            Intent intent = new Intent(getActivity(), IAPActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
            extras.putBoolean("isIapPopup", true);
            intent.putExtras(extras);
            startActivity(intent);
        }
        else {
            editTags(getEditingItems());
        }
    }

    @Override
    protected void action2ButtonAction(View view) {
        editButtonAction(view, getEditingItems());
    }

    @Override
    protected void deleteButtonAction(View view) {
        // Delete only acts while in editing mode.
        if (isEditing) {
            deleteLocationsButtonAction(deleteButton, getEditingItems());
        }
    }

    private void editButtonAction(final View mView, final ArrayList<DataClass> selectedItems) {
        // An empty selection opens no menu.
        if (selectedItems.size() == 0) {
            return;
        }


        // Scans until one location has a non-empty defaultPlayers list, which switches the menu
        // label from set to replace; for example, two locations where one holds one player uuid
        // give replace.
        boolean hasDefaultPlayers = false;
        for (DataClass dataObj : selectedItems) {
            if (!(dataObj instanceof Location)) {
                continue;
            }
            Object _defaultPlayers = AppUtils.valueForKeyInMetaData("defaultPlayers", ((Location) dataObj).getMetaData());

            // A missing value and a value that is not a list are both skipped.
            if (_defaultPlayers == null || !(_defaultPlayers instanceof List<?>)) {
                continue;
            }

            List<?> defaultPlayers = (List<?>) _defaultPlayers;

            if (!defaultPlayers.isEmpty()) {
                hasDefaultPlayers = true;
                break;
            }
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), mView);
        popupMenu.getMenuInflater().inflate(R.menu.locations_edit_menu, popupMenu.getMenu());

        MenuItem defaultPlayersItem = popupMenu.getMenu().findItem(R.id.menu_set_default_players);


        defaultPlayersItem.setTitle(getString(hasDefaultPlayers ? R.string.menu_replace_default_players : R.string.menu_set_default_players));

        // Without tagging the linked player tag item is shown but disabled.
        if (!taggingActive) {
            MenuItem _item = popupMenu.getMenu().findItem(R.id.menu_set_linked_player_tag);
            _item.setEnabled(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_set_default_players) {
                    editLocationsSetDefaultPlayers(selectedItems);
                }
                if (item.getItemId() == R.id.menu_set_linked_player_tag) {
                    editLocationsSetLinkedPlayerTag(selectedItems);
                }
                return true;
            }
        });

        // The button keeps a pressed look while the menu is open and loses it on dismiss.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                mView.setPressed(false);
            }
        });
        popupMenu.show();

        // Pressed state is set after a 70 ms delay so the button appears held once the menu is up.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.setPressed(true);
            }
        }, 70);
    }

    private void editLocationsSetDefaultPlayers(final ArrayList<DataClass> selectedItems) {
        // Opens the player selector with no preselected ids and a fresh FilterSettings.
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.PLAYERS, null, null, new ArrayList<Long>(), new FilterSettings(), true, false, false);
    }

    private void editLocationsSetLinkedPlayerTag(final ArrayList<DataClass> selectedItems) {
        // Tagging is checked again here, so this path still leads to the purchase screen if
        // tagging is off.
        if (!taggingActive) {
            Intent intent = new Intent(getActivity(), IAPActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
            extras.putBoolean("isIapPopup", true);
            intent.putExtras(extras);
            startActivity(intent);
            return;
        }

        // Asks for a single Player tag in selector mode, not editor mode, without negative or
        // advanced options.
        Intent intent = new Intent(getActivity(), PopupActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        extras.putBoolean("isEditor", false);
        extras.putBoolean("isSingleTagSelector", true);
        extras.putBoolean("isAdvanced", false);
        extras.putBoolean("isNegative", false);
        extras.putString("tagType", "Player");
        extras.putBoolean("isFilterPopup", false);
        intent.putExtras(extras);
        // Request code ACTIVITY_RESULT_TAG_SELECTOR is matched in onActivityResult to apply the chosen player tag to the
        // items being edited.
        this.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
    }

    private void deleteLocationsButtonAction(final ImageButton mView, final ArrayList<DataClass> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }

        List<Location> selectedLocations = new ArrayList<>();
        for (DataClass dataClass : selectedItems) {
            // Every editing item must be a Location here, or the cast throws.
            selectedLocations.add((Location)dataClass);
        }

        checkLocationsToDelete(selectedLocations, new LocationDeletionResultHandler() {
            @Override
            public void deletionDone() {
                // Reloads the list so the deleted locations disappear.
                onResume();
            }

            @Override
            public void cancelled() {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR) {
            if (data != null) {
                // Only the first returned id is used; an empty list writes a null linked tag, for
                // example [7] stores the name of tag 7 and [] clears it.
                List<Long> selectedTagIds = (List<Long>) data.getSerializableExtra("selectedTags");
                if (selectedTagIds != null) {
                    String tagName = selectedTagIds.isEmpty() ? null : Tag.getInstance(getActivity(), selectedTagIds.get(0)).getName();
                    // Items that are not locations are skipped; each location's metadata is
                    // changed and saved on its own.
                    for (DataClass dataClass : getEditingItems()) {
                        if (!(dataClass instanceof  Location)) {
                            continue;
                        }
                        Location location = (Location) dataClass;
                        String metaData = location.getMetaData();
                        metaData = AppUtils.setValueForKeyInMetaData("linkedPlayerTag", tagName, metaData);
                        location.setMetaData(metaData);
                        location.saveToDatabase(getActivity());
                    }

                    if (getAdapter() != null) {
                        getAdapter().update();
                    }

                    if (getActivity() != null) {
                        BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(getActivity());
                        if (appComSyncer.shouldDoSync()) {
                            // This local list hides the field of the same name and casts every
                            // editing item to Location.
                            ArrayList<Location> locations = new ArrayList<>();
                            getEditingItems().forEach(dataClass -> locations.add((Location) dataClass));
                            appComSyncer.saveLocationsToCloud(locations, true);
                        }
                    }
                }
            }
            return;
        }
        else if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER) {
            if (data != null) {

                // The player choice comes back as FilterSettings; ids map to uuids and players not
                // found are skipped, so ids [2, 9] with player 9 gone store one uuid, and an empty
                // choice stores an empty list.
                FilterSettings newListOfPlayerIds = (FilterSettings) data.getSerializableExtra("filterSettings");
                if (newListOfPlayerIds != null) {
                    List<Long> playerIds = newListOfPlayerIds.getFilteredPlayerIds();
                    if (playerIds != null) {
                        ArrayList<String> playerUuids = new ArrayList<>();
                        if (!playerIds.isEmpty()) {
                            for (Long playerId : playerIds) {
                                Player player = Player.getInstance(getActivity(), playerId);
                                if (player != null) {
                                    playerUuids.add(player.getUuid());
                                }
                            }
                        }
                        for (DataClass dataClass : getEditingItems()) {
                            if (!(dataClass instanceof  Location)) {
                                continue;
                            }
                            Location location = (Location) dataClass;
                            String metaData = location.getMetaData();
                            metaData = AppUtils.setValueForKeyInMetaData("defaultPlayers", playerUuids, metaData);
                            location.setMetaData(metaData);
                            location.saveToDatabase(getActivity());
                        }

                        if (getAdapter() != null) {
                            getAdapter().update();
                        }

                        if (getActivity() != null) {
                            BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(getActivity());
                            if (appComSyncer.shouldDoSync()) {
                                ArrayList<Location> locations = new ArrayList<>();
                                getEditingItems().forEach(dataClass -> locations.add((Location) dataClass));
                                appComSyncer.saveLocationsToCloud(locations, true);
                            }
                        }
                    }
                }
            }
        }
        else {
            // Other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    void checkLocationsToDelete(List<Location> locationsToDelete, LocationsFragment.LocationDeletionResultHandler resultHandler) {

        List<String> locationsToCheckPlaysFor = new ArrayList<>();

        // An empty list returns without calling either handler method.
        if (locationsToDelete.isEmpty()) {
            return;
        }

        // Any location with at least one play blocks the whole deletion, and its name is listed in
        // the message.
        for (Location _location : locationsToDelete) {
            if (_location.getPlayCount() != null && _location.getPlayCount() > 0) {
                locationsToCheckPlaysFor.add(_location.getName());
            }
        }

        if (!locationsToCheckPlaysFor.isEmpty()) {
            StringBuilder builder = new StringBuilder(getString(R.string.alert_cant_delete_location_because_of_plays_text));
            builder.append("\n\n");
            // Names are joined with commas, for example two blocked locations give "Home, Club"
            // after the message.
            for (int i = 0; i < locationsToCheckPlaysFor.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(locationsToCheckPlaysFor.get(i));
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_cant_delete_location_title))
                    .setMessage(builder.toString())
                    .setPositiveButton(R.string.alert_cancel_button, (dialog, id) -> {
                                if (resultHandler != null) {
                                    resultHandler.cancelled();
                                }
                            }
                    )
                    .setCancelable(false)
                    .create()
                    .show();
            return;
        }

        StringBuilder text = new StringBuilder();

        // One location gets the singular text and button; more than one get the plural forms.
        if (locationsToDelete.size() == 1) {
            text.append(getString(R.string.alert_delete_location_text));
        }
        else {
            text.append(getString(R.string.alert_delete_locations_text));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_delete_location_title))
                .setMessage(text.toString())
                .setNeutralButton(R.string.alert_cancel_button, (dialog, which) -> {
                            if (resultHandler != null) {
                                resultHandler.cancelled();
                            }
                        }
                )
                .setPositiveButton(AppUtils.warningText(getString(locationsToDelete.size() == 1 ? R.string.alert_delete_location_button : R.string.alert_delete_locations_button)), (dialog, id) -> {
                    // Every location is deleted first, then a single deleted-objects sync runs if
                    // syncing is on, then deletionDone is called.
                    for (Location location : locationsToDelete) {
                        location.deleteFromDatabase(getActivity(), null);
                    }
                    if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                        AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                    }
                    resultHandler.deletionDone();
                })
                .setCancelable(true)
                .setOnCancelListener((dialog -> {
                    if (resultHandler != null) {
                        resultHandler.cancelled();
                    }
                }));
        builder.create().show();
    }

    /**
     * Callback reporting how checkLocationsToDelete ended, confirmed deletion or cancel.
     */
    interface LocationDeletionResultHandler {
        void deletionDone();
        void cancelled();
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_locations;
    }
    @Override
    void dropDownButtonClicked(View v) {
        if (taggingActive) {
            showCollectionDropdown(v);
        }
    }

    private void showCollectionDropdown(View sender) {
        // The dropdown is given the current tag so it can mark it as chosen.
        CollectionDropdownContainer collectionDropDown = CollectionDropdownContainer.newInstance(selectedTag, "Location", null, null, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Any existing fragment tagged dialog is removed first so only one dropdown shows; the
        // back stack entry lets tagSelected close it with popBackStack, and
        // executePendingTransactions applies this right away.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack("dialog");
        collectionDropDown.show(transaction, "dialog");
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    public void tagSelected(CollectionDropdownFragment.CollectionDropDownItem item) {
        String defKey = "SelectedLocationTagName";
        String defKeyPlays = "SelectedLocationTagNameForPlays";

        // A null item or an item without an id means no tag, which clears the stored preference.
        if (item == null || item.getId() == null) {
            selectedTag = null;
            AppUtils.setSharedPreferenceString(getActivity(), isSelecting ? defKeyPlays : defKey, null);
        }
        else {
            String tagName = item.getName();
            AppUtils.setSharedPreferenceString(getActivity(), isSelecting ? defKeyPlays : defKey, tagName);
            DataLoader dataLoader = new DataLoader(getActivity());
            // The tag is looked up again by name and the Location type rather than taken from the
            // dropdown item.
            selectedTag = dataLoader.getTag(tagName, "Location");
        }

        // Rebuilds the list and title with the new tag, then closes the dropdown.
        onResume();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public FilterSettings getEditingFilter() {
        return this.editingFilter;
    }
}
