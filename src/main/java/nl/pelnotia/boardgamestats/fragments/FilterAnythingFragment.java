/*
 * Lets the user pick strings from a list passed in through the arguments, and reports the picks to
 * the host activity as a result intent. onCreate copies the argument bundle into fields. onResume
 * then builds a fresh list adapter over those fields, handing it this fragment and the shared
 * selectedItems list. Changes come back through updateResult. Without a filter button the result
 * is written at once; with one, the fragment only marks itself dirty and writes the result when
 * the user taps the filter action or chooses save on leaving.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyFilterAnythingRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * A fragment for selecting items from a list.
 */
public class FilterAnythingFragment extends NavFragment {
    /**
     * Keys of the argument bundle read in onCreate; ARG_TITLE and ARG_SELECTED_ITEMS are also the
     * extra keys of the result intent built in saveFilter.
     */
    public static final String ARG_TITLE = "filterTitle";
    public static final String ARG_POSSIBLE_ITEMS = "possibleItems";
    public static final String ARG_POSSIBLE_ITEM_IMAGE_IDS = "possibleItemIds";
    public static final String ARG_SUB_ITEMS = "subItemNames";
    public static final String ARG_SUB_ITEMS_BASE_ITEM = "subItemsBaseItem";
    public static final String ARG_SUB_ITEM_IMAGE_IDS = "subItemImageIds";
    public static final String ARG_SELECTED_ITEMS = "selectedItems";
    public static final String ARG_EMPTY_SELECTION_LABEL = "emptySelectionLabel";
    public static final String ARG_SELECTION_FROM_ITEM = "selectionFromItem";
    public static final String ARG_IS_MULTIPLE_SELECT = "isMultipleSelect";
    public static final String ARG_IS_CONTINUOUS_SELECT = "isContinuousSelect";
    public static final String ARG_SHOW_FILTER_BUTTON = "showFilterButton";
    public static final String ARG_IS_ADVANCED_FILTER = "isAdvancedFilter";


    private ArrayList<String> possibleItems;
    private ArrayList<Integer> possibleItemImageIds;
    private String subItemsBaseItem;
    private ArrayList<String> subItems;
    private ArrayList<Integer> subItemImageIds;
    /**
     * The same list object goes to the adapter in onResume and into the result in saveFilter, so
     * its contents at save time are what the activity receives.
     */
    private ArrayList<String> selectedItems;
    private String filterTitle;
    private String emptySelectionLabel;
    private int selectionFromItem;
    private boolean isMultipleSelect;
    private boolean isContinuousSelect;

    /**
     * Set only by updateResult in filter-button mode and never cleared here; it decides whether
     * leaving by the home button asks to save.
     */
    private boolean isDirty = false;
    private boolean showFilterButton = false;
    private boolean isAdvancedFilter = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FilterAnythingFragment() {
    }

    /**
     * Only sets the result, with code MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING; closing the
     * screen is left to the caller.
     */
    private void saveFilter() {
        Intent intent = new Intent();
        intent.putExtra(ARG_TITLE, filterTitle);
        intent.putStringArrayListExtra(ARG_SELECTED_ITEMS, selectedItems);
        getActivity().setResult(MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING, intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing list keys read as null; only selectedItems is replaced by an empty list, and
        // absent ints and booleans read as 0 and false.
        if (getArguments() != null) {
            possibleItems = getArguments().getStringArrayList(ARG_POSSIBLE_ITEMS);
            possibleItemImageIds = getArguments().getIntegerArrayList(ARG_POSSIBLE_ITEM_IMAGE_IDS);
            subItemsBaseItem = getArguments().getString(ARG_SUB_ITEMS_BASE_ITEM);
            subItems = getArguments().getStringArrayList(ARG_SUB_ITEMS);
            subItemImageIds = getArguments().getIntegerArrayList(ARG_SUB_ITEM_IMAGE_IDS);
            selectedItems = getArguments().getStringArrayList(ARG_SELECTED_ITEMS);
            if (selectedItems == null) {
                selectedItems = new ArrayList<String>();
            }
            filterTitle = getArguments().getString(ARG_TITLE);
            emptySelectionLabel = getArguments().getString(ARG_EMPTY_SELECTION_LABEL);
            selectionFromItem = getArguments().getInt(ARG_SELECTION_FROM_ITEM);
            isMultipleSelect = getArguments().getBoolean(ARG_IS_MULTIPLE_SELECT);
            isContinuousSelect = getArguments().getBoolean(ARG_IS_CONTINUOUS_SELECT);
            showFilterButton = getArguments().getBoolean(ARG_SHOW_FILTER_BUTTON);
            isAdvancedFilter = getArguments().getBoolean(ARG_IS_ADVANCED_FILTER);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The filter action exists only in filter-button mode; in advanced-filter mode its label
        // becomes the apply text.
        if (showFilterButton) {
            inflater.inflate(R.menu.menu_filter, menu);

            if (isAdvancedFilter) {
                MenuItem menuItem = menu.findItem(R.id.action_filter);
                if (menuItem != null) {
                    menuItem.setTitle(getString(R.string.apply_filter_button));
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);
        // The button belongs to the host activity, whose layout must contain R.id.fab or this call
        // fails on null.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no pending change home just backs out. Otherwise a dialog offers three choices:
        // discard backs out without saving, save writes the result first, and cancel, whose
        // listener is null, only closes the dialog.
        if (item.getItemId() == android.R.id.home) {
            if (!isDirty) {
                getActivity().onBackPressed();
                return true;
            }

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

            return true;
        }

        // Finishes the whole activity, not just this fragment, so the saved result reaches the
        // caller at once.
        if (item.getItemId() == R.id.action_filter) {
            saveFilter();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(filterTitle);

        // Rebuilt on every resume; the selection survives because each adapter gets the same
        // selectedItems list.
        getView().setBackgroundResource(R.color.filterBackground);
        RecyclerView recyclerView = getView().findViewById(R.id.item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(new MyFilterAnythingRecyclerViewAdapter(getActivity(), this, emptySelectionLabel,
                possibleItems, possibleItemImageIds, subItemsBaseItem, subItems, subItemImageIds,
                selectedItems, isMultipleSelect, isContinuousSelect, selectionFromItem));
    }

    /**
     * Hook for a changed selection. In filter-button mode it only marks the state dirty, deferring
     * the result to the filter action or the save choice. Otherwise it writes the result
     * immediately, so any way of leaving keeps the latest selection.
     */
    public void updateResult() {
        if (showFilterButton) {
            isDirty = true;
            return;
        }

        saveFilter();
    }

}
