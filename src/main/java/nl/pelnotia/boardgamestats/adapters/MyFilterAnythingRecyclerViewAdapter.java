/*
 * Drives a filter list in a RecyclerView where row 0 clears the selection and each following row
 * toggles one entry of possibleItems in the shared selectedItems list. While subItemsBaseItem is
 * selected, its subItems are shown with their own layout directly below it, and getItemViewType,
 * getItemCount, onBindViewHolder and the click handler each repeat the same position arithmetic to
 * map an adapter position back to a list index. Flags choose between single choice, free multiple
 * choice and a contiguous range starting at selectionFromItem. Each click edits selectedItems in
 * place, calls notifyDataSetChanged so all rows rebind, then calls
 * FilterAnythingFragment.updateResult.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.FilterAnythingFragment;

public class MyFilterAnythingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told through updateResult after every selection change.
     */
    private final FilterAnythingFragment filterAnythingFragment;
    private Activity mActivity;
    private String emptySelectionLabel;
    /**
     * Display order; list index i appears at adapter position i + 1, moved down by the sub item
     * count when it comes after an expanded base item.
     */
    private ArrayList<String> possibleItems;
    /**
     * The same list object the caller passed in, edited in place by the click handlers; it can
     * also hold sub item entries that are not in possibleItems.
     */
    private ArrayList<String> selectedItems;
    /**
     * Drawable resource ids parallel to possibleItems; a null list, a null entry or 0 shows no
     * icon.
     */
    private ArrayList<Integer> possibleItemImageIds;
    private String filterTitle;

    /**
     * Selecting this item expands subItems below it; null turns sub items off.
     */
    private String subItemsBaseItem;
    /**
     * Index 0 works as the default choice and is re-added whenever no other sub item stays
     * selected.
     */
    private ArrayList<String> subItems;
    private ArrayList<Integer> subItemImageIds;

    private boolean isMultipleSelect;
    private boolean isContinuousSelect;
    /**
     * In continuous mode, the list index where ranges start; items before it act as single choices
     * that replace any range.
     */
    private int selectionFromItem;

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SUB_ITEM = 2;

    public MyFilterAnythingRecyclerViewAdapter(Activity activity, FilterAnythingFragment filterAnythingFragment, String emptySelectionLabel, ArrayList<String> possibleItems, ArrayList<Integer> possibleItemImageIds, String subItemsBaseItem, ArrayList<String> subItems, ArrayList<Integer> subItemImageIds, ArrayList<String> selectedItems, boolean isMultipleSelect, boolean isContinuousSelect, int selectionFromItem) {
        this.mActivity = activity;
        this.filterAnythingFragment = filterAnythingFragment;
        // Without a label, the R.string.any resource is used.
        this.emptySelectionLabel = emptySelectionLabel != null ? emptySelectionLabel : activity.getString(R.string.any);
        this.possibleItems = possibleItems;
        this.possibleItemImageIds = possibleItemImageIds;
        this.subItemsBaseItem = subItemsBaseItem;
        this.subItems = subItems;
        this.subItemImageIds = subItemImageIds;
        this.selectedItems = selectedItems;
        this.isMultipleSelect = isMultipleSelect;
        this.isContinuousSelect = isContinuousSelect;
        this.selectionFromItem = selectionFromItem;
    }

    /**
     * Returns the entries of l1 that l2 contains, in l1's order with duplicates kept; either list
     * being null gives an empty result, so callers test size() == 0 for no overlap.
     */
    private List<String> objectsInBoth(List<String> l1, List<String> l2) {
        List<String> both = new ArrayList<String>();
        if(l1 == null || l2 == null) return both;
        for(String string: l1) {
            if(l2.contains(string)){
                both.add(string);
            }
        }
        return both;
    }

    public class FilterItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView itemLabel;
        public final ImageView mCheckmark;
        public final ImageView filterIcon;

        public FilterItemViewHolder(View view) {
            super(view);
            mView = view;
            itemLabel = (TextView) view.findViewById(R.id.filterLabel);
            mCheckmark = (ImageView) view.findViewById(R.id.checkmark);
            filterIcon = (ImageView) view.findViewById(R.id.filterIcon);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the clear row and never a sub item. subItemStartPosition is the adapter
        // position of the base item itself, so sub items take the positions just after it; e.g.
        // possibleItems [A, B, C] with base B and three sub items puts A at 1, B at 2, sub items
        // at 3 to 5 and C at 6.
        if (position > 0 && subItemsBaseItem != null && selectedItems.contains(subItemsBaseItem)) {
            int subItemStartPosition = possibleItems.indexOf(subItemsBaseItem) + 1;
            if (position > subItemStartPosition && position <= subItemStartPosition + subItems.size()) {
                return TYPE_SUB_ITEM;
            }
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            // Both layouts share FilterItemViewHolder, so binding expects filterLabel, checkmark
            // and filterIcon in each.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_filter_item, parent, false);
            return new FilterItemViewHolder(view);
        } else if (viewType == TYPE_SUB_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_filter_sub_item, parent, false);
            return new FilterItemViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FilterItemViewHolder itemHolder = null;
        if (holder instanceof FilterItemViewHolder) {
            itemHolder = (FilterItemViewHolder) holder;
        } else {
            return;
        }
        // Clear row: checked only when no entry of possibleItems is selected; selected sub items
        // alone do not uncheck it.
        if (position == 0) {
            itemHolder.itemLabel.setText(emptySelectionLabel);
            if (objectsInBoth(selectedItems, possibleItems).size() == 0) {
                itemHolder.mCheckmark.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mCheckmark.setVisibility(View.INVISIBLE);
            }
            itemHolder.filterIcon.setVisibility(View.GONE);
            itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empties the whole list, sub items included.
                    selectedItems.clear();

                    notifyDataSetChanged();
                    filterAnythingFragment.updateResult();
                }
            });
            return;
        }
        // Default mapping skips the clear row; the block below sends sub item rows into subItems
        // and pulls later main rows back by the sub item count, e.g. position 6 in the example
        // above gives 5 - 3 = 2, which is C.
        int itemPosition = position - 1;
        List<String> possibleItemsList = possibleItems;
        List<Integer> possibleItemImageIdsList = possibleItemImageIds;

        if (subItemsBaseItem != null && selectedItems.contains(subItemsBaseItem)) {
            int subItemStartPosition = possibleItems.indexOf(subItemsBaseItem) + 1;
            if (position > subItemStartPosition) {
                if (position <= subItemStartPosition + subItems.size()) {
                    possibleItemsList = subItems;
                    possibleItemImageIdsList = subItemImageIds;
                    itemPosition = position - subItemStartPosition - 1;
                } else { // Is not sub item
                    itemPosition = itemPosition - subItems.size();
                }
            }
        }


        final String item = possibleItemsList.get(itemPosition);
        // Sub item rows read subItemImageIds at the same index as their label.
        final Integer imageId = possibleItemImageIdsList == null ? null : possibleItemImageIdsList.get(itemPosition);
        itemHolder.itemLabel.setText(item);
        if (imageId != null && imageId != 0) {
            itemHolder.filterIcon.setVisibility(View.VISIBLE);
            itemHolder.filterIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, imageId));
        } else {
            itemHolder.filterIcon.setVisibility(View.GONE);
        }
        if (selectedItems.contains(item)) {
            itemHolder.mCheckmark.setVisibility(View.VISIBLE);
        } else {
            itemHolder.mCheckmark.setVisibility(View.INVISIBLE);
        }
        // The listener keeps the position from bind time; it stays correct because every change
        // calls notifyDataSetChanged, which rebinds the rows.
        itemHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the bind-time mapping to find which list and index was clicked.
                int selectedPosition = position - 1;
                if (subItemsBaseItem != null && selectedItems.contains(subItemsBaseItem)) {
                    int subItemStartPosition = possibleItems.indexOf(subItemsBaseItem) + 1;
                    if (position > subItemStartPosition) {
                        if (position <= subItemStartPosition + subItems.size()) {
                            int subItemPosition = position - subItemStartPosition - 1;
                            // The first sub item drops all others; any other sub item removes the
                            // first one and toggles itself.
                            if (subItemPosition == 0) {
                                selectedItems.removeAll(subItems);
                            } else {
                                selectedItems.remove(subItems.get(0));
                                String subItem = subItems.get(subItemPosition);
                                if (selectedItems.contains(subItem)){
                                    selectedItems.remove(subItem);
                                } else {
                                    selectedItems.add(subItem);
                                }
                            }

                            // Keeps at least one sub item selected by falling back to the first
                            // when the last other one is deselected.
                            if (objectsInBoth(selectedItems, subItems).size() == 0) {
                                selectedItems.add(subItems.get(0));
                            }

                            notifyDataSetChanged();
                            filterAnythingFragment.updateResult();
                            return;
                        } else { // Is not sub item
                            selectedPosition = selectedPosition - subItems.size();
                        }
                    }
                }

                String item = possibleItems.get(selectedPosition);
                if (selectedItems.contains(item)) {
                    // Deselecting inside a range after its start: an end item shrinks the range, a
                    // middle item collapses it to just that item, keeping the selection
                    // contiguous. E.g. selectionFromItem 2 with indices 2 to 5 selected: clicking
                    // 5 leaves 2 to 4, clicking 3 leaves only 3. The item itself is selected, so
                    // the loop always replaces the starting bounds.
                    if (isContinuousSelect && selectedPosition > selectionFromItem) {
                        int firstSelectedItem = 1000;
                        int lastSelectedItem = 1;
                        for (int i = 0; i < possibleItems.size(); i++) {
                            String option1 = possibleItems.get(i);
                            if (selectedItems.contains(option1)) {
                                firstSelectedItem = Math.min(firstSelectedItem, i);
                                lastSelectedItem = Math.max(lastSelectedItem, i);
                            }
                        }
                        if (item.equals(possibleItems.get(firstSelectedItem)) ||
                                item.equals(possibleItems.get(lastSelectedItem))) {
                            selectedItems.remove(item);
                        } else {
                            selectedItems.clear();
                            selectedItems.add(item);
                        }
                    } else {
                        // Any other deselection removes only the clicked item, whichever branch
                        // runs.
                        if (subItemsBaseItem == null || !item.equals(subItemsBaseItem)) {
                            selectedItems.remove(item);
                        } else {
                            selectedItems.remove(item);
                        }
                    }
                } else {
                    // Single choice replaces the selection; in continuous mode an item before
                    // selectionFromItem also replaces it, while one at or after it removes the
                    // single choices before selectionFromItem and keeps the range.
                    if (!isMultipleSelect || (isContinuousSelect && selectedPosition < selectionFromItem)) {
                        selectedItems.clear();
                    }
                    if (isContinuousSelect && selectedPosition >= selectionFromItem) {
                        for (int i = 0; i < selectionFromItem; i++) {
                            selectedItems.remove(possibleItems.get(i));
                        }
                    }
                    selectedItems.add(item);
                    // Fills gaps so the range stays contiguous, e.g. selectionFromItem 2 with {2}
                    // selected and a click on 5 also adds 3 and 4. If nothing at or after
                    // selectionFromItem is selected, first stays 1000 and last -1, so the fill
                    // loop does not run.
                    if (isContinuousSelect) {
                        int lastSelectedItem = -1;
                        int firstSelectedItem = 1000;
                        for (int i = selectionFromItem; i < possibleItems.size(); i++) {
                            String option1 = possibleItems.get(i);
                            if (selectedItems.contains(option1)) {
                                firstSelectedItem = Math.min(firstSelectedItem, i);
                                lastSelectedItem = Math.max(lastSelectedItem, i);
                            }
                        }
                        for (int i = firstSelectedItem; i <= lastSelectedItem; i++) {
                            String option1 = possibleItems.get(i);
                            if (!selectedItems.contains(option1)) {
                                selectedItems.add(possibleItems.get(i));
                            }
                        }
                    }
                }
                // Selecting the base item also selects its first sub item, so the expanded rows
                // open with a checked default.
                if (subItemsBaseItem != null && selectedItems.contains(subItemsBaseItem) && objectsInBoth(selectedItems, subItems).size() == 0) {
                    selectedItems.add(subItems.get(0));
                }

                notifyDataSetChanged();
                filterAnythingFragment.updateResult();
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row for the clear entry plus one per possible item, plus the sub item rows while the
        // base item is selected.
        int totalItems =  possibleItems.size() + 1;
        if (subItemsBaseItem != null && selectedItems.contains(subItemsBaseItem)) {
            totalItems += subItems.size();
        }
        return totalItems;
    }
}
