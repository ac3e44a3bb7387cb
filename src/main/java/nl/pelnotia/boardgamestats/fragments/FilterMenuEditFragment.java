/*
 * Lets the user edit how the game filter menu is laid out. Three radio groups map to integer
 * shared preferences, and two lists of groups ("GameFilter" and "Collection") are shown in
 * recycler views. onCreateView loads the groups and preferences and fills the views. The save menu
 * item runs saveSettings, which writes the radio choices back, compares each edited list against a
 * fresh load from DataLoader and saves only groups whose menuPosition metadata changed, then the
 * host activity is finished. The radio and list fields are set in onCreateView and read in
 * saveSettings, so saving needs the view to have been created.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyFilterMenuEditRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public class FilterMenuEditFragment extends NavFragment {

    /**
     * Sorted by "ordering" metadata and handed to an adapter; saveSettings later compares these
     * same objects against a fresh database load.
     */
    private List<Group> standardFilters;
    private List<Group> collectionFilters;
    private RadioButton radioSavedFiltersInline;
    private RadioButton radioSavedFiltersFavoritesInline;
    private RadioButton radioSavedFiltersInSubmenu;
    private RadioButton radioTagsFavoritesInline;
    private RadioButton radioTagsFavoritesInSubmenu;
    private RadioButton radioTagsFavoritesInAllTagsOnly;
    private RadioButton radioAllTagsShow;
    private RadioButton radioAllTagsHide;
    private MyFilterMenuEditRecyclerViewAdapter standardFiltersRecyclerViewAdapter;
    private MyFilterMenuEditRecyclerViewAdapter collectionFiltersRecyclerViewAdapter;


    // MARK: Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the save item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // MARK: Fragment setup

    public FilterMenuEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_menu_edit, container, false);
        // The floating action button belongs to the host activity, so hiding it here hides it for
        // the whole screen while this fragment is shown.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();

        DataLoader dataLoader = new DataLoader(getActivity());

        // Only the names of these two fixed groups are used, as the texts of the two labels.
        Group allGamesGroup = dataLoader.getGroup("All Games", "Basis");

        Group customGroup = dataLoader.getGroup("Custom Filter…", "Basis");

        TextView allGamesLabel = (TextView) view.findViewById(R.id.allGamesLabel);
        TextView customFilterLabel = (TextView) view.findViewById(R.id.customFilterLabel);

        allGamesLabel.setText(allGamesGroup.getName());
        customFilterLabel.setText(customGroup.getName());

        radioSavedFiltersInline = (RadioButton)view.findViewById(R.id.radioSavedFiltersInline);
        radioSavedFiltersFavoritesInline = (RadioButton)view.findViewById(R.id.radioSavedFiltersFavoritesInline);
        radioSavedFiltersInSubmenu = (RadioButton)view.findViewById(R.id.radioSavedFiltersInSubmenu);

        // Stored values 0, 1 and 2 map to the three radios in order; any other value leaves all
        // three unchecked. The default 0 selects the inline radio.
        int savedFiltersPos = AppUtils.getSharedPreferenceInt(getActivity(), "GameFiltersSavedFiltersPosition",0);

        if (savedFiltersPos == 0) {
            radioSavedFiltersInline.setChecked(true);
        } else if (savedFiltersPos == 1) {
            radioSavedFiltersFavoritesInline.setChecked(true);
        } else if (savedFiltersPos == 2) {
            radioSavedFiltersInSubmenu.setChecked(true);
        }

        radioTagsFavoritesInline = (RadioButton)view.findViewById(R.id.radioTagsInline);
        radioTagsFavoritesInSubmenu = (RadioButton)view.findViewById(R.id.radioTagsInSubmenu);
        radioTagsFavoritesInAllTagsOnly = (RadioButton)view.findViewById(R.id.radioTagsInAllTagsOnly);

        // Same 0/1/2 mapping as above, here for where favorite tags appear; saveSettings writes
        // the value back with the same mapping.
        int favoritePos = AppUtils.getSharedPreferenceInt(getActivity(), "GameFiltersFavoriteTagsPosition",0);

        if (favoritePos == 0) {
            radioTagsFavoritesInline.setChecked(true);
        } else if (favoritePos == 1) {
            radioTagsFavoritesInSubmenu.setChecked(true);
        } else if (favoritePos == 2) {
            radioTagsFavoritesInAllTagsOnly.setChecked(true);
        }

        radioAllTagsShow = (RadioButton)view.findViewById(R.id.radioAllTagsShow);
        radioAllTagsHide = (RadioButton)view.findViewById(R.id.radioAllTagsHide);

        // Only 0 (show) and 1 (hide) are recognised for the all-tags entry; other values check
        // neither radio.
        int tagPos = AppUtils.getSharedPreferenceInt(getActivity(), "GameFiltersTagsPosition",0);

        if (tagPos == 0) {
            radioAllTagsShow.setChecked(true);
        } else if (tagPos == 1) {
            radioAllTagsHide.setChecked(true);
        }

        Button editTagsButton = (Button)view.findViewById(R.id.editTagsButton);

        // Opens the tag selector in editor mode for personal tags in a separate PopupActivity;
        // nothing is read back from it here.
        editTagsButton.setOnClickListener(new View.OnClickListener() {@Override
                public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
                bundle.putBoolean("isEditor", true);
                bundle.putBoolean("isFilterPopup", false);
                bundle.putString("tagType", "Personal");
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // Groups without an "ordering" value sort before groups that have one, and two missing
        // values compare equal. Example: orderings null, 2, 1 sort to null, 1, 2. The cast assumes
        // any stored ordering value is an Integer.
        Comparator<Group> orderingComparator = new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {

                Integer order1 = (Integer) AppUtils.valueForKeyInMetaData("ordering", o1.getMetaData());
                Integer order2 = (Integer) AppUtils.valueForKeyInMetaData("ordering", o2.getMetaData());
                if (order1 == null) {
                    return (order2 == null) ? 0 : -1;
                } else {
                    return (order2 == null) ? 1 : order1.compareTo(order2);
                }
            }
        };

        this.standardFilters = dataLoader.getGroupsOfType("GameFilter");
        // Collections.sort is stable, so groups that compare equal, such as two without an
        // ordering, keep the order DataLoader returned.
        Collections.sort(this.standardFilters, orderingComparator);
        RecyclerView recyclerView1 = (RecyclerView) view.findViewById(R.id.standardFiltersRecyclerView);

        // Set the adapter
        Context context1 = recyclerView1.getContext();
        RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(context1, LinearLayoutManager.VERTICAL, false);
        recyclerView1.setLayoutManager(layoutManager1);
        // The adapter gets the same list instance the field holds, so the objects shown are the
        // ones compared in saveSettings.
        this.standardFiltersRecyclerViewAdapter = new MyFilterMenuEditRecyclerViewAdapter(getActivity(), this.standardFilters);
        recyclerView1.setAdapter(this.standardFiltersRecyclerViewAdapter);

        this.collectionFilters = dataLoader.getGroupsOfType("Collection");
        Collections.sort(this.collectionFilters, orderingComparator);
        RecyclerView recyclerView2 = (RecyclerView) view.findViewById(R.id.collectionFiltersRecyclerView);

        // Set the adapter
        Context context2 = recyclerView1.getContext();
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(context2, LinearLayoutManager.VERTICAL, false);
        recyclerView2.setLayoutManager(layoutManager2);
        this.collectionFiltersRecyclerViewAdapter = new MyFilterMenuEditRecyclerViewAdapter(getActivity(), this.collectionFilters);
        recyclerView2.setAdapter(this.collectionFiltersRecyclerViewAdapter);


        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings are written before the activity is finished; any other item goes to the
        // superclass.
        if (item.getItemId() == R.id.action_save) {
            saveSettings();
            getActivity().finish();
            return true;
        } else {
            return  super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the checked radio in each group and stores its index under the same keys onCreateView
     * read, then persists changed filters for both lists.
     */
    private void saveSettings() {


        int savedFiltersPos = 0;
        if (radioSavedFiltersInline.isChecked()) {
            savedFiltersPos = 0;
        } else if (radioSavedFiltersFavoritesInline.isChecked()) {
            savedFiltersPos = 1;
        } else if (radioSavedFiltersInSubmenu.isChecked()) {
            savedFiltersPos = 2;
        }

        AppUtils.setSharedPreferenceInt(getActivity(), "GameFiltersSavedFiltersPosition", savedFiltersPos);

        int favoriteTags = 0;
        if (radioTagsFavoritesInline.isChecked()) {
            favoriteTags = 0;
        } else if (radioTagsFavoritesInSubmenu.isChecked()) {
            favoriteTags = 1;
        } else if (radioTagsFavoritesInAllTagsOnly.isChecked()) {
            favoriteTags = 2;
        } else {
            favoriteTags = savedFiltersPos;
        }

        AppUtils.setSharedPreferenceInt(getActivity(), "GameFiltersFavoriteTagsPosition", favoriteTags);

        int allTags = 0;
        if (radioAllTagsShow.isChecked()) {
            allTags = 0;
        } else if (radioAllTagsHide.isChecked()) {
            allTags = 1;
        } else {
            allTags = favoriteTags;
        }

        AppUtils.setSharedPreferenceInt(getActivity(), "GameFiltersTagsPosition", allTags);

        DataLoader dataLoader = new DataLoader(getActivity());

        // Reloaded from the database so the stored menuPosition values can be compared with the
        // in-memory lists.
        List<Group> originalStandardFilters =  dataLoader.getGroupsOfType("GameFilter");
        List<Group> originalCollectionFilters =  dataLoader.getGroupsOfType("Collection");

        saveChangedFilters(originalStandardFilters,this.standardFilters);
        saveChangedFilters(originalCollectionFilters,this.collectionFilters);

    }

    /**
     * For each original, finds the edited group with the same id (first match only, because of the
     * break) and saves that edited group if its menuPosition differs. Missing or non-Integer
     * positions count as 0, so missing versus 0 is no change. Example: original 1, edited 3 is
     * saved; original missing, edited 0 is not. Edited groups with no matching original id are
     * never saved.
     */
    private void saveChangedFilters (List<Group> originals, List<Group> changed) {

        for (Group originalFilter : originals) {

            for (Group changedFilter : changed) {

                // equals is called on the edited group's id, so that id must be non-null.
                if (changedFilter.getId().equals(originalFilter.getId())) {

                    Object originalMenuPosition = AppUtils.valueForKeyInMetaData("menuPosition",originalFilter.getMetaData());
                    int originalMenuPositionValue = 0;

                    if (originalMenuPosition instanceof Integer) {
                        originalMenuPositionValue = (Integer)originalMenuPosition;
                    }

                    Object changedMenuPosition = AppUtils.valueForKeyInMetaData("menuPosition",changedFilter.getMetaData());
                    int changedMenuPositionValue = 0;

                    if (changedMenuPosition instanceof Integer) {
                        changedMenuPositionValue = (Integer)changedMenuPosition;
                    }

                    if (originalMenuPositionValue != changedMenuPositionValue) {
                        changedFilter.saveToDatabase(getActivity());
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onResume()  {
        super.onResume();
        // Set on every resume so the title comes back when returning to this screen.
        getActivity().setTitle(R.string.edit_filter_menu);
    }
}
