/*
 * Dialog that lists one level of collection dropdown items, given as a serialized list in its
 * arguments, under a title header; tapping the header pops the back stack to the previous level.
 * The host context must implement the collection group listener. Swiping left on a user-made group
 * confirms and deletes it from the database. If that group was selected, "All Games" is reported
 * as the new selection; otherwise the dialog goes back. A cloud sync of groups and then deletions
 * follows when the syncer asks for it.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyCollectionDropdownRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class CollectionSubDropdownFragment extends DialogFragment {

    // the fragment initialization parameters
    private static final String ARG_ITEMS = "argItems";
    private static final String ARG_SELECTED_GROUP_NAME = "argSelectedGroupName";
    private static final String ARG_TITLE = "argTitle";
    private static final String ARG_USED_AS_FILTER = "argUsedAsFilter";

    /**
     * Built in onCreate as exactly one section wrapping the items from the arguments, because the
     * adapter and the position lookup expect a list of sections.
     */
    private List<List<CollectionDropdownFragment.CollectionDropDownItem>> sections;
    private MyCollectionDropdownRecyclerViewAdapter mAdapter;
    private CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener mListener;
    private String title;
    private String selectedGroupName;
    private boolean usedAsFilter;

    /**
     * Maps a flat adapter position to an item by subtracting the size of each section it passes.
     * With sections of sizes 3 and 2, position 4 skips the first (3 < 5) and becomes 1, and the
     * second returns its item 1. A position past the last item returns null.
     */
    private CollectionDropdownFragment.CollectionDropDownItem itemAtAdapterPosition(int adapterPosition) {
        int position = adapterPosition;
        for (int i = 0; i < sections.size(); ++i) {
            List<CollectionDropdownFragment.CollectionDropDownItem> section = sections.get(i);
            if (section.size() < (position + 1)) {
                position -= section.size();
                continue;
            }
            return section.get(position);
        }
        return null;
    }

    public CollectionSubDropdownFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the items, title, selected group name and filter flag into the arguments; the items
     * travel as a Serializable ArrayList and are read back in onCreate.
     */
    public static CollectionSubDropdownFragment newInstance(ArrayList<CollectionDropdownFragment.CollectionDropDownItem> items, String title, String selectedGroupName, boolean usedAsFilter) {
        CollectionSubDropdownFragment fragment = new CollectionSubDropdownFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_GROUP_NAME, selectedGroupName);
        args.putSerializable(ARG_ITEMS, items);
        args.putString(ARG_TITLE, title);
        // note that member 'sections' is not set. It's only a single list, in this case, and will be put in a section afterwards
        args.putBoolean(ARG_USED_AS_FILTER, usedAsFilter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Selection and deletion report through this listener, so a host that does not implement
        // it fails at attach time.
        if (context instanceof CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener) {
            mListener = (CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedGroupName = getArguments().getString(ARG_SELECTED_GROUP_NAME);
            ArrayList<CollectionDropdownFragment.CollectionDropDownItem> items = (ArrayList<CollectionDropdownFragment.CollectionDropDownItem>) getArguments().getSerializable(ARG_ITEMS);
            title = getArguments().getString(ARG_TITLE);
            usedAsFilter = getArguments().getBoolean(ARG_USED_AS_FILTER);

            // Collections.singletonList gives a fixed one-element list, so sections cannot be
            // extended later.
            sections = Collections.singletonList(items);
        }
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_dropdown, container, false);
        // The header, which the layout may otherwise hide, is shown here with the title and acts
        // as a back control.
        View header = view.findViewById(R.id.headerView);
        header.setVisibility(View.VISIBLE);
        TextView headerLabel = view.findViewById(R.id.headerLabel);
        headerLabel.setText(title);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is released at detach; the delete handler uses it, so it expects the
        // fragment to still be attached.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            Context context = getView().getContext();
            RecyclerView recyclerView = getView().findViewById(R.id.collectionGroupList);
            // The adapter is created once and reused. A recreated RecyclerView gets it attached
            // again, and setGroupSections hands it the current sections.
            if (mAdapter == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                mAdapter = new MyCollectionDropdownRecyclerViewAdapter(getActivity(), sections, mListener, this, selectedGroupName, null, true, usedAsFilter, null, false, null);
                recyclerView.setAdapter(mAdapter);
            } else {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(mAdapter);
                }
                mAdapter.setGroupSections(sections);
            }

            // Only left swipes do anything; the zero colour and icon values go with the
            // right-swipe side, whose handler is empty.
            AppUtils.addSwipeListenerToRecyclerView(getActivity(),
                    recyclerView, 0f, 
                    R.color.swipe_delete_background,
                    R.drawable.ic_delete_white, 0, 0,
                    new AppUtils.SwipeActionListener() {
                        @Override
                        public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                            // Only groups that are neither internal nor default can be swiped; any
                            // other item, or a null lookup, is refused.
                            int adapterPosition = viewHolder.getAdapterPosition();
                            CollectionDropdownFragment.CollectionDropDownItem item = itemAtAdapterPosition(adapterPosition);
                            if (item instanceof Group) {
                                Group group = (Group) item;
                                return !group.getIsInternal() && !group.getIsDefault(); 
                            }
                            return false;
                        }

                        @Override
                        public void swipedLeft(int position) {
                            CollectionDropdownFragment.CollectionDropDownItem item = itemAtAdapterPosition(position);
                            if (item instanceof Group) {
                                final Group group = (Group) item;
                                final AlertDialog alert = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.alert_delete_saved_filter_title)
                                        .setMessage(String.format(getString(R.string.alert_delete_saved_filter_text), group.getName()))
                                        .setPositiveButton(R.string.alert_delete_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // This decides the next step after deleting. If the
                                                // deleted group was selected, the All Games group is
                                                // selected; otherwise the dialog goes back.
                                                boolean deletingCurrentlySelected = group.getName().equals(CollectionSubDropdownFragment.this.selectedGroupName);
                                                group.deleteFromDatabase(getActivity(), null);
                                                if (deletingCurrentlySelected) {
                                                    // Reset the selection to All Games, the first item of the main dropdown
                                                    mListener.onCollectionGroupSelected(AppUtils.getDataLoader(getActivity()).getGroup("All Games", "Basis"));
                                                } else {
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                                BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(getActivity());
                                                // Groups are synced first; deleted objects are
                                                // synced only in that sync's completion callback,
                                                // whatever status it reports.
                                                if (syncer.shouldDoSync()) {
                                                    syncer.syncGroupsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                                        @Override
                                                        public void syncCompleted(int status) {
                                                            syncer.syncDeletedObjectsWithCloud(null);
                                                        }
                                                    });
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancelling redraws the list so the swiped row
                                                // comes back.
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        })
                                        .create();
                                alert.show();
                            }
                        }

                        @Override
                        public void swipedRight(int position) {
                            // Edit not possible
                        }
            }, null);
        }

    }

}
