/*
 * Shows a dialog listing the tags of one type, split into sections that are handed to a shared
 * dropdown adapter. onCreate reads the arguments. onCreateView reads whether tagging is enabled
 * and builds the sections. onResume creates the adapter on first use, or re-attaches it and pushes
 * the current sections. updateSections loads every tag of tagType, puts the ones marked favorite
 * in one section and the rest in another, and adds an optional "all" section in front. When
 * tagging is off, a single placeholder row replaces the two tag sections. favoritesChanged
 * rebuilds the sections whenever the adapter reports a favorite toggle.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyCollectionDropdownRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment.CollectionDropDownItem;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Shows a dropdown fragment with tags of a specific type, allows for selecting a tag
 * Activities that contain this fragment must implement the
 * {@link CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CollectionTagDropdownFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CollectionTagDropdownFragment extends DialogFragment implements MyCollectionDropdownRecyclerViewAdapter.OnCollectionDropdownFavoritesChanged{
    private static final String ARG_SELECTED_TAG_NAME = "argSelectedTagName";
    private static final String ARG_SPECIAL_ROW_LABEL = "specialRowLabel";
    private static final String ARG_SPECIAL_ROW_SELECTED = "specialRowSelected";
    private static final String ARG_ALL_ITEMS_LABEL = "allItemsLabel";
    private static final String ARG_TAG_TYPE = "argTagType";

    /**
     * Name given to the placeholder row that stands in for the tag sections when tagging is off;
     * it is public so other code can recognise that row by name.
     */
    public static final String GET_TAGGING_TAG_NAME = "*getTagging*";


    private String selectedTagName;
    private String tagType;
    private String specialRowLabel;
    private String allItemsLabel;
    private boolean specialRowSelected;

    private MyCollectionDropdownRecyclerViewAdapter mAdapter;
    private CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener mListener;

    /**
     * Ordered list of sections, one inner list per section. updateSections replaces it with a new
     * object each time, so the adapter must be handed the new list after every rebuild.
     */
    private List<List<CollectionDropdownFragment.CollectionDropDownItem>> sections;
    /**
     * Set in onCreateView before the first updateSections. It decides between the favorite/other
     * sections and the single placeholder section.
     */
    private boolean taggingActive;

    /**
     * specialRowSelected is a boxed Boolean so that null means "not given". Null optional values
     * are left out of the bundle, and onCreate then reads them back as false or null. The selected
     * name and tag type are always stored, even when null.
     */
    public static CollectionTagDropdownFragment newInstance(String selectedTagName, String tagType, String specialRowLabel, Boolean specialRowSelected, String allItemsLabel) {
        CollectionTagDropdownFragment fragment = new CollectionTagDropdownFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_TAG_NAME, selectedTagName);
        args.putString(ARG_TAG_TYPE, tagType);
        if (specialRowSelected!=null) args.putBoolean(ARG_SPECIAL_ROW_SELECTED, specialRowSelected);
        if (specialRowLabel!=null) args.putString(ARG_SPECIAL_ROW_LABEL, specialRowLabel);
        if (allItemsLabel!=null) args.putString(ARG_ALL_ITEMS_LABEL, allItemsLabel);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Needs tagType to be set; it comes only from the arguments, so a missing type would make the
     * equals checks below throw.
     */
    private void updateSections(){
        DataLoader datalDataLoader = new DataLoader(getActivity());
        List<Tag> allTags = datalDataLoader.getAllTags(tagType);

        List<CollectionDropDownItem> specialList = new ArrayList<CollectionDropDownItem>();
        List<CollectionDropDownItem> taggedList = new ArrayList<CollectionDropDownItem>();
        List<CollectionDropDownItem> untaggedList = new ArrayList<CollectionDropDownItem>();
        for (Tag t: allTags) {
            // Only an Integer equal to 1 counts as a favorite. A missing key, another number or a
            // value of another type puts the tag in untaggedList; for example favorite=1 goes to
            // taggedList and favorite=0 does not.
            Object value = AppUtils.valueForKeyInMetaData("favorite", t.getMetaData());

            if(value instanceof Integer && (int) value == 1) {
                taggedList.add(t);
            }
            else untaggedList.add(t);
        }
        // Resulting order: the special section if any, then either favorites and non-favorites, or
        // the placeholder section.
        sections = new ArrayList<List<CollectionDropDownItem>>(0);

        // For any type other than Player, Location or Play, allTag stays null. No special section
        // is then added, so specialRowLabel is not shown either.
        Tag allTag = null;
        if(tagType.equals("Player")){
            allTag = new Tag();
            allTag.setType("Player");
            allTag.setName(getString(R.string.all_players));
        }
        if(tagType.equals("Location")){
            allTag = new Tag();
            allTag.setType("Location");
            allTag.setName(getString(R.string.all_locations));
        }
        if(tagType.equals("Play")){
            allTag = new Tag();
            allTag.setType("Play");
            // Play is the only type whose "all" label can be overridden by the allItemsLabel
            // argument.
            allTag.setName(allItemsLabel!=null? allItemsLabel : getString(R.string.title_all_plays));
        }
        if(allTag!=null) {
            specialList.add(allTag);
            // The extra special row is always created with type "Player", whatever tagType is.
            if (specialRowLabel!=null) {
                Tag tag = new Tag();
                tag.setType("Player");
                tag.setName(specialRowLabel);
                specialList.add(tag);
            }
            sections.add(specialList);
        }
        // Both tag sections are added even when one of them is empty.
        if(taggingActive) {
            sections.add(taggedList);
            sections.add(untaggedList);
        }else{
            List<CollectionDropdownFragment.CollectionDropDownItem> getItem = new ArrayList<CollectionDropDownItem>();
            Tag gt = new Tag();
            gt.setType("Default");
            gt.setName(GET_TAGGING_TAG_NAME);
            getItem.add(gt);
            sections.add(getItem);
        }
    }

    /**
     * Relies on mAdapter, which is only assigned in onResume, and hands it the newly built list.
     */
    @Override
    public void favoritesChanged() {
        updateSections();
        mAdapter.setGroupSections(sections);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CollectionTagDropdownFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once instead
        // of failing later on a click.
        if (!(context instanceof CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        mListener = (CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener) context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            selectedTagName = getArguments().getString(ARG_SELECTED_TAG_NAME);
            tagType = getArguments().getString(ARG_TAG_TYPE);
            specialRowSelected = getArguments().getBoolean(ARG_SPECIAL_ROW_SELECTED, false);
            specialRowLabel = getArguments().getString(ARG_SPECIAL_ROW_LABEL);
            allItemsLabel = getArguments().getString(ARG_ALL_ITEMS_LABEL);
        }
        // Dialog style without a title bar.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sections are built here so they exist before onResume creates the adapter.
        View retVal = inflater.inflate(R.layout.fragment_collection_dropdown, container, false);
        taggingActive = AppUtils.hasTagging(getActivity());
        updateSections();
        return retVal;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null when onCreateView produced no view, so the adapter setup is skipped.
        if(getView() != null){
            // Set the adapter
            Context context = getView().getContext();
            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.collectionGroupList);
            // The first resume creates the adapter and passes this fragment in two callback
            // positions. Later resumes restore a missing layout manager or adapter on the list.
            // They also push the current sections, which are a new list if onCreateView ran again.
            if(mAdapter==null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(mAdapter=new MyCollectionDropdownRecyclerViewAdapter(
                        getActivity(),
                        sections,
                        mListener,
                        this,
                        null,
                        selectedTagName,
                        true,
                        false,
                        specialRowLabel,
                        specialRowSelected,
                        this));
            }
            else{
                if(recyclerView.getLayoutManager()==null) recyclerView.setLayoutManager(new LinearLayoutManager(context));
                if(recyclerView.getAdapter()==null) recyclerView.setAdapter(mAdapter);
                mAdapter.setGroupSections(sections);
            }
        }
    }
}
