/*
 * Shows a dialog listing the active game filter, pinned to the top end of the screen without
 * dimming what lies behind it. The filter travels as a JSON string in the arguments and is rebuilt
 * in onCreate, or replaced by an empty FilterDefinition when absent. onResume hands it to a list
 * adapter together with the host activity, which must implement
 * OnBggFilterFragmentInteractionListener to receive filter changes. A left swipe on a row clears
 * that filter when the adapter allows it.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyBggFilterDropdownRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;

public class BggFilterDropdownFragment extends DialogFragment {
    /**
     * Arguments key for the serialized filter; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_ACTIVE_FILTER_JSON_STRING = "activeFilterJsonString";

    private OnBggFilterFragmentInteractionListener mListener;
    private MyBggFilterDropdownRecyclerViewAdapter mAdapter;
    private FilterDefinition activeFilter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BggFilterDropdownFragment() {
    }

    /**
     * The filter is passed as JSON in the arguments so it survives recreation; a null filter is
     * stored as a null string.
     */
    public static BggFilterDropdownFragment newInstance(@Nullable FilterDefinition activeFilter) {
        BggFilterDropdownFragment fragment = new BggFilterDropdownFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ACTIVE_FILTER_JSON_STRING, activeFilter == null ? null : activeFilter.jsonValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once rather than
        // later, when the adapter would call it.
        if (context instanceof OnBggFilterFragmentInteractionListener) {
            mListener = (OnBggFilterFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBggFilterFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String activeFilterJsonString = getArguments().getString(ARG_ACTIVE_FILTER_JSON_STRING, null);
            if (activeFilterJsonString != null)
                activeFilter = new FilterDefinition(getActivity(), activeFilterJsonString);
        }

        // Covers both missing arguments and a null JSON string, so activeFilter is never null by
        // the time the adapter is built.
        if (activeFilter == null) {
            activeFilter = new FilterDefinition();
        }

        // Set here because the style must be in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FilterDropdownDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bgg_filter_dropdown, container, false);

        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setGravity(Gravity.TOP | Gravity.END);
        dialogWindow.getAttributes();
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A touch reaching the window's decor view closes the dialog; when no dialog exists the
        // event is left unhandled by returning false.
        dialogWindow.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the dialog is detached from it.
        mListener = null;
    }

    /**
     * Implemented by the host activity and passed to the list adapter, which calls it for filter
     * updates, single-filter popups and the advanced filter screen.
     */
    public interface OnBggFilterFragmentInteractionListener {
        void onUpdateFilter(FilterDefinition adaptedFilter);
        void onShowFilterPopup(FilterRule.FilterType filterType);
        void onShowAdvancedFilter();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null)
            return;

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);

        // The adapter is created once and kept across pauses; on later resumes it is reattached if
        // the list lost it and given the current activeFilter.
        if (mAdapter == null)
            recyclerView.setAdapter(mAdapter = new MyBggFilterDropdownRecyclerViewAdapter(getActivity(), this, mListener, activeFilter));
        else {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(mAdapter);
            mAdapter.setActiveFilter(activeFilter);
        }

        // A left swipe shows a delete background and icon and clears the filter at that row; a
        // right swipe does nothing.
        AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
            @Override
            public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                // The adapter decides per row whether a swipe may start, so rows it cannot delete
                // never slide.
                return mAdapter != null && mAdapter.canDeletePosition(viewHolder.getAbsoluteAdapterPosition());
            }

            @Override
            public void swipedLeft(int position) {
                if (mAdapter != null)
                    mAdapter.clearFilterAtPosition(position);
            }

            @Override
            public void swipedRight(int position) {

            }
        }, null);
    }

}
