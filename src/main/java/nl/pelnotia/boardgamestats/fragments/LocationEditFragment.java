/*
 * Edits or creates one board-game location: its name, a list of default players, a linked player
 * tag, and merging it into another location. onCreate loads the location by id, or makes a new one
 * when the id is 0, and caches the lowercase names of every other location. onCreateView first
 * applies selections returned from the item selector (a merge target, default players), then fills
 * the rows and wires them to push selector fragments or start popup activities, whose tag result
 * comes back through onActivityResult. Default players are kept in the location's metadata as
 * player UUIDs under "defaultPlayers", and the tag as a tag name under "linkedPlayerTag".
 * saveChanges checks that the name is non-empty and unique ignoring case, saves locally and to the
 * cloud when syncing, and returns a new location's id to the calling activity.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public class LocationEditFragment extends EditFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_LOCATION = "locationId";
    private static final String ARG_SUGGESTED_NAME = "suggestedName";

    /**
     * 0 means a new, unsaved location, because onCreate reads the argument with a default of 0.
     */
    private Long mLocationId;
    private Location mLocation;
    /**
     * Lowercase names of all other locations, filled once in onCreate and used by saveChanges for
     * the case-insensitive duplicate check.
     */
    private ArrayList<String> existingLocationNames = new ArrayList<>();
    /**
     * Refreshed from AppUtils.hasTagging on each onCreateView; when false the tag row opens the
     * in-app purchase screen instead of the tag selector.
     */
    private boolean taggingActive;

    /**
     * A null id or name is simply left out of the arguments, so a null id later reads as 0 and
     * opens the editor for a new location.
     */
    public static LocationEditFragment newInstance(Long locationId, String suggestedName) {

        LocationEditFragment fragment = new LocationEditFragment();

        Bundle args = new Bundle();
        if (locationId != null) {
            args.putLong(ARG_LOCATION, locationId);
        }
        if (suggestedName != null) {
            args.putString(ARG_SUGGESTED_NAME, suggestedName);
        }
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String suggestedName = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            mLocationId = getArguments().getLong(ARG_LOCATION, 0);
            suggestedName = getArguments().getString(ARG_SUGGESTED_NAME, null);
        }
        // A new location starts with the suggested name, if any; otherwise its name stays null,
        // which onResume uses to focus the name field.
        if (mLocationId == 0) {
            mLocation = new Location();
            if (suggestedName != null) {
                mLocation.setName(suggestedName);
            }
        }
        else {
            mLocation = Location.getInstance(getActivity(), mLocationId);

            // Only an existing location is passed to the inherited cloud check, together with two
            // alert strings.
            checkUpdateInCloud(mLocation, R.string.alert_cloud_location_deleted_text, R.string.alert_cloud_location_update_available_text);
        }
        // Cache a list of existing locations
        DataLoader dataLoader = new DataLoader(getActivity());
        List<Location> _existingLocations = dataLoader.getAllLocations(AppUtils.SortOption.ALPHABETICAL, false);
        for (Location location : _existingLocations) {
            // Skip this location
            if (!location.getId().equals(mLocationId)) {
                existingLocationNames.add(location.getName().toLowerCase());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_location_edit, container, false);

        taggingActive = AppUtils.hasTagging(getActivity());

        // Set previously selected players (if we've returned from the item selector)
        if (mItemSelector != null) {
            // Are we merging with a previous location
            final ArrayList<Location> mergeLocations = mItemSelector.popSelectedLocations();
            // Only the first returned location is used as the merge target.
            if (mergeLocations != null && mergeLocations.size() > 0) {
                final Location loationToMergeInto = mergeLocations.get(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.alert_merge_locations_title));
                builder.setMessage(String.format(getString(R.string.alert_merge_locations_text), mLocation.getName(), loationToMergeInto.getName()));
                // The negative button carries the merge action and the positive button only closes
                // the dialog.
                builder.setNegativeButton(getString(R.string.alert_merge_locations_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Do nothing if this location has not yet been saved
                        if (mLocation.getId() == null) {
                            return;
                        }

                        // After merging, the editor is left with a back press.
                        mLocation.mergeIntoLocation(getActivity(), loationToMergeInto);

                        // On done
                        getActivity().onBackPressed();
                    }
                });

                builder.setPositiveButton(getString(R.string.alert_cancel_button), null);
                builder.create().show();
            }

            final ArrayList<Player> selectedPlayers = mItemSelector.popSelectedPlayers();
            // A non-null list, even an empty one, marks the editor dirty; an empty selection
            // stores an empty UUID list, which shows as no default players.
            if (selectedPlayers != null) {
                setDirty(true);
                ArrayList<String> playerUuids = new ArrayList<>();
                if (!selectedPlayers.isEmpty()) {
                    for (Player player : selectedPlayers) {
                        playerUuids.add(player.getUuid());
                    }
                }
                mLocation.setMetaData(AppUtils.setValueForKeyInMetaData("defaultPlayers", playerUuids, mLocation.getMetaData()));
            }
        }

        EditText nameView = myView.findViewById(R.id.editLocationName);
        nameView.setText(mLocation == null ? "" : mLocation.getName());

        // Set default players
        View defaultPlayersRow = myView.findViewById(R.id.default_players_row);
        TextView defaultPlayersText = myView.findViewById(R.id.default_players_text);
        // Entries that are not strings, or UUIDs that no longer match a player, are skipped.
        Object rawPlayers = AppUtils.valueForKeyInMetaData("defaultPlayers", mLocation.getMetaData());
        final List<Player> players = new ArrayList<>();
        if (rawPlayers instanceof List) {
            List<?> rawList = (List<?>) rawPlayers;
            if (!rawList.isEmpty()) {
                for (Object playerId : rawList) {
                    if (playerId instanceof String) {
                        Player player = Player.getInstance(getActivity(), (String) playerId);
                        if (player != null) {
                            players.add(player);
                        }
                    }
                }
            }
        }

        if (players.isEmpty()) {
            defaultPlayersText.setText(getString(R.string.location_none));
        }
        else {
            // Names are joined with ", ", for example "Ann, Bob".
            StringBuilder stringBuilder = new StringBuilder();
            for (Player player : players) {
                if (stringBuilder.length() > 0) stringBuilder.append(", ");
                stringBuilder.append(player.getName());
            }
            defaultPlayersText.setText(stringBuilder);
        }

        // The current default players' ids are handed to the players list as its preselection; the
        // choice returns through mItemSelector the next time this view is built.
        defaultPlayersRow.setOnClickListener(v -> {
            ArrayList<Long> existingPlayerIds = new ArrayList<>();
            for (Player player : players) {
                existingPlayerIds.add(player.getId());
            }
            pushViewController(PlayersFragment.newInstance(new PlayersFragment(), existingPlayerIds, true, null), true, true, false, null, false);
        });

        // Set tag constraint
        View linkedPlayerTagRow = myView.findViewById(R.id.linkedPlayerTagRow);
        updateLinkedPlayerTag(myView);
        // The row is drawn at half opacity while tagging is not available.
        linkedPlayerTagRow.setAlpha(taggingActive ? 1.0f : 0.5f);
        linkedPlayerTagRow.setOnClickListener(v -> {
            if (!taggingActive) {
                // Show IAP view
                Intent intent = new Intent(getActivity(), IAPActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                extras.putBoolean("isIapPopup", true);
                intent.putExtras(extras);
                startActivity(intent);
                return;
            }
            // The stored tag name is resolved to a "Player" tag so the selector can preselect its
            // id; a name with no matching tag opens the selector with nothing preselected.
            String linkedPlayerTag = (String) AppUtils.valueForKeyInMetaData("linkedPlayerTag", mLocation.getMetaData());
            Intent intent = new Intent(getActivity(), PopupActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
            extras.putBoolean("isEditor", false);
            extras.putBoolean("isSingleTagSelector", true);
            extras.putBoolean("isAdvanced", false);
            extras.putBoolean("isNegative", false);
            if (linkedPlayerTag != null) {
                Tag tag = AppUtils.getDataLoader(getActivity()).getTag(linkedPlayerTag, "Player");
                if (tag != null) {
                    long[] preselectedTagIds;
                    preselectedTagIds = new long[]{tag.getId()};
                    extras.putLongArray("preselectedTagIds", preselectedTagIds);
                }
            }
            extras.putString("tagType", "Player");
            extras.putBoolean("isFilterPopup", false);

            intent.putExtras(extras);
            // Request code ACTIVITY_RESULT_TAG_SELECTOR must match the case handled in onActivityResult.
            startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
        });

        // Configure merging
        View mergeRow = myView.findViewById(R.id.merge_row);
        View headerView = myView.findViewById(R.id.location_actions_header);
        // Merging needs a saved id, so the actions header and the merge row are hidden for a new
        // location.
        if (mLocation.getId() == null) {
            headerView.setVisibility(View.GONE);
            mergeRow.setVisibility(View.GONE);
        }
        Button mergeButton = myView.findViewById(R.id.merge_button);
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isMerging", true);
                ArrayList<Long> selected = new ArrayList<>();
                // The current location's id goes in as the selected list, along with the isMerging
                // flag; the picked target returns through mItemSelector.popSelectedLocations.
                selected.add(mLocation.getId());
                pushViewController(LocationsFragment.newInstance(new LocationsFragment(), selected, false, bundle), true, true, true, mLocation, false);
            }
        });

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide main FAB
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        // Update the action bar title to 'new location' or 'edit location'
        if (mLocation.getId() == null) {
            getActivity().setTitle(getString(R.string.title_new_location));
        } else {
            getActivity().setTitle(getText(R.string.title_edit_location));
        }

        // Give focus to new locations
        if (mLocation != null && mLocation.getName() == null) {
            View view = getView().findViewById(R.id.editLocationName);
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    boolean saveChanges() {
        if (mLocation != null) {
            EditText location = getView().findViewById(R.id.editLocationName);
            String textValue = location.getText().toString();

            // Check if name has changed
            if (!textValue.equals(mLocation.getName())) {
                mLocation.setLastBggChange(new Date());
            }

            // The name is set before validation, so a rejected name still stays on mLocation.
            mLocation.setName(textValue);
            if (mLocation.getName() == null || mLocation.getName().equals("")) {
                Snackbar.make(getView(), getActivity().getString(R.string.error_location_name_empty), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                return false;
            }
            // The check ignores case: "HOME" is rejected when "home" is cached.
            if (existingLocationNames.contains(mLocation.getName().toLowerCase())) {
                Snackbar.make(getView(), getActivity().getString(R.string.error_location_name_duplicate), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                return false;
            }
            // Save to local
            mLocation.saveToDatabase(getActivity());

            // Save to cloud
            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                AppUtils.getCloudSyncer(getActivity()).saveLocationToCloud(mLocation, true);
            }

            // An id of 0 means this editor created the location, so its new id goes back to the
            // activity as "createdObjectId" with RESULT_OK.
            if (mLocationId == 0) {
                // Created location. Return its id for immediate linking
                Intent returnIntent = new Intent();
                returnIntent.putExtra("createdObjectId", mLocation.getId());
                getActivity().setResult(Activity.RESULT_OK,returnIntent);
            }

            return true;
        }
        return true;
    }

    @Override
    boolean deleteSelf() {
        // A null result from deleteFromDatabase makes this return false, and the cloud sync is
        // then skipped.
        if (mLocation != null && mLocation.deleteFromDatabase(getActivity(), null) != null) {
            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
            }
            return true;
        }
        return false;
    }

    @Override
    DataClass getDataClass() { return this.mLocation; }

    @Override
    protected int deleteObjectQuestionString() {
        return R.string.alert_delete_location_text;
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_cant_delete_location_text;
    }
    /**
     * Shows the name of the linked "Player" tag, or the "none" string whenever getTag finds no
     * tag, such as for a name with no stored tag.
     */
    private void updateLinkedPlayerTag(View view) {
        TextView linkedPlayerTagLabel = view.findViewById(R.id.linkedPlayerTagLabel);
        String linkedPlayerTag = (String) AppUtils.valueForKeyInMetaData("linkedPlayerTag", mLocation.getMetaData());
        Tag tag = AppUtils.getDataLoader(getActivity()).getTag(linkedPlayerTag, "Player");
        if (tag == null) {
            linkedPlayerTagLabel.setText(getString(R.string.none));
        }
        else {
            linkedPlayerTagLabel.setText(tag.getName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Long> tagIds;
        switch (requestCode) {
            case MainActivity.ACTIVITY_RESULT_TAG_SELECTOR:
                if (data != null) {
                    // An empty selection clears the link; otherwise only the first selected id is
                    // used, and its tag name is stored. If that id has no tag, the link is left
                    // unchanged, although the editor is still marked dirty.
                    tagIds = (List<Long>) data.getSerializableExtra("selectedTags");
                    if (tagIds != null) {
                        setDirty(true);
                        if (tagIds.isEmpty()) {
                            mLocation.setMetaData(AppUtils.setValueForKeyInMetaData("linkedPlayerTag", null, mLocation.getMetaData()));
                        }
                        else {
                            Tag tag = Tag.getInstance(getActivity(), tagIds.get(0));
                            if (tag != null) {
                                mLocation.setMetaData(AppUtils.setValueForKeyInMetaData("linkedPlayerTag", tag.getName(), mLocation.getMetaData()));
                            }
                        }
                        // The view may not exist when the result arrives, so the label is
                        // refreshed only if it does.
                        if (getView() != null) {
                            updateLinkedPlayerTag(getView());
                        }
                    }
                }
        }
    }
}
