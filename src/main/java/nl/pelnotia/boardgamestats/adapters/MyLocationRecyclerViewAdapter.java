/*
 * Binds locations into a RecyclerView that runs in several modes: plain browsing, single or
 * multiple selection, filter picking, and an editing mode entered by long press. The constructor
 * reads the screen width and density once, and each bound row uses them to decide whether the
 * last-play label fits and how far to indent the selection icon. Multiple-selection taps and the
 * filter header's all/none buttons both report the current selection to the listener. When the
 * selection covers every known location, the selected locations are left out of what gets
 * reported. Each row's popup menu sends delete, edit and tag actions to the database, to the
 * listener, or to a popup activity.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Location} and makes a call to the
 * specified {@link SelectableListFragment.OnSelectableListFragmentInteractionListener}.
 */
public class MyLocationRecyclerViewAdapter extends MultipleSelectableRecyclerViewAdapter {
    /**
     * Holds the activity passed to the constructor. It is used for the tagging check, some string
     * lookups, and starting the tag selector for a result, next to the base class's own activity
     * field.
     */
    private Activity mActivity;

    /**
     * Size of the allLocations list given to the constructor, or null when none was given. While
     * it is null, a selection is never treated as covering all locations.
     */
    private Integer allLocationsCount = null;

    /**
     * Display density from the default display's metrics, passed to setIndentWithAnimation when a
     * row's selection icon is indented or reset.
     */
    private float densityMultiplier;

    /**
     * Width from AppUtils.getDetailScreenWidth, compared against 380 when a row decides whether to
     * prefix the last-play label.
     */
    private int screenWidth;
    /**
     * Refreshed only in onCreateItemViewHolder, so rows rebound from recycled holders use the
     * value read when the last holder was created.
     */
    private boolean taggingActive;

    /**
     * The allLocations list is not stored; only its size is kept, for the all-selected checks.
     */
    public MyLocationRecyclerViewAdapter(Activity activity, ArrayList<? extends DataClass> items, SelectableListFragment.OnSelectableListFragmentInteractionListener listener, SelectableListFragment selectableListFragment, boolean isMultipleSelection, ArrayList<Long> playerIdsToKeep, boolean isFilterFragment, boolean isSelectionMode, List allLocations) {
        super(activity, items, Location.class, listener, selectableListFragment, isMultipleSelection, playerIdsToKeep, isFilterFragment, isSelectionMode);
        mActivity = activity;

        screenWidth = AppUtils.getDetailScreenWidth(this.activity, false);
        // getMetrics fills the fresh DisplayMetrics object in place; only its density is kept.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        densityMultiplier = displayMetrics.density;

        if (allLocations != null) {
            allLocationsCount = allLocations.size();
        }
    }

    @Override
    protected String getEmptyText() {
        // The filter list and the normal list show different hints when there is nothing to
        // display.
        if (mIsFilter) {
            return activity.getString(R.string.press_none_to_clear_the_location_filter);
        } else {
            return activity.getString(R.string.add_your_first_location_with_the_plus_button);
        }
    }

    @Override
    protected String getEmptyTitle() {
        if (mIsFilter) {
            return activity.getString(R.string.no_locations_to_select_from);
        } else {
            return activity.getString(R.string.no_locations_added_yet);
        }
    }

    /**
     * Adds nothing to the base count; it only delegates.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void handleSelection(DataClass item, boolean isCurrentlySelected) {
        if (item == null) {
            return;
        }

        if (mIsSelecting && mIsMultipleSelect) {
            // The new state is passed inverted. Example: an unselected item (false) asks for true,
            // and is added to mSelectedItems only if the call returns true. A selected item asks
            // for false and is removed only if the call returns false. Any other result leaves
            // mSelectedItems as it was.
            boolean valueWasSet = handleSelectionChanged(item, !isCurrentlySelected);
            //Remember this was inverted before calling setter
            if (valueWasSet && !isCurrentlySelected) {
                //Object was added, so add it to the selected items as well
                mSelectedItems.add(item);
            } else if (!valueWasSet && isCurrentlySelected) {
                //Object was removed so remove it from selected items as well
                mSelectedItems.remove(item);
            }
            notifyDataSetChanged();
            isDirty = true;
            if (mListener != null) {
                // Changes are reported straight away only when no filter button is shown to
                // confirm them later.
                if (!mSelectableListFragment.isShowFilterButton()) {
                    //The filter button is not shown so the user needs a way to escape, do it now
                    ArrayList finalSelectedItems = new ArrayList();
                    // Example: with allLocationsCount 5 and all 5 selected, none of the selected
                    // locations are copied, so the listener gets only the kept items, or an empty
                    // list.
                    if (allLocationsCount == null || mSelectedItems.size() < allLocationsCount) {
                        //Only add these items if not all locations are selected
                        finalSelectedItems.addAll(mSelectedItems);
                    }

                    if (selectedItemsToKeep != null) {
                        for (DataClass dc : selectedItemsToKeep) {
                            // contains relies on equals, so a kept item already present is
                            // skipped. An anonymous player is appended even when an equal entry is
                            // already there.
                            if (!finalSelectedItems.contains(dc)
                                    || (dc instanceof Player && ((Player) dc).getAnonymous())) {
                                //If the item doesn't exist in the finalSelectedItems, add it now
                                //If the item is an anonymous player, also add it now
                                finalSelectedItems.add(dc);
                            }
                        }
                    }

                    mListener.onSelectableListFragmentInteraction(mItemClass, finalSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                }
            }
        } else {
            super.handleSelection(item, isCurrentlySelected);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Read here so that holders created after tagging is switched on or off pick up the new
        // state.
        taggingActive = AppUtils.hasTagging(mActivity);
        // Only view type TYPE_ITEM is built here. Any other type throws, so a new row type needs its own
        // branch.
        if (viewType == TYPE_ITEM) { //The item
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_location, parent, false);
            return new ItemViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    @Override
    void setHeaderViewDetails(HeaderViewHolder holder) {
        int length = 0;
        int filteredLength = 0;
        length = mValues.size();
        // Only a null nameFilter means the full list here. An empty non-null filter still reads
        // the filtered list.
        filteredLength = (nameFilter == null ? mValues : mValuesFilteredOnName).size();

        String itemCountText;
        if (length == filteredLength) {
            itemCountText = String.format(activity.getString(length == 1 ? R.string.label_count_location_singular : R.string.label_count_location_plural), length);
        } else {
            itemCountText = String.format(activity.getString(length == 1 ? R.string.label_count_of_count_location_singular : R.string.label_count_of_count_location_plural), filteredLength, length);
        }

        if (isEditing()) {
            // In editing mode the number of edited items is appended, formatted for the default
            // locale.
            NumberFormat nf = NumberFormat.getNumberInstance();
            itemCountText += ", " + String.format(mActivity.getString(R.string.x_selected), nf.format(getEditingItems().size()));
        }
        holder.mItemCount.setText(itemCountText);
    }

    @Override
    void setItemViewDetails(final SelectableRecyclerViewAdapter.ItemViewHolder baseHolder, final DataClass selectableItem, boolean isSelected) {
        // The location is taken from the holder's mItem rather than from the selectableItem
        // argument.
        final ItemViewHolder holder = (ItemViewHolder) baseHolder;
        final Location location = (Location) holder.mItem;

        if (isSelected) {
            holder.mCheckmark.setVisibility(View.VISIBLE);
        } else {
            holder.mCheckmark.setVisibility(View.INVISIBLE);
        }

        holder.mNameView.setText(location.getName());
        // The overflow menu is hidden, but keeps its space, while selecting or editing.
        if (mIsSelecting || isEditing()) {
            holder.mMenuButton.setVisibility(View.INVISIBLE);
        } else {
            holder.mMenuButton.setVisibility(View.VISIBLE);
        }

        if (isEditing()) {
            // Background and selection icon show whether this location is among the edited items.
            // Clearing the long-click listener stops a long press from toggling items while
            // editing is on.
            if (getEditingItems().contains(location)) {
                holder.mView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorSelectionLightGrey)));
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_on));
            } else {
                holder.mView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background)));
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_off));
            }
            setIndentWithAnimation(holder.selectButton, true, densityMultiplier);
            baseHolder.mView.setOnLongClickListener(null);
        } else {
            //Reset in case it was previously selected
            holder.mView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background)));
            setIndentWithAnimation(holder.selectButton, false, densityMultiplier);
            if (!mIsFilter && !mIsSelecting) {
                // A long press starts editing if needed, toggles this location in the editing set,
                // tells the fragment about the new set and rebinds every row. Returning false
                // reports the long click as not consumed.
                baseHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AppUtils.provideHapticFeedback(view, false);
                        if (!isEditing()) {
                            setEditing(true);
                        }
                        if (getEditingItems().contains(location)) {
                            getEditingItems().remove(location);
                        } else {
                            getEditingItems().add(location);
                        }
                        if (mSelectableListFragment != null) {
                            mSelectableListFragment.editSelectionChanged(getEditingItems());
                        }
                        notifyDataSetChanged();
                        return false;
                    }
                });
            }
        }

        // Without a last play the row shows the no-plays text and clears the count.
        if (location.getLastPlay() == null) {
            holder.mLastPlayView.setText(R.string.no_plays);
            holder.mPlayCountView.setText("");
        } else {
            String lastPlay = AppUtils.formatRelativeDate(this.activity, location.getLastPlay(), false);
            // Below a width of 380 the bare relative date is shown without the label.
            if (screenWidth >= 380) {
                //Only display the label when the screen width permits it
                lastPlay = String.format(this.activity.getString(R.string.label_last_play), lastPlay);
            }

            //Show plays in the list view
            String playCount = String.format(this.activity.getString(location.getPlayCount() == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), location.getPlayCount());
            // The play string uses singular only for a count of exactly 1. For example, 0 and 2
            // both take plural. While selecting, this count replaces the last-play text and the
            // second field is emptied.
            if (mIsSelecting) {
                holder.mLastPlayView.setText(playCount);
                holder.mPlayCountView.setText("");
            } else {
                holder.mLastPlayView.setText(lastPlay);
                holder.mPlayCountView.setText(playCount);
            }
        }

        // Sends a one-item list holding this location with the EDIT action. The listener is not
        // null-checked on this path.
        holder.mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList selectedItems = new ArrayList();
                selectedItems.add(holder.mItem);
                mListener.onSelectableListFragmentInteraction(holder.mItem.getClass(), selectedItems, null, AppUtils.NavigationAction.EDIT);
            }
        });

        holder.mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new popup from the location context menu.
                PopupMenu menu = new PopupMenu(activity, view);
                menu.getMenuInflater().inflate(R.menu.context_location, menu.getMenu());

                MenuItem tagsItem = menu.getMenu().findItem(R.id.menu_tags);
                // The tags entry is hidden when tagging is off. The null check covers a menu
                // without that entry.
                if (tagsItem != null) {
                    if (!taggingActive) {
                        tagsItem.setVisible(false);
                    }
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_delete: {
                                // Asks for confirmation first. The delete action is wired to the
                                // negative button and cancel to the positive one.
                                new AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.alert_delete_title))
                                        .setMessage(activity.getString(R.string.alert_delete_location_text))
                                        .setNegativeButton(activity.getString(R.string.alert_delete_button), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // After a delete that returns non-null, deletions
                                                // are pushed to the cloud only when the syncer says
                                                // a sync is due. The row is then removed with
                                                // animation at its current adapter position.
                                                if (holder.mItem.deleteFromDatabase(activity, null) != null) { //deleting was succesful
                                                    if (AppUtils.getCloudSyncer(activity).shouldDoSync()) {
                                                        AppUtils.getCloudSyncer(activity).syncDeletedObjectsWithCloud(null);
                                                    }
                                                    removeAnimated(holder.getAdapterPosition());
                                                } else { //deletion was unsuccesful
                                                    // When the delete returns null, the row stays and an
                                                    // explanatory dialog is shown instead.
                                                    new AlertDialog.Builder(activity)
                                                            .setTitle(R.string.alert_cant_delete_location_title)
                                                            .setMessage(activity.getString(R.string.alert_cant_delete_location_text))
                                                            .setPositiveButton(R.string.alert_cancel_button, null).create().show();
                                                }
                                            }
                                        }).setPositiveButton(activity.getString(R.string.alert_cancel_button), null).create().show();
                                break;
                            }
                            case R.id.menu_edit: {
                                // Same one-item EDIT request as the row's edit button.
                                ArrayList selectedItems = new ArrayList();
                                selectedItems.add(holder.mItem);
                                mListener.onSelectableListFragmentInteraction(holder.mItem.getClass(), selectedItems, null, AppUtils.NavigationAction.EDIT);
                                break;
                            }
                            case R.id.menu_tags: {
                                // Opens the tag selector as an editor for this location only,
                                // identified by simple class name and uuid. No tags are
                                // preselected, and the filter flags are all off.
                                Intent intent = new Intent(mActivity, PopupActivity.class);
                                Bundle extras = new Bundle();
                                extras.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
                                extras.putString("dataClassName", holder.mItem.getClass().getSimpleName());
                                extras.putString("dataClassUuid", holder.mItem.getUuid());
                                extras.putBoolean("isEditor", true);
                                extras.putBoolean("isFilterAnd", false);
                                extras.putBoolean("isAdvanced", false);
                                extras.putBoolean("isNegative", false);
                                extras.putString("tagType", "Location");
                                extras.putLongArray("preselectedTagIds", new long[0]);
                                extras.putBoolean("isFilterPopup", false);
                                intent.putExtras(extras);
                                // The result comes back to the activity under request code ACTIVITY_RESULT_TAG_SELECTOR.
                                mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
                                break;
                            }
                        }
                        // Every menu click is reported as handled, including ids no case matches.
                        return true;
                    }
                });
                menu.show();
            }
        });

        // The tag strip is cleared before drawing, because a recycled view may still hold the
        // previous location's tags.
        if (taggingActive) {
            holder.mTagView.setVisibility(View.VISIBLE);
            holder.mTagView.removeAllViews();
            AppUtils.drawTagsInView(activity, location.getTags(), 0, holder.mTagView, holder.mTagView.densityMultiplier);
        } else {
            holder.mTagView.setVisibility(View.GONE);
        }
    }

    @Override
    void updateHeaderViewForFilter(HeaderViewHolder holder) {
        holder.mItemCount.setVisibility(View.GONE);

        holder.selectAllFilterButton.setVisibility(View.VISIBLE);
        holder.selectNoneFilterButton.setVisibility(View.VISIBLE);
        holder.selectAllFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons act only on what is visible: the whole list when the name filter is
                // null or empty, otherwise the name-filtered list.
                ArrayList<? extends DataClass> values = (nameFilter == null || nameFilter.length() == 0 ? mValues : mValuesFilteredOnName);
                for (DataClass index : values) {
                    // The contains check keeps select-all from adding an item twice.
                    if (!mSelectedItems.contains(index)) {
                        mSelectedItems.add(index);
                    }
                }
                notifyDataSetChanged();
                if (mListener != null) {
                    // Example: with allLocationsCount 8 and 8 selected, an empty list is reported.
                    // Otherwise the mSelectedItems list itself is passed on, not a copy.
                    ArrayList finalSelectedItems = (allLocationsCount != null && mSelectedItems.size() >= allLocationsCount ? new ArrayList<Location>() : mSelectedItems);
                    mListener.onSelectableListFragmentInteraction(mItemClass, finalSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                }
            }
        });
        holder.selectNoneFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<? extends DataClass> values = (nameFilter == null || nameFilter.length() == 0 ? mValues : mValuesFilteredOnName);
                // Selected items hidden by the name filter stay selected.
                for (DataClass index : values) {
                    mSelectedItems.remove(index);
                }
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                }
            }
        });
    }

    /**
     * Looks up the row views of the location layout by id once per holder. Each cast assumes the
     * layout declares that view type for the id.
     */
    public class ItemViewHolder extends SelectableRecyclerViewAdapter.ItemViewHolder {
        public final TextView mNameView;
        public final TextView mLastPlayView;
        public final TextView mPlayCountView;
        public final Button mEditButton;
        public final ImageView mCheckmark;
        public final ImageButton mMenuButton;
        public final BGSCollectionStatusView mTagView;
        public final ImageView selectButton;

        public ItemViewHolder(View view) {
            super(view);
            mNameView = (TextView) view.findViewById(R.id.locationName);
            mLastPlayView = (TextView) view.findViewById(R.id.lastPlay);
            mPlayCountView = (TextView) view.findViewById(R.id.playCount);
            mEditButton = (Button) view.findViewById(R.id.editButton);
            mCheckmark = (ImageView) view.findViewById(R.id.checkmark);
            mMenuButton = (ImageButton) view.findViewById(R.id.menuButton);
            mTagView = (BGSCollectionStatusView) view.findViewById(R.id.tagView);
            selectButton = (ImageView) view.findViewById(R.id.selectButton);
        }

    }
}
