/*
 * Shows a dialog that lists game groups in sections: All Games, a custom filter, saved filters,
 * personal tags, game filters and collections. onCreateView loads the groups through DataLoader
 * and lays out the sections, using a richer layout with favorites and submenus when tagging is on
 * and three flat sections when it is off. onResume refreshes the tag and saved-filter sections,
 * hands all sections to the recycler adapter and adds a swipe-to-delete handler with a
 * confirmation dialog. A background task fills in game counts for collections, and the host
 * activity learns of selections through the listener captured in onAttach.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyCollectionDropdownRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnCollectionGroupFragmentInteractionListener} interface.
 */
public class CollectionDropdownFragment extends DialogFragment {

    /**
     * Bundle key for the selected group name; the two boolean arguments use string literals
     * written in newInstance and read in onCreate.
     */
    private static final String ARG_SELECTED_GROUP_NAME = "argSelectedGroupName";

    private OnCollectionGroupFragmentInteractionListener mListener;
    private MyCollectionDropdownRecyclerViewAdapter mAdapter;
    private String selectedGroupName;
    private boolean usedAsFilter;
    /**
     * Ordered sections as shown in the list; itemAtAdapterPosition treats them as one concatenated
     * list, and the tag and saved-filter indices below point into it.
     */
    private List<List<CollectionDropDownItem>> sections;
    private boolean taggingActive;
    private boolean addCustomAtTop;
    /**
     * Index of the tag section inside sections, or -1 when there is none; onResume uses it to
     * replace that section with fresh data.
     */
    private int tagSectionIndex = -1;
    /**
     * Index of the saved-filter section, or -1; like tagSectionIndex it is only set when tagging
     * is on.
     */
    private int savedFilterSectionIndex = -1;

    /**
     * Maps a flat position to an item by subtracting each section's size until the position fits.
     * With section sizes 2, 3, 1 and position 3, the first section is skipped (position becomes 1)
     * and item 1 of the second section is returned. Returns null when the position is past the
     * last item.
     */
    private CollectionDropDownItem itemAtAdapterPosition(int adapterPosition) {
        int position = adapterPosition;
        for (List<CollectionDropDownItem> items : sections) {
            if (items.size() >= position + 1) {
                return items.get(position);
            } else {
                position -= items.size();
            }
        }
        return null;
    }

    /**
     * Builds the saved-filter section according to the GameFiltersSavedFiltersPosition preference.
     * 0 lists all saved filters inline. 2 puts them all in one submenu. 1 lists favorites inline,
     * followed by a submenu of all saved filters, labelled "all saved filters" only when favorites
     * exist. Any other value, or no saved filters with 1 or 2, yields an empty list.
     */
    private List<CollectionDropDownItem> loadSavedFiltersSection(DataLoader dm) {
        List<CollectionDropDownItem> result = new ArrayList<CollectionDropDownItem>();
        List<Group> allSavedFilters = dm.getGroupsOfType("SavedFilter");
        List<CollectionDropDownItem> savedFilters = new ArrayList<CollectionDropDownItem>(allSavedFilters);
        int savedFiltersPosition = AppUtils.getSharedPreferenceInt(getActivity(), "GameFiltersSavedFiltersPosition", 0);
        if (savedFiltersPosition == 0) {
            result.addAll(savedFilters);
        } else {
            int itemString = R.string.saved_filters;
            if (savedFiltersPosition == 2 && savedFilters.size() > 0) {
                result.add(new CollectionDropDownSubmenu(getString(R.string.saved_filters), savedFilters));
            } else if (savedFiltersPosition == 1 && savedFilters.size() > 0) {
                List<CollectionDropDownItem> favoriteFilters = new ArrayList<>();
                for (Group sf : allSavedFilters) {
                    // A filter counts as favorite only when its "favorite" metadata value is the
                    // Integer 1; missing or other types are ignored.
                    Object isFav = AppUtils.valueForKeyInMetaData("favorite", sf.getMetaData());
                    if (isFav instanceof Integer && (Integer) isFav == 1) {
                        favoriteFilters.add(sf);
                    }
                }
                result.addAll(favoriteFilters);
                if (favoriteFilters.size() == 0) {
                    itemString = R.string.saved_filters;
                } else {
                    itemString = R.string.all_saved_filters;
                }
                result.add(new CollectionDropDownSubmenu(getString(itemString), savedFilters));
            }
        }
        return result;
    }

    /**
     * Builds the tag section from personal tags; with no tags it returns an empty list.
     * GameFiltersFavoriteTagsPosition 0 lists favorite tags inline, 1 wraps them in a submenu and
     * 2 skips them. GameFiltersTagsPosition 0 then appends a submenu of all tags. For example,
     * with 2 favorites out of 5 tags and both preferences at 1 and 0, the result is a favorites
     * submenu of 2 and an "all tags" submenu of 5.
     */
    private List<CollectionDropDownItem> loadTagsSection(DataLoader dm) {
        List<CollectionDropDownItem> result = new ArrayList<CollectionDropDownItem>();
        List<Tag> allTags = dm.getAllTags("Personal");
        if (allTags.size() != 0) {
            int tagsPosition = AppUtils.getSharedPreferenceInt(getActivity(), "GameFiltersFavoriteTagsPosition", 0);
            boolean foundFavs = false;
            if (tagsPosition != 2) {
                List<Tag> favoriteTags = new ArrayList<>();
                for (Tag t : allTags) {
                    Object isFav = AppUtils.valueForKeyInMetaData("favorite", t.getMetaData());
                    if (isFav instanceof Integer && (Integer) isFav == 1) {
                        favoriteTags.add(t);
                    }
                }
                if (favoriteTags.size() > 0) {
                    foundFavs = true;
                    if (tagsPosition == 0) {
                        result.addAll(favoriteTags);
                    } else if (tagsPosition == 1) {
                        result.add(new CollectionDropDownSubmenu(getString(R.string.favorite_tags), new ArrayList<CollectionDropDownItem>(favoriteTags)));
                    }
                }
            }
            if (AppUtils.getSharedPreferenceInt(getActivity(), "GameFiltersTagsPosition", 0) == 0) {
                // The label becomes "all tags" only when favorites were found, to set it apart
                // from the favorites shown above it.
                result.add(new CollectionDropDownSubmenu(getString(foundFavs ? R.string.all_tags : R.string.tags), new ArrayList<CollectionDropDownItem>(allTags)));
            }
        }
        return result;
    }

    /**
     * Stores the options in the argument bundle so they survive the fragment being recreated;
     * onCreate reads them back.
     */
    public static CollectionDropdownFragment newInstance(String selectedGroupName, boolean usedAsFilter, boolean addCustomAtTop) {
        CollectionDropdownFragment fragment = new CollectionDropdownFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_GROUP_NAME, selectedGroupName);
        args.putBoolean("argUsedAsFilter", usedAsFilter);
        args.putBoolean("argAddCustomAtTop", addCustomAtTop);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CollectionDropdownFragment() {
    }

    /**
     * The host must implement the listener or attaching fails with a RuntimeException; the
     * reference is dropped again in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCollectionGroupFragmentInteractionListener) {
            mListener = (OnCollectionGroupFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCollectionGroupFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: a null selected name and both flags
        // false.
        if (getArguments() != null) {
            selectedGroupName = getArguments().getString(ARG_SELECTED_GROUP_NAME);
            usedAsFilter = getArguments().getBoolean("argUsedAsFilter");
            addCustomAtTop = getArguments().getBoolean("argAddCustomAtTop");
        }
        // The dialog style has to be set here, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_dropdown, container, false);
        taggingActive = AppUtils.hasTagging(getActivity());

        DataLoader dm = new DataLoader(getActivity());
        // The fixed entries are looked up by name in the "Basis" group type.
        Group allGames = dm.getGroup("All Games", "Basis");
        Group customFilter = dm.getGroup("Custom Filter\u2026", "Basis");
        List<Group> tFilters = dm.getGroupsOfType("GameFilter");
        // This copy is taken before tFilters is sorted below, so the non-tagging layout shows game
        // filters in the loader's order, not by "ordering".
        final List<Group> gameFilters = new ArrayList<>(tFilters);
        // Find all collections
        final List<Group> collections = dm.getGroupsOfType("Collection");
        // Sorts by the integer "ordering" metadata. Groups without it come before those with it,
        // and two without it compare equal. For example, orderings missing, 3 and 1 sort as
        // missing, 1, 3.
        Comparator<Group> orderFinder = new Comparator<Group>() {
            @Override
            public int compare(Group group1, Group group2) {
                Integer group1Order = (Integer) AppUtils.valueForKeyInMetaData("ordering", group1.getMetaData());
                Integer group2Order = (Integer) AppUtils.valueForKeyInMetaData("ordering", group2.getMetaData());
                if (group1Order == null) {
                    return group2Order != null ? -1 : 0;
                } else if (group2Order == null) {
                    return 1;
                }
                return group1Order.compareTo(group2Order);
            }
        };
        Collections.sort(tFilters, orderFinder);
        Collections.sort(collections, orderFinder);

        // This holds the same, already sorted Group objects, so counts set later by the background
        // task also show through this list.
        final List<CollectionDropDownItem> finalCollections = new ArrayList<CollectionDropDownItem>(collections);

        // Tagging layout, in this order: All Games (plus the custom filter if requested at top),
        // saved filters, the custom filter alone when not used as a filter, tags, and then the
        // standard filters and collections.
        if (taggingActive) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sections = new ArrayList<>();
            List<CollectionDropDownItem> firstSection = new ArrayList<CollectionDropDownItem>();
            firstSection.add(allGames);
            if (addCustomAtTop) {
                firstSection.add(customFilter);
            }
            sections.add(firstSection);
            List<CollectionDropDownItem> savedFiltersSection = loadSavedFiltersSection(dm);
            if (savedFiltersSection.size() > 0) {
                sections.add(savedFiltersSection);
                // Remembered so onResume can reload this section in place; a section that was
                // empty here is never added later.
                savedFilterSectionIndex = sections.size() - 1;
            } else {
                savedFilterSectionIndex = -1;
            }

            if (!usedAsFilter) {
                sections.add(Collections.<CollectionDropDownItem>singletonList(customFilter));
            }

            List<CollectionDropDownItem> tagsSection = loadTagsSection(dm);
            if (tagsSection.size() > 0) {
                sections.add(tagsSection);
                tagSectionIndex = sections.size() - 1;
            } else {
                tagSectionIndex = -1;
            }

            List<CollectionDropDownItem> customSection = new ArrayList<CollectionDropDownItem>();

            List<CollectionDropDownItem> filterStandardSection = new ArrayList<CollectionDropDownItem>();
            List<CollectionDropDownItem> collectionStandardSection = new ArrayList<CollectionDropDownItem>();
            List<CollectionDropDownItem> filterMoreSection = new ArrayList<CollectionDropDownItem>();
            List<CollectionDropDownItem> collectionMoreSection = new ArrayList<CollectionDropDownItem>();
            // The "menuPosition" metadata decides placement: missing or 0 puts a group in the
            // standard list, 1 puts it in the "more" submenu, and any other value leaves it out.
            for (Group f : tFilters) {
                Object position = AppUtils.valueForKeyInMetaData("menuPosition", f.getMetaData());
                int pos;
                if (position == null) {
                    pos = 0;
                } else {
                    pos = (Integer)position;
                }
                if (pos == 0) {
                    filterStandardSection.add(f);
                } else if (pos == 1) {
                    filterMoreSection.add(f);
                }
            }
            for (Group f : collections) {
                Object position = AppUtils.valueForKeyInMetaData("menuPosition", f.getMetaData());
                int pos;
                if (position == null) {
                    pos = 0;
                } else {
                    pos = (Integer)position;
                }
                if (pos == 0) {
                    collectionStandardSection.add(f);
                } else if (pos == 1) {
                    collectionMoreSection.add(f);
                }
            }
            // The "more" submenu holds filters first, then collections, each in sorted order.
            List<CollectionDropDownItem> moreSectionItems = new ArrayList<CollectionDropDownItem>(filterMoreSection);
            moreSectionItems.addAll(collectionMoreSection);
            // When both standard lists have at most two items, they share one section, with the
            // "more" submenu last. Its label becomes "standard filters" when there are no standard
            // items to be "more" than. For example, 1 filter, 2 collections and 3 extra items give
            // one section of 4 entries.
            if (filterStandardSection.size() <= 2 && collectionStandardSection.size() <= 2) {
                customSection.addAll(filterStandardSection);
                customSection.addAll(collectionStandardSection);
                if (filterMoreSection.size() + collectionMoreSection.size() > 0) {
                    int itemString = R.string.more_standard_filters;
                    if (filterStandardSection.size() + collectionStandardSection.size() == 0) {
                        itemString = R.string.standard_filters;
                    }
                    customSection.add(new CollectionDropDownSubmenu(
                            getString(itemString),
                            moreSectionItems
                    ));
                }
                if (customSection.size() > 0) {
                    sections.add(customSection);
                }

            } else {
                // Otherwise filters get their own section. Collections get another section, with
                // the "more" submenu placed in a separate one-item section when there are more
                // than two collections, or at the end of the collection section otherwise. For
                // example, 3 filters, 1 collection and 2 extras give sections [3 filters] and [1
                // collection, submenu].
                if (filterStandardSection.size() > 0) {
                    sections.add(filterStandardSection);
                }
                customSection.addAll(collectionStandardSection);
                if (collectionStandardSection.size() > 2) {
                    sections.add(customSection);
                    if (filterMoreSection.size() + collectionMoreSection.size() > 0) {
                        sections.add(Collections.<CollectionDropDownItem>singletonList(
                                new CollectionDropDownSubmenu(
                                        getString(R.string.more_standard_filters),
                                        moreSectionItems
                                )
                        ));
                    }

                } else {
                    if (filterMoreSection.size() + collectionMoreSection.size() > 0) {
                        customSection.add(new CollectionDropDownSubmenu(
                                getString(R.string.more_standard_filters),
                                moreSectionItems
                        ));
                    }

                    sections.add(customSection);
                }
            }
        } else {// If no tagging wanted
            // Without tagging there are exactly three sections: the first section, then saved
            // filters followed by unsorted game filters and the optional custom filter, then the
            // sorted collections. The section indices stay -1, so onResume reloads nothing.
            List<Group> sFilters = dm.getGroupsOfType("SavedFilter");
            final List<Group> savedFilters2 = new ArrayList<Group>(sFilters);
            final List<CollectionDropDownItem> native_gameFilters = new ArrayList<CollectionDropDownItem>(savedFilters2);
            native_gameFilters.addAll(gameFilters);
            if (!usedAsFilter) {
                native_gameFilters.add(customFilter);
            }
            sections = new ArrayList<>();
            List<CollectionDropDownItem> firstSection = new ArrayList<>();
            firstSection.add(allGames);
            if (addCustomAtTop) {
                firstSection.add(customFilter);
            }
            sections.add(firstSection);
            sections.add(native_gameFilters);
            sections.add(finalCollections);
        }

        // Counts games per collection off the main thread by running each collection's filter
        // definition through the loader and storing the size on the Group itself. Only collections
        // are counted. If the fragment has no activity, nothing is counted. The adapter is told to
        // redraw only if onResume has already created it.
        new AsyncTask<Group, Float, List<Group>>(){
            @Override
            protected List<Group> doInBackground(Group... groups) {
                List<Group> gs = new ArrayList<Group>();
                if (getActivity() != null) {
                    DataLoader dm = new DataLoader(getActivity());
                    for (Group g: groups) {
                        g.setCount(dm.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, g.getFilterDefinition(getActivity())).size());
                        gs.add(g);
                    }
                }
                return gs;
            }

            @Override
            protected void onPostExecute(List<Group> groups) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute(collections.toArray(new Group[]{}));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made to tags or saved filters while the dialog was
        // hidden show up. The first pass creates the adapter; later passes reattach it if the
        // recycler lost it and hand over the rebuilt sections.
        if (getView() != null) {
            Context context = getView().getContext();
            final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.collectionGroupList);
            if (taggingActive) {
                DataLoader dm = new DataLoader(getActivity());
                if (tagSectionIndex != -1) {
                    sections.set(tagSectionIndex, loadTagsSection(dm));
                }
                if (savedFilterSectionIndex != -1) {
                    sections.set(savedFilterSectionIndex, loadSavedFiltersSection(dm));
                }
            }

            if (mAdapter == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(mAdapter = new MyCollectionDropdownRecyclerViewAdapter(
                        getActivity(), sections, mListener, CollectionDropdownFragment.this,
                        selectedGroupName, null, false, usedAsFilter, null, false, null)
                );
            } else {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(mAdapter);
                }
                mAdapter.setGroupSections(sections);
            }

            AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0.0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
                @Override
                public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                    // Only real groups that are neither internal nor default can be swiped;
                    // submenus and positions past the end return false.
                    CollectionDropDownItem item = itemAtAdapterPosition(viewHolder.getAdapterPosition());
                    if (item instanceof Group) {
                        Group group = (Group) item;
                        return !group.getIsInternal() && !group.getIsDefault();
                    }
                    return false;
                }

                @Override
                public void swipedLeft(int position) {
                    // Deletion asks for confirmation first. Non-group items are ignored, so a
                    // submenu is never deleted.
                    CollectionDropDownItem item = itemAtAdapterPosition(position);
                    if (!(item instanceof Group)) { return; }
                    final Group group = (Group) item;

                    new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_delete_saved_filter_title).setMessage(
                            String.format(getString(R.string.alert_delete_saved_filter_text), group.getName())
                    ).setPositiveButton(
                            R.string.alert_delete_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Checked before deletion by comparing names with the
                                    // selection passed at creation.
                                    boolean deletedFilterIsSelected = group.getName().equals(selectedGroupName);
                                    group.deleteFromDatabase(getActivity(), null);
                                    if (deletedFilterIsSelected) {
                                        // The first item of the first section is always All Games
                                        // in both layouts, so deleting the active filter falls
                                        // back to it; otherwise the dialog is just closed by
                                        // popping the back stack.
                                        mListener.onCollectionGroupSelected(sections.get(0).get(0));
                                    } else {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                    final BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
                                    // Cloud sync runs only when the syncer allows it, and deleted
                                    // objects are synced only after the group sync has completed.
                                    if (cloudSyncer.shouldDoSync()) {
                                        cloudSyncer.syncGroupsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                            @Override
                                            public void syncCompleted(int imported) {
                                                cloudSyncer.syncDeletedObjectsWithCloud(null);
                                            }
                                        });
                                    }
                                }
                            }
                    ).setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        // Redrawing rebinds the rows, which puts the swiped row back in place when
                        // deletion is cancelled.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Reset the swipe views
                            mAdapter.notifyDataSetChanged();
                        }
                    }).create().show();
                }

                @Override
                public void swipedRight(int position) {

                }
            }, null);
        }
    }

    /**
     * A menu entry that opens a nested list instead of selecting a group. It has no id or count,
     * its metadata is always empty, and setMetaData discards its input.
     */
    public class CollectionDropDownSubmenu implements CollectionDropDownItem {

        private String name;
        private List<CollectionDropDownItem> subItems;

        public CollectionDropDownSubmenu(String name, List<CollectionDropDownItem> subitems) {
            this.name = name;
            this.subItems = subitems;
        }

        @Override
        public Long getId() {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getMetaData() {
            return "";
        }

        @Override
        public void setMetaData(String metaData) {

        }

        @Override
        public Integer getCount() {
            return null;
        }

        @Override
        public List<CollectionDropDownItem> getSublist() {
            // Returns the child items; the shown code builds submenus only with non-null lists.
            return subItems;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCollectionGroupFragmentInteractionListener {
        /**
         * Besides the adapter's use of it, this fragment calls it with All Games after the
         * selected group is deleted.
         */
        void onCollectionGroupSelected(CollectionDropDownItem group);
    }

    /**
     * Common shape of everything in the list. Group and Tag objects are stored as these items
     * alongside submenus, and getSublist carries the children of a submenu.
     */
    public interface CollectionDropDownItem {
        Long getId();
        String getName();
        String getMetaData();
        void setMetaData(String metaData);
        Integer getCount();
        List<CollectionDropDownItem> getSublist();
    }
}
