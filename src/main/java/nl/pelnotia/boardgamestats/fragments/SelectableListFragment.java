package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.SelectableRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SelectableListFragment extends NavFragment implements View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener {

    //Fragment constructor argument
    public static final String ARG_IS_SELECTING = "isSelecting";
    public static final String ARG_SELECTED_IDS = "selectedIds";
    public static final String ARG_IS_MULTIPLE_SELECT = "isMultipleSelect";
    public static final String ARG_IS_FILTER = "isFilter";
    public static final String ARG_IS_ADVANCED_FILTER = "isAdvancedFilter";
    public static final String ARG_IS_MAPPING = "isMapping";
    public static final String ARG_SHOW_FILTER_BUTTON = "showFilterButton";

    protected RecyclerView recyclerView;
    protected OnSelectableListFragmentInteractionListener mListener;
    protected boolean isSelecting; //Whether list should have checkboxes
    protected boolean isMultipleSelect; //Whether list items should add or replace result (checkboxes instead of radio buttons)
    protected boolean isFilter; //Whether list selection is used for filtering (rename save button filter and display filter background)
    protected boolean isFilterPopup;
    protected boolean isMapping;

    protected ArrayList<Long> selectedIds; //Ids of database objects that should in the list started as selected
    SearchView searchView;
    protected SelectableRecyclerViewAdapter mAdapter;
    protected Map<String, Integer> mapIndex;
    List<String> indexList;
    protected AppUtils.SortOption selectedSort = AppUtils.SortOption.ALPHABETICAL; //Initial sort option: Alphabetically
    protected boolean sortReversed; //Whether the current sort option is in reverse order
    protected HashMap<AppUtils.SortOption, Boolean> reversedPerSort = new HashMap<>(); //Initially no sorts are reversed
    private String nameFilter; //Current search filter text
    private int savedPosition = 0; //So the list can be scrolled back to the right position after taking a break from the activity's visible part
    private int topSortedCount = 0; //Save the number of items sorted at the top of the list
    private boolean swipeRefreshEnabled = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private long lastHapticFeedback = 0;
    private boolean showFilterButton = false;
    private boolean isAdvancedFilter = false;

    //Side index variables
    private String lastIndex; //Last side index entry the list was scrolled to
    private float firstY; //Y position where the side index touch started

    public SelectableListFragment() {}

    //Handles creation of the fragment
    public static <T extends SelectableListFragment> T newInstance(T objectListFragment, ArrayList<Long> selectedIds, boolean isMultipleSelect, Bundle bundle) {
        return newInstance(objectListFragment, selectedIds, isMultipleSelect, bundle, false);
    }

    public static <T extends SelectableListFragment> T newInstance(T objectListFragment, ArrayList<Long> selectedIds, boolean isMultipleSelect, Bundle bundle, boolean isFilter) {
        // A null bundle is replaced; any other arguments a caller put in the bundle are kept.
        if(bundle == null)
            bundle = new Bundle();

        // Instances made here are always in selecting mode.
        bundle.putBoolean(ARG_IS_SELECTING, true); //Objects can be selected (display checkboxes instead of arrows on right)
        // A null selection becomes an empty list, so onCreate never reads null from this path.
        bundle.putSerializable(ARG_SELECTED_IDS, selectedIds == null ? new ArrayList<Long>() : selectedIds); //Which objects have already been selected, given as list of ids
        bundle.putBoolean(ARG_IS_MULTIPLE_SELECT, isMultipleSelect); //Depending on whether multiple selections are allowed, adapter reacts differently to selection events
        bundle.putBoolean(ARG_IS_FILTER, isFilter);

        objectListFragment.setArguments(bundle);
        return objectListFragment;
    }


    //This function adds a listener to the layout RecyclerView so that it can listen to swiping events
    protected void addSwipeListener(final Class allowedViewHolderClass, final int deleteTitleResourceId, final int deletePromptResourceId) {
        //No swiping while items are being selected
        if(isSelecting)
            return;

        AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0, R.color.swipe_delete_background, R.drawable.ic_delete_white, R.color.swipe_edit_background, R.drawable.ic_edit_white, new AppUtils.SwipeActionListener() {
            @Override
            public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                // Adapter position 0 can never be swiped.
                if(viewHolder.getAdapterPosition() == 0)
                    return false;

                // When a class is given, only view holders of exactly that class can be swiped;
                // subclasses are rejected.
                if(allowedViewHolderClass != null && viewHolder.getClass() != allowedViewHolderClass)
                    return false;

                return true;
            }


            @Override
            public void swipedLeft(int pos) {
                mAdapter.getItem(pos);
                tryDeletion(mAdapter.getItem(pos), pos, deleteTitleResourceId, deletePromptResourceId);
            }

            @Override
            public void swipedRight(int pos) {
                //Places what objects should be handled by the activity that displays this fragment
                ArrayList<DataClass> dataClasses = new ArrayList<>();

                DataClass theDataClass = mAdapter.getItem(pos);
                dataClasses.add(theDataClass);

                //Call the activity event using a listener
                mListener.onSelectableListFragmentInteraction(theDataClass.getClass(), dataClasses, null, AppUtils.NavigationAction.EDIT);
            }
        }, null);
    }

    //Override this when deleting database objects of this type is disallowed
    protected int cannotDeleteReasonString() {
        // Default message shown when a deletion returns null; subclasses supply a specific reason.
        return R.string.alert_could_not_save_text;
    }

    //Builds the side index of first characters for alphabetically sorted lists
    public void createIndex(ArrayList<? extends DataClass> theDataClasses) {
        if(getView() != null) {
            //Set alphabetical side index view for faster list navigation
            LinearLayout layout = (LinearLayout)getView().findViewById(R.id.side_index);
            // This uses the same rule as displayIndexAndRestorePosition: an index is only built
            // for alphabetical sorts with more than 8 items. In every other case indexList is left
            // empty.
            if (layout == null || selectedSort != AppUtils.SortOption.ALPHABETICAL || theDataClasses.size() <= 8) {
                if(layout != null)
                    layout.removeAllViews();

                //If there are not enough items, there is no point in creating an overview overlay
                indexList = new ArrayList<>();
                return;
            }

            // Insertion order is the order the entries are shown in, so it follows the sorted
            // list.
            mapIndex = new LinkedHashMap<>();
            // The blank top entry maps to -1, which onTouch turns into position 0.
            mapIndex.put(" ", -1);

            // Items moved to the top by moveSelectedItemsToTop get a single check-mark entry at
            // position 0. The letter scan below starts after them.
            if(topSortedCount > 0)
                mapIndex.put("\u2713", 0);

            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY); //Does not differentiate between lower and upper case, accent and other variants

            String indexString;
            String currentObjectName;
            for (int i = topSortedCount; i < theDataClasses.size(); i++) {
                // Games are indexed by their sortable name so the letter matches the alphabetical
                // order.
                currentObjectName = (theDataClasses.get(i) instanceof Game ? ((Game)theDataClasses.get(i)).getSortableName() : theDataClasses.get(i).getName());
                if(currentObjectName == null || currentObjectName.length() < 1)
                    continue;

                indexString = currentObjectName.toUpperCase().substring(0, 1);

                // Every name starting with a digit shares the "#" entry.
                if(indexString.charAt(0) >= '0' && indexString.charAt(0) <= '9') //Check if first character is a number
                    indexString = "#";
                else if(collator.compare(indexString, "A") >= 0 && collator.compare(indexString, "Z") <= 0) //If indexString alphabetically between A and Z
                    indexString = indexString;
                else if(currentObjectName.length() > 1 && !currentObjectName.substring(0,2).equals(AppUtils.removeEmojisFromString(currentObjectName.substring(0,2))))
                    indexString = "\u263B";
                else
                    indexString = "*";

                // The list is sorted, so only the first position for each entry is kept: where
                // that group starts.
                if (!mapIndex.containsKey(indexString))
                    mapIndex.put(indexString, i);
            }

            layout.removeAllViews();
            indexList = new ArrayList<>(mapIndex.keySet());

            TextView tv;
            for (String index : indexList) {
                tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.side_index_item, null);
                tv.setText(index);
                layout.addView(tv);
                tv.setOnTouchListener(this);
            }
        }
    }

    public AppUtils.SortOption currentSort() {
        return selectedSort;
    }

    public boolean currentSortReversed() {
        return sortReversed;
    }

    protected void displayIndexAndRestorePosition(ArrayList<? extends DataClass> theDataClasses) {
        // Expects the fragment's view to exist; getView() is not checked here.
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.side_index);
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        //If there are enough list items display alphabetical indexing overlay (vertical overlay letter list)
        if (layout != null && selectedSort == AppUtils.SortOption.ALPHABETICAL && theDataClasses.size() > 8) {
            notifySideIndexVisible(true);

            if (indexList != null && indexList.size() > 0) {
                if(fab != null)
                    fab.animate().translationX(-45);

                layout.animate().translationX(0);
            }
        } else {
            if(layout != null)
                layout.animate().translationX(50); //Makes sure the alphabetical overview overlay is out of view
            if(fab != null)
                fab.animate().translationX(0);
            notifySideIndexVisible(false);
        }

        recyclerView.getLayoutManager().scrollToPosition(savedPosition); //Restore place in the list after an activity pause

        // Reapplies a search that was active before the list was rebuilt.
        if(nameFilter != null)
            mAdapter.setNameFilter(nameFilter);
    }

    //Override this method in subclasses that should not display the search menu item
    boolean displaySearch() {
        return true;
    }

    protected String getFilterHint() {
        return getString(R.string.search_filter_hint);
    }

    protected String getFilterStatus() {
        return "";
    }

    String getSortKey() {
        // Sort preferences are stored per class and per mode, for example "SortState" + class name
        // + "Filter". The reversed flag uses the same key plus "-rev".
        return "SortState" + this.getClass().getName() + (isFilter ? "Filter" : (isSelecting ? "Selector" : "List"));
    }

    public boolean isAdvancedFilter() {
        return isAdvancedFilter;
    }

    public boolean isFilter() {
        return isFilter;
    }

    public boolean isMapping() {
        return isMapping;
    }

    public boolean isShowFilterButton() {
        return showFilterButton;
    }

    //Whether or not side index is visible
    protected void notifySideIndexVisible(boolean sideIndexVisible) {}

    //When the fragment is attached to the activity it needs to be set up with the correct OnListFragmentInteractionListener (when the fragment is clicked this implementation is called)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnSelectableListFragmentInteractionListener) {
            mListener = (OnSelectableListFragmentInteractionListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
    }

    //On creation Filter list item selection or objects as selectable from settings
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isSelecting = getArguments().getBoolean(ARG_IS_SELECTING);
            selectedIds = (ArrayList<Long>) getArguments().getSerializable(ARG_SELECTED_IDS);
            isMultipleSelect = getArguments().getBoolean(ARG_IS_MULTIPLE_SELECT);
            isFilter = getArguments().getBoolean(ARG_IS_FILTER);
            isFilterPopup = getArguments().getBoolean("isFilterPopup");
            isMapping = getArguments().getBoolean(ARG_IS_MAPPING, false);
            showFilterButton = getArguments().getBoolean(ARG_SHOW_FILTER_BUTTON);
            isAdvancedFilter = getArguments().getBoolean(ARG_IS_ADVANCED_FILTER);
        }

        updateSelectedSort();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_selectable_list, menu);

        // The filter/save action only exists for multiple-selection lists that asked for a filter
        // button.
        if(showFilterButton && isSelecting && isMultipleSelect) {
            inflater.inflate(R.menu.menu_filter, menu);

            MenuItem save = menu.findItem(R.id.action_filter);
            if(save != null) {
                // The title is "apply" for advanced filters and "select" when not filtering;
                // otherwise the menu's own title stays.
                if(isAdvancedFilter)
                    save.setTitle(R.string.apply_filter_button);
                else if(!isFilter)
                    save.setTitle(R.string.select_button);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.findItem(R.id.menu_search);

        if(!displaySearch()) {
            menuItem.setVisible(false);
            return;
        }

        searchView = (SearchView) menuItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getFilterHint());

        //Add query text after screen rotation
        if(nameFilter != null && nameFilter.trim().length() > 0) {
            searchView.setQuery(nameFilter, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        if(showDropDownInSearch()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(40, 40);

            searchDropDownButton = new Button(getContext());
            Drawable downArrow = getResources().getDrawable(R.drawable.dropdown_arrow_image_white);
            searchDropDownButton.setBackground(downArrow);
            // The dropdown is shown only while the search view is expanded; the search-click and
            // close listeners keep it in step.
            searchDropDownButton.setVisibility((searchView.isIconified() ? View.INVISIBLE : View.VISIBLE));
            TextView childView = new TextView(getContext());

            ((LinearLayout)searchView.getChildAt(0)).addView(childView);
            ((LinearLayout)searchView.getChildAt(0)).addView(searchDropDownButton, 0, params);
            ((LinearLayout)searchView.getChildAt(0)).setGravity(Gravity.BOTTOM);

            searchDropDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dropDownButtonClicked(v);
                }
            });
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting applies the filter at once; the pending timer is cancelled so it does
                // not apply it a second time.
                if(queryTextChangeTimer != null) queryTextChangeTimer.cancel(); //Cancel the pending delayed filter update when ENTER is pressed
                searchView.clearFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                updateNameFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String filterText) {
                // Debounce: each keystroke cancels the pending update, so the filter runs once,
                // 500 ms after typing stops.
                if(queryTextChangeTimer != null) queryTextChangeTimer.cancel();
                queryTextChangeTimer = new Timer();
                queryTextChangeTimer.schedule(new TimerTask() {
                    public void run() {
                        if(getActivity() == null) return; //If timer job is run after activity is gone

                        // TimerTask runs on the timer's own thread, so the adapter update is
                        // posted to the main looper.
                        new Handler(getActivity().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateNameFilter(filterText);
                            }
                        });
                    }
                }, 500);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchDropDownButton != null)
                    searchDropDownButton.setVisibility(View.VISIBLE);

                AppUtils.setSyncStatus(getFilterStatus(), AppUtils.StatusProcess.None);
                searchDisplayed();
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if(searchDropDownButton != null)
                    searchDropDownButton.setVisibility(View.INVISIBLE);

                AppUtils.setSyncStatus(null, AppUtils.StatusProcess.None);
                searchHidden();

                return false;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the swipe handlers call mListener without a null check.
        mListener = null;
    }

    //Listen for a tap on the save button option (top right menu)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home && showFilterButton) {
            // Only unsaved filter changes prompt before leaving. Cancel keeps the user on the
            // screen; discard and save both go back.
            if(mAdapter.isDirty() && isFilter) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_save_changes_title))
                        .setMessage(R.string.alert_save_changed_filter_text)
                        .setNegativeButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().onBackPressed();
                            }
                        })
                        .setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                saveFilter();
                                getActivity().onBackPressed();
                            }
                        }).setNeutralButton(getString(R.string.alert_cancel_button), null).create().show();

            } else {
                getActivity().onBackPressed();
            }

            return true;
        } else if (item.getItemId() == R.id.action_filter) {
            // The save action applies the selection and closes the whole activity rather than
            // stepping back.
            saveFilter();
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void moveSelectedItemsToTop() {
        if (mAdapter == null)
            return;

        // createIndex reads topSortedCount, so this must run before the index is built for the
        // check-mark entry to appear.
        topSortedCount = mAdapter.moveSelectedItemsToTop();
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.setSyncStatus(null, AppUtils.StatusProcess.None);
        // Stores the adapter position of the first visible row; displayIndexAndRestorePosition
        // scrolls back to it.
        savedPosition = recyclerView.getChildAdapterPosition(recyclerView.getLayoutManager().getChildAt(0)); //Save what position the list was scrolled to so upon resuming activity user does not have to scroll to where they were again
        ((FloatingActionButton)getActivity().findViewById(R.id.fab)).animate().translationX(0);
        if(getView() != null) ((InputMethodManager)getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    //Pull down gesture re-applies the current sort
    @Override
    public void onRefresh() {
        // Pull to refresh just reapplies the current sort; the spinner is stopped straight away.
        sortChanged(selectedSort);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null) {
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
            if(swipeRefreshLayout != null)
                swipeRefreshLayout.setOnRefreshListener(this);

            // Filter lists get a distinct background color.
            if(isFilter)
                getView().setBackgroundResource(R.color.filterBackground);
        }

        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(enableSwipeRefresh());
    }

    //Motion events for the side index functionality
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v instanceof TextView) {
            String index = ((TextView) v).getText().toString();

            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Integer itemPosition = mapIndex.get(index);

                    if(itemPosition == null)
                        return true;

                    // Index entries store data positions; when the adapter groups several items
                    // per row, the position is divided down to a row. The " " entry's -1 becomes 0
                    // here, because Java division truncates toward zero (-1 / 3 == 0).
                    if(mAdapter.itemGroupSize != 1)
                        itemPosition /= mAdapter.itemGroupSize;

                    // Every position except the top is shifted by one before scrolling. With a
                    // group size of 1, " " goes from -1 to 0, and a letter first seen at data
                    // index 7 scrolls to 8.
                    if(itemPosition != 0)
                        itemPosition++;

                    firstY = event.getY();
                    lastIndex = index;
                    Log.d(this.getClass().getName(), "Tapped side index " + itemPosition);
                    ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(itemPosition, 0);
                    AppUtils.provideHapticFeedback(v, false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Converts finger travel into a count of whole index entries, truncated toward
                    // zero. With entries 40 px high, a drag of 90 px down moves 2 entries and a
                    // drag of 30 px moves none.
                    int relativeYmovement = (int)((event.getY() - firstY) / v.getHeight());

                    // Clamped so dragging past either end of the side index stays on the first or
                    // last entry.
                    int indexMoveTo = indexList.indexOf(index) + relativeYmovement;
                    if(indexMoveTo < 0)
                        indexMoveTo = 0;
                    if(indexMoveTo > indexList.size() - 1)
                        indexMoveTo = indexList.size() - 1;

                    index = indexList.get(indexMoveTo);

                    // Scrolls and vibrates only when the entry under the finger changes, so small
                    // moves within one entry do nothing.
                    if(!index.equals(lastIndex))
                    {
                        Integer movedItemPosition = mapIndex.get(index);
                        if(movedItemPosition == null)
                            return true;

                        if(mAdapter.itemGroupSize != 1)
                            movedItemPosition /= mAdapter.itemGroupSize;

                        if(movedItemPosition != 0)
                            movedItemPosition++;

                        Log.d(this.getClass().getName(), "Moved to side index " + movedItemPosition);
                        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(movedItemPosition, 0);
                        AppUtils.provideHapticFeedback(v, false);
                        lastIndex = index;
                    }
                    break;
            }
            //Return true cancels the list scroll action (for as long as the user's finger is on the side index).
            return true;
        }

        return false;
    }

    public void reverseSort() {
        // Only the in-memory state is toggled; preferences are written by sortChanged.
        sortReversed = !sortReversed;
        reversedPerSort.put(selectedSort, sortReversed);
    }

    void searchDisplayed() {} //Called when the search view is opened

    void searchHidden() {} //Called when the search view is closed

    private void saveFilter() {
        mAdapter.submitSelection();
    }

    private void updateNameFilter(String newFilter) {
        nameFilter = newFilter;
        if(mAdapter != null)
            mAdapter.setNameFilter("".equals(newFilter.trim()) ? null : newFilter.trim());
    }

    void updateSelectedSort() {
        try {
            // valueOf throws IllegalArgumentException when the stored name matches no SortOption.
            // The catch falls back to alphabetical, not reversed.
            selectedSort = AppUtils.SortOption.valueOf(AppUtils.getSharedPreferenceString(getActivity(), getSortKey(), AppUtils.SortOption.ALPHABETICAL.name()));
            sortReversed = AppUtils.getSharedPreferenceBool(getActivity(), getSortKey() + "-rev", false);
        } catch (IllegalArgumentException e) {
            selectedSort = AppUtils.SortOption.ALPHABETICAL;
            sortReversed = false;
        }
    }

    void updateFilterHint() {
        if(searchView != null)
            searchView.setQueryHint(getFilterHint());
        if(searchView != null && !searchView.isIconified())
            AppUtils.setSyncStatus(getFilterStatus(), AppUtils.StatusProcess.None);
    }

    public void sortChanged(AppUtils.SortOption sortOption) {
        this.selectedSort = sortOption;

        // Reversal is remembered per sort option only in memory; just the flag for the chosen sort
        // is written to preferences.
        Boolean sortIsReversed = (reversedPerSort.get(selectedSort));
        sortReversed = (sortIsReversed != null && sortIsReversed);
        // After a sort change the list restarts at the top instead of the position saved in
        // onPause.
        savedPosition = 0; //Places the list view at the top after sorting

        AppUtils.setSharedPreferenceString(getActivity(), getSortKey(), sortOption.name());
        AppUtils.setSharedPreferenceBool(getActivity(), getSortKey() + "-rev", sortReversed);

        // onResume is rerun so its setup, and any subclass additions there, apply to the new sort.
        onResume();
    }

    void dropDownButtonClicked(View theView) {}

    boolean showDropDownInSearch() {
        return false;
    }

    boolean enableSwipeRefresh() {
        return false;
    }

    //Handles the swiping event on an item. This method is called by the fragment itself,
    // not by implementing OnListFragmentInteractionListener which is handled by the activity
    void tryDeletion(final DataClass theDataClass, final int position, final int deleteTitleResourceId, final int deletePromptResourceId) {
        //When the item is swiped show dialog to ask if the user is sure
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(deleteTitleResourceId))
                .setMessage(String.format(getString(deletePromptResourceId), theDataClass.getName()))
                .setPositiveButton(AppUtils.warningText(getString(R.string.alert_delete_button)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Try to delete database object, handle result after wards
                        if(theDataClass.deleteFromDatabase(getActivity(), null) != null) {
                            mAdapter.removeAnimated(position);
                            if(AppUtils.getCloudSyncer(getActivity()).shouldDoSync())
                                AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                        } else {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_delete_title).setMessage(getString(cannotDeleteReasonString())).setPositiveButton(R.string.alert_cancel_button, null).create().show();
                            // Redrawing brings back the row that was swiped away but not deleted.
                            // Cancel and dismiss below do the same.
                            mAdapter.notifyDataSetChanged();
                        }
                    }})
                .setNeutralButton(getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mAdapter.notifyDataSetChanged();
                    }
                }).create().show();
    }

    private Button searchDropDownButton;

    Timer queryTextChangeTimer;

    public interface OnSelectableListFragmentInteractionListener {
        void onSelectableListFragmentInteraction(Class theDataClass, List selectedDataClasses, String customOptionPressed, AppUtils.NavigationAction navigationAction);
        Object getObjectRef();
    }
}
