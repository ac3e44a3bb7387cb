/*
 * Shows a list of possible player counts for a filter being edited and returns the edited
 * FilterSettings to the calling activity. The counts come from the fragment arguments, and the
 * FilterSettings object comes from the host activity's listener; the adapter built in onResume
 * receives this fragment. Depending on the showFilterButton argument, updateResult either sets the
 * result at once or only marks the fragment dirty, and the home and filter menu items then decide
 * whether to save before leaving.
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
import nl.pelnotia.boardgamestats.adapters.MyFilterPlayerCountRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment.OnSelectableListFragmentInteractionListener;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnSelectableListFragmentInteractionListener}
 * interface.
 */
public class FilterPlayerCountFragment extends NavFragment {

    /**
     * newInstance stores only the player-count list, so the two boolean keys must already be in
     * the bundle passed to it, or they read as false.
     */
    public static final String ARG_POSSIBLE_PLAYER_COUNTS = "possiblePlayerCounts";
    public static final String ARG_SHOW_FILTER_BUTTON = "showFilterButton";
    public static final String ARG_IS_ADVANCED_FILTER = "isAdvancedFilter";

    /**
     * Set in onAttach and cleared in onDetach; onCreate reads it and relies on onAttach having run
     * first.
     */
    private OnSelectableListFragmentInteractionListener mListener;

    private ArrayList<Integer> possiblePlayerCounts;
    private FilterSettings editingFilter;
    /**
     * Becomes true only through updateResult while the filter button is shown; it makes the home
     * button ask before leaving.
     */
    private boolean isDirty = false;
    private boolean showFilterButton = false;
    private boolean isAdvancedFilter = false;

    // MARK: Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Without the filter button no menu item is added; the advanced variant only changes the
        // item's title.
        if (showFilterButton) {
            inflater.inflate(R.menu.menu_filter, menu);
            if (isAdvancedFilter) {
                MenuItem filterItem = menu.findItem(R.id.action_filter);
                if (filterItem != null) {
                    filterItem.setTitle(getString(R.string.apply_filter_button));
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // MARK: Fragment setup

    public static FilterPlayerCountFragment newInstance(FilterPlayerCountFragment fragment, ArrayList<Integer> possiblePlayerCounts, Bundle bundle ) {

        if (bundle == null) {
            bundle = new Bundle();
        }

        if (possiblePlayerCounts == null) {
            possiblePlayerCounts = new ArrayList<>();
        }

        bundle.putSerializable(ARG_POSSIBLE_PLAYER_COUNTS, possiblePlayerCounts);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the field itself, not a copy, so changes made through it are what saveFilter puts
     * into the result.
     */
    public FilterSettings getEditingFilter() {
        return this.editingFilter;
    }

    public FilterPlayerCountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnSelectableListFragmentInteractionListener) {
            mListener = (OnSelectableListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            possiblePlayerCounts = (ArrayList<Integer>) getArguments().getSerializable(ARG_POSSIBLE_PLAYER_COUNTS);
            showFilterButton = getArguments().getBoolean(ARG_SHOW_FILTER_BUTTON);
            isAdvancedFilter = getArguments().getBoolean(ARG_IS_ADVANCED_FILTER);
        }

        // editingFilter stays null if the listener's object is not a FilterSettings, and
        // saveFilter then puts a null extra.
        if (mListener.getObjectRef() instanceof FilterSettings) {
            this.editingFilter = (FilterSettings)mListener.getObjectRef();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no pending change, go straight back; otherwise offer cancel (stay), discard (leave
        // without saving) or save and then leave.
        if (item.getItemId() == android.R.id.home) {
            if (isDirty == false) {
                getActivity().onBackPressed();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_save_changes_title))
                        .setMessage(R.string.alert_save_changed_filter_text)
                        .setNeutralButton(getString(R.string.alert_cancel_button), null)
                        .setNegativeButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        })
                        .setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveFilter();
                                getActivity().onBackPressed();
                            }
                        })
                        .create().show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_filter) {
            // The result is set before the activity finishes, so it reaches the caller.
            saveFilter();
            getActivity().finish();
            return true;
        } else {
            return  super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()  {
        super.onResume();
        getView().setBackgroundResource(R.color.filterBackground);
        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.item_list);

        Context context = recyclerView.getContext();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // A new layout manager and adapter are built on every resume and replace any previous
        // ones.
        recyclerView.setAdapter(new MyFilterPlayerCountRecyclerViewAdapter(getActivity(), this.possiblePlayerCounts,this));
        getActivity().setTitle(R.string.select_player_counts);
    }

    /**
     * May run several times; each call replaces the result set before.
     */
    public void saveFilter() {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("filterSettings", this.editingFilter);
        // Result code ACTIVITY_RESULT_FILTER with extra "filterSettings"; the caller must check for that same code.
        // This only sets the result and does not close anything.
        getActivity().setResult(MainActivity.ACTIVITY_RESULT_FILTER, returnIntent);
    }

    /**
     * Without the filter button there is no separate apply step, so every change is written to the
     * activity result immediately; with it, changes wait for the filter item or the save dialog.
     */
    public void updateResult() {
        if (showFilterButton) {
            this.isDirty = true;
        } else {
           saveFilter();
        }
    }

}
