/*
 * Shows a list of DataClass records in a RecyclerView as a header row, then either the items or an
 * "empty" row, then a footer, while tracking which records the user has selected. Subclasses
 * supply the item rows, the header details and the empty-state texts; this base class maps adapter
 * positions to list indices, applies the name filter, wires the sort controls and runs single or
 * multiple selection. Every selection change is reported to the listener as a NavigationAction.
 * The full list, the filtered list and the selection lists are shared state, and each change is
 * followed by notifyDataSetChanged or a narrower notify call so rows are rebound.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;

public abstract class SelectableRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    /**
     * View types returned by getItemViewType; position 0 is always the header and the last
     * position is always the footer.
     */
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_EMPTY = -1;

    /**
     * TYPE_ITEM rows are built by the subclass through onCreateItemViewHolder, because
     * onCreateViewHolder sends every type it does not handle there.
     */
    protected static final int TYPE_ITEM = 1;
    protected static final int TYPE_FOOTER = 2;

    protected final SelectableListFragment mSelectableListFragment;
    /**
     * setValues stores the list it is given rather than a copy, so removeAnimated and
     * moveSelectedItemsToTop change the caller's list as well.
     */
    protected ArrayList<DataClass> mValues; // Data in the list
    /**
     * Records from the current list whose ids were asked to be selected, plus any the user picks;
     * onBindViewHolder compares against it to mark rows as selected.
     */
    protected ArrayList<DataClass> mSelectedItems;
    /**
     * Selected ids that have no matching record in the current list; updateItems merges them back
     * so they are not lost when the list is replaced.
     */
    protected ArrayList<Long> otherSelectedIds;
    /**
     * Only rebuilt when setNameFilter gets a non-null filter, and only read while nameFilter is
     * non-empty.
     */
    protected ArrayList<DataClass> mValuesFilteredOnName;
    protected final SelectableListFragment.OnSelectableListFragmentInteractionListener mListener;
    protected final boolean mIsSelecting;
    protected final boolean mIsFilter;
    protected final Activity activity;
    protected Class mItemClass;
    protected String nameFilter = null;

    /**
     * Number of records shown per adapter row; values above 1 make getItem, getItemInGroup and
     * getItemCount work in rows of that many records.
     */
    public int itemGroupSize = 1;

    protected final boolean mIsMultipleSelect;

    /**
     * Set by user selection changes (row taps, select all, select none) and never reset here.
     */
    boolean isDirty = false;

    /**
     * Filled by subclasses in setSelectedItemsToKeep; these records are sent to the listener along
     * with the user's selection.
     */
    protected ArrayList<DataClass> selectedItemsToKeep;

    public SelectableRecyclerViewAdapter(
            Activity context,
            ArrayList<? extends DataClass> items,
            Class itemClass,
            SelectableListFragment.OnSelectableListFragmentInteractionListener listener,
            SelectableListFragment selectableListFragment,
            boolean isSelecting,
            ArrayList<Long> selectedIds,
            boolean isMultipleSelect,
            boolean isFilter) {
        activity = context;
        mListener = listener;
        mSelectableListFragment = selectableListFragment;
        mIsSelecting = isSelecting;
        mIsMultipleSelect = isMultipleSelect;
        mIsFilter = isFilter;
        mItemClass = itemClass;
        // Values must be set before the selection lists, and setValues also rebuilds the
        // fragment's index for the new list.
        setValues(items);
        ArrayList<DataClass> itemsToSave = setSelectedItemsLists(items, selectedIds);

        if (!mSelectableListFragment.isMapping()) {
            // The initial selection, including the records to keep, is announced as
            // SELECTION_STARTED unless the fragment is in mapping mode.
            mListener.onSelectableListFragmentInteraction(mItemClass, itemsToSave, null, AppUtils.NavigationAction.SELECTION_STARTED);
        }

    }

    /**
     * Splits the requested ids into records found in items and ids with no match. For example, ids
     * [3, 8] against records with ids 3 and 5 give mSelectedItems = [record 3] and
     * otherSelectedIds = [8]. Returns the found records followed by selectedItemsToKeep, which is
     * what gets reported to the listener.
     */
    private ArrayList<DataClass> setSelectedItemsLists(ArrayList<? extends DataClass> items, ArrayList<Long> selectedIds) {

        mSelectedItems = new ArrayList<>();

        otherSelectedIds = new ArrayList<>();

        // A null or empty id list leaves both selection lists empty.
        if (selectedIds != null && selectedIds.size() > 0) {
            otherSelectedIds.addAll(selectedIds);
            for (DataClass dc : items) {
                if (dc != null && selectedIds.contains(dc.getId())) {
                    mSelectedItems.add(dc);
                    otherSelectedIds.remove(dc.getId());
                }
            }
        }

        selectedItemsToKeep = new ArrayList<>();
        // Subclass hook; it runs after mSelectedItems is rebuilt, so overrides can use the fresh
        // selection.
        setSelectedItemsToKeep();


        ArrayList<DataClass> itemsToSave = new ArrayList<>();
        itemsToSave.addAll(mSelectedItems);
        if (selectedItemsToKeep != null) {
            itemsToSave.addAll(selectedItemsToKeep);
        }

        return itemsToSave;
    }

    /**
     * Makes a radio button report its sort option: the option is stored under the sort_key tag
     * that onClick reads, and the button is checked only when it matches the current sort.
     */
    private void updateSelector(RadioButton filterButton, AppUtils.SortOption sortOption, @NonNull AppUtils.SortOption currentSortOption) {
        filterButton.setOnClickListener(this);
        filterButton.setTag(R.id.sort_key, sortOption);
        filterButton.setChecked(sortOption == currentSortOption);
    }

    /**
     * Hook for subclasses to fill selectedItemsToKeep; the base version adds nothing.
     */
    protected void setSelectedItemsToKeep() {    }

    /**
     * Hook letting subclasses accept a record that the name match rejected; filterList passes the
     * already normalized filter text.
     */
    protected boolean applyExtraFilter(DataClass dc, String filterName) {
        return false;
    }

    protected void applyNameFilter(String filterName) {
        mValuesFilteredOnName = filterList(mValues, filterName);
    }

    /**
     * Text shown in the empty row when the list holds no records.
     */
    protected abstract String getEmptyTitle();

    protected abstract String getEmptyText();

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // getItem returns null when the position lies past the end of the list; such rows are
            // left unbound.
            final DataClass item = getItem(position);
            if (item != null) {
                itemHolder.mItem = item;
                // The selected state is captured at bind time and passed to handleSelection on
                // tap; every selection change calls notifyDataSetChanged, so rows are rebound and
                // the captured value is refreshed.
                final boolean isSelected = mIsSelecting && mSelectedItems.contains(item);
                setItemViewDetails(itemHolder, item, isSelected);
                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleSelection(item, isSelected);
                    }
                });
            }
        } else if (holder instanceof EmptyViewHolder) {
            final EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            emptyHolder.mEmptyTitle.setText(getEmptyTitle());
            emptyHolder.mEmptyText.setText(getEmptyText());
        } else if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder hvHolder = (HeaderViewHolder) holder;
            setHeaderViewDetails(hvHolder);

            // Select all and select none appear only for GamesFragment lists in multiple-selection
            // mode, and they replace the item count in the header.
            if (mIsSelecting && mIsMultipleSelect && mSelectableListFragment instanceof GamesFragment) {
                hvHolder.mItemCount.setVisibility(View.INVISIBLE);
                hvHolder.selectAllFilterButton.setVisibility(View.VISIBLE);
                hvHolder.selectNoneFilterButton.setVisibility(View.VISIBLE);

                hvHolder.selectAllFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the rows visible under the current name filter are added; the
                        // contains check keeps an already selected record from being added twice.
                        for (DataClass dc : getVisibleItems()) {
                            if (!mSelectedItems.contains(dc)) {
                                mSelectedItems.add(dc);
                            }
                        }
                        notifyDataSetChanged();
                        isDirty = true;
                        // When the fragment shows its own filter button the change is not reported
                        // here; submitSelection sends the same SELECTION_CHANGED message on
                        // demand.
                        if (mListener != null && !mSelectableListFragment.isShowFilterButton()) {
                            mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                        }
                    }
                });

                hvHolder.selectNoneFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes only the visible records, so records hidden by the name filter
                        // stay selected.
                        for (DataClass dc : getVisibleItems()) {
                            mSelectedItems.remove(dc);
                        }
                        notifyDataSetChanged();
                        isDirty = true;
                        if (mListener != null && !mSelectableListFragment.isShowFilterButton()) {
                            mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
                        }
                    }
                });
            }

            // In filter mode the header gets the selection colour and the subclass can adjust it
            // through updateHeaderViewForFilter.
            if (mSelectableListFragment.isFilter()) {
                hvHolder.mView.setBackgroundResource(R.color.colorSelection);
                updateHeaderViewForFilter(hvHolder);
            }

            setSortButton(hvHolder);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;

        // The header layout comes from headerLayoutResId so subclasses can use their own header;
        // the empty and footer layouts are fixed.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutResId(), parent, false);
            result = new HeaderViewHolder(view);
        } else if (viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_empty, parent, false);
            result = new EmptyViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_empty_footer, parent, false);
            result = new EmptyFooterViewHolder(view);
        } else {
            result = onCreateItemViewHolder(parent, viewType);
        }
        return result;
    }

    public boolean isPositionHeader(int position) {
        return position == 0;
    }

    public int headerLayoutResId() {
        return R.layout.fragment_list_header;
    }

    /**
     * position is an adapter position, so position - 1 is the list index because of the header
     * row. Under a name filter the record is removed from both the full and the filtered list; an
     * index past the filtered list removes nothing. The header is always refreshed afterwards so
     * its item count stays current.
     */
    public void removeAnimated(int position) {
        if (nameFilter == null) {
            mValues.remove(position - 1);
            notifyItemRemoved(position);
        } else {
            if (mValuesFilteredOnName.size() > (position - 1)) {
                mValues.remove(mValuesFilteredOnName.get(position - 1));
                mValuesFilteredOnName.remove(position - 1);

                notifyItemRemoved(position);
            }
        }
        notifyItemChanged(0);
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Sends the current mSelectedItems as SELECTION_CHANGED, without the records to keep that
     * handleSelection adds.
     */
    public void submitSelection() {
        mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, AppUtils.NavigationAction.SELECTION_CHANGED);
    }

    /**
     * The text matched by filterList; subclasses can override it to search on something other than
     * the name.
     */
    String searchableName(DataClass item) {
        return item.getName();
    }


    /**
     * Keeps the records whose normalized searchable name contains the filter text, or that
     * applyExtraFilter accepts, in their original order. The filter text is compared as given, so
     * callers pass it already normalized, as setNameFilter does. An empty filter text matches
     * every name.
     */
    ArrayList<DataClass> filterList(List<? extends DataClass> items, String nameFilter) {
        final String filterCompare = nameFilter;
        ArrayList<DataClass> newValues = new ArrayList<DataClass>();

        for (DataClass dc : items) {
            if (AppUtils.normalizedString(searchableName(dc)).contains(filterCompare)) {
                newValues.add(dc);
            } else if (applyExtraFilter(dc, filterCompare)) {
                newValues.add(dc);
            }
        }

        return newValues;
    }

    /**
     * A null filter shows the full list again; either way the fragment's index is rebuilt for the
     * list now shown before the rows are redrawn.
     */
    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
        if (nameFilter != null) {
            applyNameFilter(AppUtils.normalizedString(nameFilter));
            mSelectableListFragment.createIndex(mValuesFilteredOnName);
        } else {
            mSelectableListFragment.createIndex(mValues);
        }

        notifyDataSetChanged();
    }

    public String getNameFilter() {
        return nameFilter;
    }

    /**
     * Maps an adapter position to the first record of that row. Without grouping, position 1 maps
     * to index 0 because of the header. With itemGroupSize 3, position 2 maps to (2 - 1) * 3 = 3,
     * the first record of the second row. Returns null when that index is past the end of the
     * shown list.
     */
    public DataClass getItem(final int position) {
        final int item = (itemGroupSize > 1) ? ((position - 1) * itemGroupSize): position - 1;
        if ((nameFilter == null) || (nameFilter.isEmpty())) {
            if (mValues.size() > item) {
                return mValues.get(item);
            }
        } else {
            if (mValuesFilteredOnName.size() > item) {
                return mValuesFilteredOnName.get(item);
            }
        }
        return null;
    }

    /**
     * Returns the record at offset pos within the row at the given position; with itemGroupSize 3,
     * position 2 and pos 1 give index 3 + 1 = 4. Returns null past the end of the list, as happens
     * in a last row that is only partly filled.
     */
    public DataClass getItemInGroup(final int position, final int pos) {
        final int item = (itemGroupSize > 1) ? ((position - 1) * itemGroupSize) : (position - 1);
        if ((nameFilter == null) || (nameFilter.isEmpty())) {
            if (mValues.size() > item + pos) {
                return mValues.get(item + pos);
            }
        } else {
            if (mValuesFilteredOnName.size() > item + pos) {
                return mValuesFilteredOnName.get(item + pos);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list while a non-empty name filter is set, otherwise the full list.
        int result = ((nameFilter == null) || (nameFilter.length() == 0)) ? mValues.size() : mValuesFilteredOnName.size();

        // Only an empty full list adds the empty row; a full list of 0 records gives 0 + 1 + 2 = 3
        // positions: header, empty row and footer.
        if (mValues.size() == 0) {
            // Show empty text
            result++;
        } else {
            // Account for item group size (for example horizontal layouts with multiple items per row)
            if (itemGroupSize > 1) {
                // Rounds up to whole rows: 7 records with itemGroupSize 3 give 7 / 3 = 2 rows plus
                // 1 for the remainder, so 3 rows and 5 positions with the header and footer.
                result = (result / itemGroupSize) + ((result % itemGroupSize) == 0 ? 0 : 1);
            }
        }
        return result + 2; // Show header and footer
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same list choice as getItemCount, so the empty row appears when the shown list
        // has no records.
        int numItems = ((nameFilter == null || nameFilter.isEmpty()) ? mValues : mValuesFilteredOnName).size();
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else if ((position == 1) && (numItems == 0)) {
            return TYPE_EMPTY;
        }
        // Checked after the empty case, so in an empty list position 1 is the empty row and
        // position 2 the footer.
        if (position == getItemCount() -1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onClick(View view) {
        // Only radio buttons carrying a sort_key tag, as set by updateSelector, change the sort;
        // other clicks routed here are ignored.
        if (view instanceof RadioButton) {
            if (view.getTag(R.id.sort_key) != null) {
                mSelectableListFragment.sortChanged((AppUtils.SortOption) view.getTag(R.id.sort_key));
            }
        }
    }

    /**
     * Looks up every header control by id; findViewById returns null for ids missing from the
     * inflated layout, which is why setSortButton checks sortButtonLayout before using it.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mItemCount;
        public final TextView sortButtonText;

        public final ImageView sortDropwdownImage;
        public final View sortButtonLayout;
        public final RadioGroup playersFilterGroup;

        public final RadioButton filterAny;

        public final RadioButton filterAll;

        public final RadioButton filterOnly;
        public final RadioButton filterExactly;
        public final TextView filterExplanation;

        public final Button clearFilterButton;

        public final Button selectAllFilterButton;
        public final Button selectNoneFilterButton;
        public final ImageButton contextSettingsButton;
        public final ImageButton randomizeButton;
        public final Button actionButton;
        public final ProgressBar mProgressBar;

        public final ProgressBar mGameLoadProgressBar;

        public HeaderViewHolder(final View view) {
            super(view);
            mView = view;
            mItemCount = (TextView) view.findViewById(R.id.itemCount);
            sortButtonText = (TextView) view.findViewById(R.id.sortButtonText);
            sortDropwdownImage = (ImageView) view.findViewById(R.id.sortDropwdownImage);
            sortButtonLayout = view.findViewById(R.id.sortButtonLayout);
            playersFilterGroup = (RadioGroup) view.findViewById(R.id.playersFilterGroup);

            filterAny = (RadioButton) view.findViewById(R.id.radioFilterAny);

            filterAll = (RadioButton) view.findViewById(R.id.radioFilterAll);

            filterOnly = (RadioButton) view.findViewById(R.id.radioFilterOnly);
            filterExactly = (RadioButton) view.findViewById(R.id.radioFilterExactly);
            filterExplanation = (TextView) view.findViewById(R.id.playersFilterExplanation);

            clearFilterButton = (Button) view.findViewById(R.id.clearFilterButton);
            selectAllFilterButton = (Button) view.findViewById(R.id.selectAllFilterButton);
            selectNoneFilterButton = (Button) view.findViewById(R.id.selectNoneFilterButton);
            contextSettingsButton = (ImageButton) view.findViewById(R.id.settingsButton);
            randomizeButton = (ImageButton) view.findViewById(R.id.randomizeButton);
            actionButton = (Button) view.findViewById(R.id.actionButton);
            mProgressBar = (ProgressBar) view.findViewById(R.id.loadingBar);
            mGameLoadProgressBar = (ProgressBar) view.findViewById(R.id.gameLoadProgress);
        }

    }

    /**
     * Replaces the list while keeping the selection: ids of selected records and of earlier
     * unmatched ids are merged into one set, so duplicates drop out, then matched against the new
     * records. Ids that are gone end up in otherSelectedIds and are kept. After the call
     * mSelectedItems refers to the returned list, which also holds selectedItemsToKeep. notify
     * only controls whether the listener hears SELECTION_STARTED; the rows are always redrawn.
     */
    public void updateItems(ArrayList<? extends DataClass> items, boolean notify) {
        // Now, either reset the already selected items

        // or unselect already selected items which do not (longer) exist
        HashSet<Long> selectedIds = new HashSet<>();
        for (DataClass dc : mSelectedItems) {
            selectedIds.add(dc.getId());
        }

        selectedIds.addAll(otherSelectedIds);

        ArrayList<DataClass> itemsToSave = mSelectedItems = setSelectedItemsLists(items, new ArrayList<>(selectedIds));

        if (!mSelectableListFragment.isMapping() && notify)  {
            mListener.onSelectableListFragmentInteraction(mItemClass, itemsToSave, null, AppUtils.NavigationAction.SELECTION_STARTED);
        }

        // The new values are stored after the selection is rebuilt, and setValues rebuilds the
        // fragment's index for them.
        setValues(items);

        notifyDataSetChanged();
    }

    protected void setValues(ArrayList<? extends DataClass> items) {
        mValues = (ArrayList<DataClass>) items;

        // Create new indices
        mSelectableListFragment.createIndex(mValues);
    }

    // Update the details of the filter explanation text
    void updateFilterExplanation(@NonNull FilterSettings filterSettings, @NonNull TextView filterExplanation) {
        // Picks one of four explanations from two flags: and plus exact gives "exactly", and alone
        // gives "all", exact alone gives "only", and neither gives "any".
        if (filterSettings.isAndPlayerFilter()) {
            if (filterSettings.isExactPlayerFilter())
                filterExplanation.setText(R.string.player_filter_exactly_explanation);
            else
                filterExplanation.setText(R.string.player_filter_all_explanation);
        } else if (filterSettings.isExactPlayerFilter()) {
            filterExplanation.setText(R.string.player_filter_only_explanation);
        } else {
            filterExplanation.setText(R.string.player_filter_any_explanation);
        }
    }

    abstract void setHeaderViewDetails(@NonNull HeaderViewHolder hvHolder);

    /**
     * Subclasses draw one record; isSelected is already false when the list is not in selecting
     * mode.
     */
    abstract void setItemViewDetails(ItemViewHolder holder, DataClass item, boolean isSelected);

    void updateHeaderViewForFilter(@NonNull HeaderViewHolder hvHolder) {}

    /**
     * Sets the label and arrow of the sort control and wires its clicks; a header layout without
     * sortButtonLayout gets no sort control.
     */
    void setSortButton(@NonNull final HeaderViewHolder hvHolder) {
        final AppUtils.SortOption currentSort = mSelectableListFragment.currentSort();

        if (hvHolder.sortButtonLayout != null) {

            // The arrow shows the actual direction: the reversed flag is compared with the sort's
            // default direction. MOST_PLAYS defaults to large-to-small, so an unreversed
            // MOST_PLAYS gives true != false... reversed false versus default true yields true and
            // the down arrow, while an unreversed ALPHABETICAL gives false and the up arrow.
            boolean currentSortReversed = mSelectableListFragment.currentSortReversed() != defaultSortLargeToSmallForSortMode(currentSort);

            // ALPHABETICAL and RECENT_PLAY have their own labels; any other sort option is
            // labelled as most plays.
            hvHolder.sortButtonText.setText((currentSort == AppUtils.SortOption.ALPHABETICAL) ? activity.getString(R.string.sort_alphabetical) : (currentSort == AppUtils.SortOption.RECENT_PLAY) ? activity.getString(R.string.sort_recent_play) : activity.getString(R.string.sort_most_plays));
            hvHolder.sortDropwdownImage.setImageDrawable(ContextCompat.getDrawable(activity,
                    (currentSortReversed) ? R.drawable.sort_down : R.drawable.sort_up));
            hvHolder.sortDropwdownImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverses the direction and reapplies the sort that was current when the
                    // header was bound.
                    mSelectableListFragment.reverseSort();
                    mSelectableListFragment.sortChanged(currentSort);
                }
            });

            View.OnClickListener dropDownListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(activity, hvHolder.sortButtonLayout);
                    popupMenu.getMenuInflater().inflate(R.menu.selectable_list_sort, popupMenu.getMenu());

                    // check the currently selected item
                    popupMenu.getMenu().setGroupCheckable(0, true, true);

                    AppUtils.SortOption mCurrentSort = mSelectableListFragment.currentSort();

                    MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);

                    for (int idx = 0; idx < popupMenu.getMenu().size(); idx++) {
                        MenuItem menuItem = popupMenu.getMenu().getItem(idx);
                        if ((menuItem.getItemId() == R.id.sort_alpha) && (mCurrentSort == AppUtils.SortOption.ALPHABETICAL)) {
                            menuItem.setChecked(true);
                        } else if ((menuItem.getItemId() == R.id.sort_recent) && (mCurrentSort == AppUtils.SortOption.RECENT_PLAY)) {
                            menuItem.setChecked(true);
                        } else if ((menuItem.getItemId() == R.id.sort_most) && (mCurrentSort == AppUtils.SortOption.MOST_PLAYS)) {
                            menuItem.setChecked(true);
                        }
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Read again at click time, so a sort changed since the menu opened is
                            // compared correctly.
                            AppUtils.SortOption mCurrentSort = mSelectableListFragment.currentSort();

                            switch (item.getItemId()) {
                                case R.id.sort_alpha:
                                    // Picking the sort already in use does nothing; only the
                                    // toggle entry reverses the direction of the current sort.
                                    if (mCurrentSort != AppUtils.SortOption.ALPHABETICAL) {
                                        mSelectableListFragment.sortChanged(AppUtils.SortOption.ALPHABETICAL);
                                    }
                                    break;

                                case R.id.sort_toggle:
                                    mSelectableListFragment.reverseSort();
                                    mSelectableListFragment.sortChanged(mCurrentSort);
                                    break;

                                case R.id.sort_most:
                                    if (mCurrentSort != AppUtils.SortOption.MOST_PLAYS) {
                                        mSelectableListFragment.sortChanged(AppUtils.SortOption.MOST_PLAYS);
                                    }
                                    break;

                                case R.id.sort_recent:
                                    if (mCurrentSort != AppUtils.SortOption.RECENT_PLAY) {
                                        mSelectableListFragment.sortChanged(AppUtils.SortOption.RECENT_PLAY);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            return true;
                        }
                    });

                    popupMenu.show();
                }
            };

            hvHolder.sortButtonLayout.setOnClickListener(dropDownListener);
        }
    }

    /**
     * True only for RECENT_PLAY and MOST_PLAYS, which list larger values first by default; every
     * other option, and null, gives false.
     */
    public boolean defaultSortLargeToSmallForSortMode(AppUtils.SortOption so) {
        return Arrays.asList(AppUtils.SortOption.RECENT_PLAY, AppUtils.SortOption.MOST_PLAYS).contains(so);
    }

    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final TextView mEmptyTitle;
        public final TextView mEmptyText;

        public EmptyViewHolder(final View view) {
            super(view);
            mEmptyTitle = (TextView) view.findViewById(R.id.emptyTitle);
            mEmptyText = (TextView) view.findViewById(R.id.emptyText);
        }

    }

    public final class EmptyFooterViewHolder extends RecyclerView.ViewHolder {

        public EmptyFooterViewHolder(final View view) {
            super(view);
        }

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public DataClass mItem;

        public ItemViewHolder(final View view) {
            super(view);
            mView = view;
        }

    }

    /**
     * Returns the list itself, not a copy, so callers looping over it must not add or remove
     * records while doing so.
     */
    public ArrayList<DataClass> getVisibleItems() {
        if (nameFilter == null || nameFilter.isEmpty()) {
            return mValues;
        }
        return mValuesFilteredOnName;
    }

    /**
     * Walks the list from the end so removals do not shift the indices still to visit, and inserts
     * each hit at the front so the selected records keep their order. For [A, B, C, D] with B and
     * D selected the list becomes [B, D, A, C] and 2 is returned. The filtered list is not touched
     * and no notify call is made, so the caller redraws.
     */
    public int moveSelectedItemsToTop() {
        // Move selected players to top of list (maintaining order)
        ArrayList<DataClass> selectedPlayersToTop = new ArrayList<>();
        for (int idx = mValues.size() - 1; idx >= 0; idx--) {
            if (mSelectedItems.contains(mValues.get(idx))) {
                selectedPlayersToTop.add(0, mValues.get(idx));
                mValues.remove(idx);
            }
        }
        mValues.addAll(0, selectedPlayersToTop);

        return selectedPlayersToTop.size();
    }

    /**
     * In multiple-selection mode a tap toggles the record; otherwise the tap replaces the whole
     * selection with this one record and reports it as SELECTED when selecting, or as VIEW when
     * just browsing. A null record is ignored.
     */
    public void handleSelection(DataClass dc, final boolean isPreviouslySelected) {
        if (dc == null) {
            return;
        }

        if (mIsSelecting && mIsMultipleSelect) {
            // Check if game should be added
            boolean isNowSelected = handleSelectionChanged(dc, !isPreviouslySelected);

            if ((isNowSelected) && (!isPreviouslySelected)) {
                mSelectedItems.add(dc);
            } else if ((!isNowSelected) && (isPreviouslySelected)){
                mSelectedItems.remove(dc);
            }

            notifyDataSetChanged();
            isDirty = true;

            if (mListener != null && !mSelectableListFragment.isShowFilterButton()) {
                // Reports a new list so the listener does not receive mSelectedItems itself, and
                // adds the records to keep that are not already selected.
                ArrayList<DataClass> selectedItemsToSave = new ArrayList<>();
                selectedItemsToSave.addAll(mSelectedItems);
                if (selectedItemsToKeep != null) {
                    for (DataClass dc1 : selectedItemsToKeep) {
                        if (!selectedItemsToSave.contains(dc1)) {
                            selectedItemsToSave.add(dc1);
                        } else if (dc1 instanceof Player && ((Player)dc1).getAnonymous()) {
                            // Anonymous players must be kept, even if already selected.
                            selectedItemsToSave.add(dc1);
                        }
                    }
                }

                mListener.onSelectableListFragmentInteraction(mItemClass, selectedItemsToSave, null, AppUtils.NavigationAction.SELECTION_CHANGED);
            }
        } else {
            mSelectedItems.clear();
            mSelectedItems.add(dc);

            if (mListener != null) {
                mListener.onSelectableListFragmentInteraction(mItemClass, mSelectedItems, null, mIsSelecting ? AppUtils.NavigationAction.SELECTED : AppUtils.NavigationAction.VIEW);
            }
        }

    }

    /**
     * Hook for subclasses to accept or refuse a selection change; the base version accepts the
     * requested state as is.
     */
    protected boolean handleSelectionChanged(DataClass item, boolean isSelected) {
      return isSelected;
    };

}
