/*
 * Lets the user pick tags of one type, either to change the tags stored on one object, to build a
 * tag filter, or to manage the tag list itself. newInstance packs the arguments, and onCreate
 * reads them back into fields. onCreateView loads every tag of the type and fills the selected
 * list from the object's stored tags or from the preselected ids. onResume then builds the list
 * adapter over those same list objects, so the fragment and the adapter work on one shared
 * selection. Menu actions switch between selecting and editing, and saveFilterResult writes tag
 * changes to the object, syncs it, and sets an OK result on the host activity. startEditing and
 * the button handlers use the adapter field, which exists only after onResume has run.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyTagSelectorRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.database.TaggableDataClass;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * The fields below hold two things: the configuration copied from the arguments, and the working
 * tag lists that the adapter shares.
 */
public class TagSelectorFragment extends NavFragment {

    // Base configuration
    public static final String ARG_DATA_CLASS_NAME = "dataClassName" ;
    /**
     * The object is edited only when this and the class name are both present. In that case the
     * preselected and occurring ids are not read when the lists are filled.
     */
    public static final String ARG_DATA_CLASS_UUID = "dataClassUuid" ;
    public static final String ARG_IS_EDITOR = "isEditor";
    /**
     * newInstance never puts this key, so it is true only when a caller builds the arguments
     * Bundle itself. Otherwise onCreate reads false.
     */
    public static final String ARG_IS_SINGLE_TAG_SELECTOR = "isSingleTagSelector";
    public static final String ARG_IS_FILTER_AND = "isFilterAnd";
    /**
     * The string is the same as the result key for the negative flag, so one name serves as both
     * input and output.
     */
    public static final String ARG_IS_NEGATIVE = "isNegative" ;
    public static final String ARG_IS_ADVANCED = "isAdvanced" ;
    public static final String ARG_NO_SAVING = "noSaving";

    public static final String ARG_PRESELECTED_TAG_IDS = "preselectedTagIds";
    /**
     * newInstance does not set this key either, so occurringTags stays null unless a caller
     * supplies the ids directly.
     */
    public static final String ARG_PREOCCURING_TAG_IDS = "preoccuringTagIds";
    public static final String ARG_TAG_TYPE = "tagType";

    // Return data
    public static final String ARG_TAG_SELECTOR_SELECTED_TAGS = "selectedTags" ;
    /**
     * The result intent also carries the tag type under ARG_TAG_TYPE, next to these keys.
     */
    public static final String ARG_TAG_SELECTOR_FILTER_AND = "filterAnd" ;
    public static final String ARG_TAG_SELECTOR_IS_NEGATIVE = "isNegative" ;
    public static final String ARG_TAG_SELECTOR_OCCURRING_TAGS = "occurringTags" ;


    private String dataClassName ;
    private String dataClassUuid ;
    /**
     * Both arrays are null when their argument is missing. On back navigation, preselectedTagIds
     * is sorted in place before it is compared.
     */
    private long[] preoccurringTagIds;
    private long[] preselectedTagIds;
    /**
     * When true, saveFilterResult leaves the object unchanged but still sets the result. The menu
     * then shows "done" instead of "save".
     */
    private boolean noSaving = false;

    private MyTagSelectorRecyclerViewAdapter myTagSelectorRecyclerViewAdapter;
    /**
     * Set only when a class name and uuid were given and the loaded object is taggable. Otherwise
     * it stays null and nothing is written to the database.
     */
    private TaggableDataClass editingObject;

    /**
     * The tags the object had when loaded. Both the unsaved-change check and the save compare
     * against this baseline to find tags that were added or removed.
     */
    private List<Tag> existingObjectTags;
    private List<Tag> allTags;
    /**
     * The same list instance is handed to the adapter. Clearing it or changing it in place is
     * therefore seen by the adapter without rebuilding it.
     */
    private List<Tag> selectedTags;
    /**
     * Null unless occurring ids were passed in. A null value also keeps occurring ids out of the
     * result intent.
     */
    private List<Tag> occurringTags;

    private boolean isFilterAnd;
    private boolean isNegative ;
    private boolean isAdvanced ;
    /**
     * True only for a simple Play filter (not advanced), and it is the only case where the "Not"
     * radio button appears.
     */
    private boolean showNotOption;
    private boolean isEditor;
    private boolean isSingleTagSelector;
    /**
     * Read when the adapter is built in onResume, by getTitle and by canFavorite. It is set by
     * startEditing and by the pure-editor check, and cleared by the done action.
     */
    private boolean isEditing = false;
    private String tagType;

    private MenuItem filterMenuItem;
    private MenuItem editMenuItem;
    private MenuItem doneMenuItem;

    /**
     * Kept up to date by setSearchContainsNewTagName. While true, the main menu item adds the
     * typed tag instead of saving.
     */
    private boolean typedTagIsNew;
    private TextView selectedCountLabel;
    private ImageView clearButton;

    private boolean playTaggingActive;

    public TagSelectorFragment() {
        // Required empty public constructor
    }

    /**
     * preselectedIds must not be null, because its size is read straight away. Each tag id is
     * unboxed into a primitive long array for the Bundle.
     */
    public static TagSelectorFragment newInstance(String dataClassName, String dataClassUuid, boolean isEditor, boolean isFilterAnd, boolean isAdvanced, boolean isNegative, List<Tag> preselectedIds, String type, boolean noSaving) {
        TagSelectorFragment fragment = new TagSelectorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA_CLASS_NAME, dataClassName);
        args.putString(ARG_DATA_CLASS_UUID, dataClassUuid);
        args.putBoolean(ARG_IS_EDITOR, isEditor);
        args.putBoolean(ARG_IS_FILTER_AND, isFilterAnd);
        args.putBoolean(ARG_IS_ADVANCED, isAdvanced);
        args.putBoolean(ARG_IS_NEGATIVE, isNegative);
        long[] preselectedList = new long[preselectedIds.size()];
        for (int i = 0; i < preselectedIds.size(); i+=1) {
            preselectedList[i] = preselectedIds.get(i).getId();
        }
        args.putLongArray(ARG_PRESELECTED_TAG_IDS, preselectedList);
        args.putString(ARG_TAG_TYPE, type);
        args.putBoolean(ARG_NO_SAVING, noSaving);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are copied into fields. Booleans that are missing read as false, and
        // missing strings and arrays read as null; noSaving states its false default explicitly.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dataClassName = getArguments().getString(ARG_DATA_CLASS_NAME) ;
            dataClassUuid = getArguments().getString(ARG_DATA_CLASS_UUID);
            isEditor = getArguments().getBoolean(ARG_IS_EDITOR);
            isSingleTagSelector = getArguments().getBoolean(ARG_IS_SINGLE_TAG_SELECTOR);
            isFilterAnd = getArguments().getBoolean(ARG_IS_FILTER_AND) ;
            isAdvanced = getArguments().getBoolean(ARG_IS_ADVANCED) ;
            isNegative = getArguments().getBoolean(ARG_IS_NEGATIVE) ;
            preselectedTagIds = getArguments().getLongArray(ARG_PRESELECTED_TAG_IDS);
            preoccurringTagIds = getArguments().getLongArray(ARG_PREOCCURING_TAG_IDS);
            tagType = getArguments().getString(ARG_TAG_TYPE);
            noSaving = getArguments().getBoolean(ARG_NO_SAVING, false);
        }
    }

    /**
     * Favorites apply only in editing mode for the Personal, Player and Location types. Player is
     * matched without regard to case here, but exactly in getTitle.
     */
    private boolean canFavorite() {
        return isEditing &&
                ("Personal".equals(tagType) || "Player".equalsIgnoreCase(tagType) || "Location".equals(tagType));
    }

    /**
     * The title is chosen first by mode, then by tag type. For example, editing with type "Play"
     * gives the play-tag edit title, while selecting with "Play" gives the play-tag select title.
     */
    private String getTitle() {
        if (isEditing) {
            if ("Personal".equals(tagType)) {
                return getString(R.string.title_edit_game_tags);
            }
            else if ("Player".equals(tagType)) {
                return getString(R.string.title_edit_player_tags);
            }
            else if ("Location".equals(tagType)) {
                return getString(R.string.title_edit_location_tags);
            }
            else if ("Play".equals(tagType)) {
                return getString(R.string.title_edit_play_tags);
            }
            else {
                return getString(R.string.title_edit_tags);
            }
        }
        else {
            if ("Play".equals(tagType)) {
                return getString(R.string.title_select_play_tags);
            }
            return getString(R.string.title_select_tags);
        }
    }

    public boolean isEditor() {
        return isEditor;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The done item starts hidden and appears only once editing starts. The main item's title
        // is picked in priority order: editor (save or done), then single selector, then advanced,
        // then plain filter.
        inflater.inflate(R.menu.menu_set_selector, menu);
        filterMenuItem = menu.findItem(R.id.action_filter);
        editMenuItem = menu.findItem(R.id.action_edit);
        doneMenuItem = menu.findItem(R.id.action_done);
        doneMenuItem.setVisible(false);
        if (!isEditor) {
            editMenuItem.setVisible(false);
        }
        if (isEditor) {
            if (!noSaving) {
                filterMenuItem.setTitle(R.string.save_menu_button);
            } else {
                filterMenuItem.setTitle(getString(R.string.done_button));
            }
        }
        else if (isSingleTagSelector) {
            filterMenuItem.setTitle(R.string.select_button);
        } else if (isAdvanced) {
            filterMenuItem.setTitle(R.string.apply_filter_button);
        } else {
            filterMenuItem.setTitle(R.string.filter_button);
        }

        // A pure editor opens already in editing mode. startEditing shows the done item, but it is
        // hidden again straight away, so that screen never offers a way back to selecting.
        if (isEditing) {
            startEditing();
            doneMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tag_selector, container, false);

        // The floating button belongs to the activity layout, so its icon and click handler are
        // set again each time the view is created. A tap calls the adapter's addOrEditItem with
        // null.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myTagSelectorRecyclerViewAdapter.addOrEditItem(null);
            }
        });

        if (isEditor) {
            fab.show();
        } else {
            fab.hide();
        }

        // A pure editor (no object, no preselection) starts directly in editing mode
        if (isEditor && dataClassUuid == null && preoccurringTagIds == null && preselectedTagIds == null) {
            // This is set before getTitle runs at the end of this method and before onResume
            // builds the adapter, so both see editing mode.
            isEditing = true;
        }

        playTaggingActive = true;
        showNotOption = !isAdvanced && "Play".equals(tagType);

        SearchView searchView = (SearchView)view.findViewById(R.id.searchView);
        // Editors get a hint about adding tags; everyone else gets the plain search hint.
        searchView.setQueryHint(getString(isEditor ? R.string.filter_or_add_tag : R.string.search_filter_hint));
        selectedCountLabel = view.findViewById(R.id.selectedCountLabel);
        clearButton = view.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared list in place. The adapter holds the same list, so a
                // data-set-changed notice is enough to redraw it.
                selectedTags.clear();
                updateSelectedCount();
                myTagSelectorRecyclerViewAdapter.notifyDataSetChanged();
            }
        });

        RadioGroup andOrGroup = view.findViewById(R.id.tagFilterAndOr);
        // The any/all choice only matters for a simple multi-tag filter, so it is hidden for
        // editors, advanced filters and single selection.
        if (isEditor || isAdvanced || isSingleTagSelector) {
            andOrGroup.setVisibility(View.GONE);
        }
        else {
            andOrGroup.setVisibility(View.VISIBLE);
            RadioButton anyRadioButton = (RadioButton)andOrGroup.findViewById(R.id.radioTagFilterAny);
            RadioButton allRadioButton = (RadioButton)andOrGroup.findViewById(R.id.radioTagFilterAll);
            RadioButton notRadioButton = (RadioButton)andOrGroup.findViewById(R.id.radioTagFilterNot);
            notRadioButton.setVisibility(showNotOption ? View.VISIBLE : View.GONE);

            // When several flags are set, Not wins over All, and All wins over Any. For example, a
            // Play filter with isNegative and isFilterAnd both true shows Not as checked.
            if (showNotOption && isNegative) {
                notRadioButton.setChecked(true);
            } else if (isFilterAnd) {
                allRadioButton.setChecked(true);
            } else {
                anyRadioButton.setChecked(true);
            }

            andOrGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Choosing Not sets both isFilterAnd and isNegative to true, and Any sets both
                    // to false. When the Not option is hidden, isNegative keeps the value from the
                    // arguments.
                    isFilterAnd = i == R.id.radioTagFilterAll || i == R.id.radioTagFilterNot;
                    if (showNotOption) {
                        isNegative = i == R.id.radioTagFilterNot;
                    }
                }
            });
        }

        RadioGroup withWithoutGroup = (RadioGroup)view.findViewById(R.id.tagFilterWithWithout);
        // Advanced filters express negation with this with/without pair instead of the Not button,
        // and it changes only isNegative.
        if (isAdvanced) {
            withWithoutGroup.setVisibility(View.VISIBLE);
            RadioButton withRadioButton = (RadioButton)withWithoutGroup.findViewById(R.id.radioTagFilterWith);
            RadioButton withoutRadioButton = (RadioButton)withWithoutGroup.findViewById(R.id.radioTagFilterWithout);
            if (isNegative) {
                withoutRadioButton.setChecked(true);
            } else {
                withRadioButton.setChecked(true);
            }
            withWithoutGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    isNegative = i == R.id.radioTagFilterWithout;
                }
            });
        }
        else {
            withWithoutGroup.setVisibility(View.GONE);
        }

        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
        // Every tag of this type is loaded. The selected and occurring lists below contain Tag
        // objects taken from this list.
        allTags = dataLoader.getAllTags(tagType);
        selectedTags = new ArrayList<>();
        // In object mode, the tags the object holds right now become the starting selection. A
        // loaded object that is not taggable stops the screen with a RuntimeException.
        if (dataClassName != null && dataClassUuid != null) {
            DataClass dataClass = AppUtils.loadObjectOfClass(getActivity(), dataClassName, dataClassUuid);
            if (dataClass instanceof TaggableDataClass) {
                editingObject = (TaggableDataClass) dataClass;
                existingObjectTags = dataLoader.getTagsForObject(editingObject);
                selectedTags.addAll(existingObjectTags);
            } else {
                throw new RuntimeException("TagSelector called for non-Taggable object");
            }
        } else {
            // Each preselected id is matched to its Tag in allTags, and the search stops at the
            // first match. An id with no matching tag is silently left out.
            if (preselectedTagIds != null) {
                for (long longId: preselectedTagIds) {
                    for (Tag tag: allTags) {
                        if (tag.getId().longValue() == longId) {
                            selectedTags.add(tag);
                            break;
                        }
                    }
                }
            }
            // The occurring ids are matched the same way, but this list exists only when such ids
            // were given.
            if (preoccurringTagIds != null) {
                occurringTags = new ArrayList<>();
                for (long longId: preoccurringTagIds) {
                    for (Tag tag: allTags) {
                        if (tag.getId().longValue() == longId) {
                            occurringTags.add(tag);
                        }
                    }
                }
            }
        }

        // This is called after isEditing is settled, so a pure editor gets an edit title.
        getActivity().setTitle(getTitle());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button checks for unsaved changes and, if there are any, asks whether to save,
        // discard or stay.
        if (item.getItemId() == android.R.id.home) {
            boolean hasUnsavedChanges = false;
            // Object mode compares both directions with contains, which relies on Tag equality.
            // For example, baseline {A,B} and selection {B,C} counts as changed because A is
            // missing.
            if (dataClassName != null && dataClassUuid != null) {
                for (final Tag initialTag : existingObjectTags) {
                    if (!selectedTags.contains(initialTag)) {
                        hasUnsavedChanges = true;
                        break;
                    }
                }
                for (final Tag newTag : selectedTags) {
                    if (!existingObjectTags.contains(newTag)) {
                        hasUnsavedChanges = true;
                        break;
                    }
                }
            } else if (isEditor && occurringTags == null) {
                hasUnsavedChanges = false;
            } else if (preselectedTagIds == null && selectedTags.size() > 0) {
                hasUnsavedChanges = true;
            } else if (occurringTags != null && occurringTags.size() != preoccurringTagIds.length) {
                hasUnsavedChanges = true;
            } else if (preselectedTagIds != null) {
                long [] selectedTagIds = new long[selectedTags.size()];
                for (int j = 0; j < selectedTags.size(); j+= 1) {
                    selectedTagIds[j] = selectedTags.get(j).getId();
                }
                Arrays.sort(preselectedTagIds);
                Arrays.sort(selectedTagIds);
                hasUnsavedChanges = !Arrays.equals(preselectedTagIds, selectedTagIds);
            }
            if (!hasUnsavedChanges) {
                // Unchanged screens leave through the activity's normal back handling. In the
                // dialog, Save stores the result and finishes the activity, Discard goes back, and
                // Cancel just closes the dialog.
                getActivity().onBackPressed();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_save_changes_title))
                        .setMessage(R.string.alert_save_changed_tags_text)
                        .setNegativeButton(getString(R.string.alert_discard_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        })
                        .setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveFilterResult();
                                getActivity().finish();
                            }
                        })
                        .setNeutralButton(getString(R.string.alert_cancel_button), null)
                        .create();
                alertDialog.show();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_filter) {
            // While the search box holds a new tag name, this item acts as Add. The typed tag is
            // created, the search is cleared, and the screen stays open.
            if (isEditor && typedTagIsNew) {
                myTagSelectorRecyclerViewAdapter.addQueriedTag();
                clearFilter();
                return true;
            }
            // Otherwise the result is stored and the host activity is finished, so the caller
            // receives the OK result set in saveFilterResult.
            saveFilterResult();
            getActivity().finish();
            return true;
        }
        if (item.getItemId() == R.id.action_edit) {
            startEditing();
            return true;
        }
        // Leaving editing mode restores the save/filter and edit items and sets the floating
        // button back to what the editor flag allows.
        if (item.getItemId() == R.id.action_done) {
            filterMenuItem.setVisible(true);
            editMenuItem.setVisible(true);
            doneMenuItem.setVisible(false);

            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
            if (isEditor) {
                fab.show();
            } else {
                fab.hide();
            }

            isEditing = false;
            myTagSelectorRecyclerViewAdapter.setEditing(false);
            updateSelectedCount();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The label and clear button were found in onCreateView, so the count can be drawn once
        // the view exists.
        super.onViewCreated(view, savedInstanceState);
        updateSelectedCount();
    }

    @Override
    public void onResume() {
        // A new adapter is built on every resume from the current fields. The selection and
        // editing mode carry over through the shared lists and isEditing.
        super.onResume();
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isFilterPopup()) {
            View view = getView();
            view.setBackgroundResource(R.color.filterBackground);
        }
        View view = getView();
        RecyclerView recyclerView = view.findViewById(R.id.setSelectorList);
        myTagSelectorRecyclerViewAdapter = new MyTagSelectorRecyclerViewAdapter(getActivity(), this, allTags, selectedTags, occurringTags, tagType, isEditing, isSingleTagSelector);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(myTagSelectorRecyclerViewAdapter);

        // A swipe to the left deletes a row, but only rows the adapter reports as deletable can be
        // swiped. A swipe to the right does nothing.
        AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
            @Override
            public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                return myTagSelectorRecyclerViewAdapter.itemCanBeDeletedAtIndex(viewHolder.getAdapterPosition());
            }

            @Override
            public void swipedLeft(int index) {
                myTagSelectorRecyclerViewAdapter.deleteItemAtIndex(index);
            }

            @Override
            public void swipedRight(int index) {
            }
        }, null);

        final SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke.
                myTagSelectorRecyclerViewAdapter.setFilterText(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting hides the keyboard, applies the query as the filter, and passes it to
                // the adapter's addTag.
                searchView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                myTagSelectorRecyclerViewAdapter.setFilterText(query);
                myTagSelectorRecyclerViewAdapter.addTag(query);
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Null unless a taggable object was loaded in onCreateView.
     */
    public TaggableDataClass editingObject() {
        return editingObject;
    }

    /**
     * If called before the menu exists, this returns without recording the flag. Once the name is
     * no longer new, the title goes back to save or done, depending on noSaving.
     */
    public void setSearchContainsNewTagName(boolean hasNewValue) {
        if (filterMenuItem == null) {
            return;
        }
        typedTagIsNew = hasNewValue;
        if (typedTagIsNew) {
            filterMenuItem.setTitle(R.string.add_button);
        } else {
            if (!noSaving) {
                filterMenuItem.setTitle(R.string.save_menu_button);
            } else {
                filterMenuItem.setTitle(getString(R.string.done_button));
            }
        }
    }

    public void clearFilter() {
        View view = getView();
        SearchView searchView = view.findViewById(R.id.searchView);
        // Empties the query without submitting it.
        searchView.setQuery("", false);
    }

    /**
     * The favorite header is shown only when canFavorite allows it. The label and clear button
     * below come from onCreateView, so this must not run before that.
     */
    public void updateSelectedCount() {
        if (getView() != null) {
            TextView favoriteTextView = getView().findViewById(R.id.playTimeHeader);
            favoriteTextView.setText(R.string.favorite);
            favoriteTextView.setVisibility(canFavorite() ? View.VISIBLE : View.GONE);
        }
        // In editing mode the label shows an editing hint instead of a count, and the clear button
        // is hidden.
        if (isEditing) {
            clearButton.setVisibility(View.GONE);
            selectedCountLabel.setText(R.string.tap_an_item_to_edit_its_name_or_delete_it);
            return;
        }

        int selectedCount = selectedTags.size();
        // With nothing selected, editors and single selectors see "0 selected" while filters see a
        // prompt to pick items. For example, three selected tags show the count 3 together with
        // the clear button.
        if (selectedCount == 0) {
            clearButton.setVisibility(View.GONE);
            if (isEditor || isSingleTagSelector) {
                selectedCountLabel.setText(String.format(getString(R.string.n_selected), selectedCount));
            } else {
                selectedCountLabel.setText(getString(R.string.select_items_to_filter));
            }
            return;
        }
        clearButton.setVisibility(View.VISIBLE);
        selectedCountLabel.setText(String.format(getString(R.string.n_selected), selectedCount));
    }

    /**
     * Needs the menu items from onCreateOptionsMenu and the adapter from onResume. The floating
     * button is shown even when the screen is not an editor.
     */
    private void startEditing() {
        filterMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        doneMenuItem.setVisible(true);

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.show();
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));

        isEditing = true;
        myTagSelectorRecyclerViewAdapter.setEditing(true);
        updateSelectedCount();
    }

    private void saveFilterResult() {
        // Only the difference against the baseline is applied: tags no longer selected are
        // removed, and tags newly selected are added.
        if (editingObject != null && !noSaving) {
            for (final Tag initialTag : existingObjectTags) {
                if (!selectedTags.contains(initialTag)) {
                    editingObject.removeTag(initialTag);
                }
            }
            for (final Tag newTag : selectedTags) {
                if (!existingObjectTags.contains(newTag)) {
                    editingObject.addTag(newTag);
                }
            }

            // Records whether the play was in sync with BGG before the save changes it.
            boolean wasAlreadySynced = false;
            if (editingObject instanceof Play) {
                wasAlreadySynced = !(((Play)editingObject).isModifiedSinceLastBggSync());
            }

            editingObject.saveToDatabase(getActivity());

            // Tag changes alone do not make a synced play dirty for BGG unless tags go into the comments
            if (wasAlreadySynced && !AppUtils.getSharedPreferenceBool(getActivity(), "BggAddPlayTagsToComments", false)) {
                // Copies the play's modification time into its last BGG sync time and writes the
                // play again.
                DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                ((Play)editingObject).setLastBggSync(((Play)editingObject).getModificationDateTime());
                databaseHelper.update(editingObject);
            }

            // Each taggable type is pushed to the cloud by its own method. The instanceof checks
            // are independent, so each object matches only the branch for its own class.
            BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(getActivity());
            if (syncer.shouldDoSync()) {
                if (editingObject instanceof Game) {
                    syncer.saveGameToCloud((Game)editingObject, true);
                }
                if (editingObject instanceof Player) {
                    syncer.savePlayerToCloud((Player)editingObject, true);
                }
                if (editingObject instanceof Location) {
                    syncer.saveLocationToCloud((Location)editingObject, true);
                }
                if (editingObject instanceof Play) {
                    syncer.savePlayToCloud((Play) editingObject, true);
                }
            }

            // An automatic post to BGG needs four things: a positive BGG id, the auto-post
            // preference, and a play that still counts as modified since its last BGG sync.
            if (editingObject instanceof Play && ((Play)editingObject).getBggId() != null && ((Play)editingObject).getBggId() > 0 && AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false) && ((Play)editingObject).isModifiedSinceLastBggSync()) {
                BGGPlaySyncActor syncActor = new BGGPlaySyncActor();
                syncActor.setAutoSync(true);
                final Play play = (Play)editingObject;
                // The id is captured before the sync. After a successful, finished sync, the play
                // is sent to the cloud again only if its BGG id has changed.
                final Integer oldBggId = play.getBggId();
                syncActor.doSyncToBgg(getActivity(), play, false, false, new BGGPlaySyncActor.BggSyncCompletionHandler() {
                    @Override
                    public void bggSyncStatusUpdate(Play syncedPlay, boolean isFinished, boolean successful) {
                        if (isFinished && successful) {
                            if (oldBggId == null || !oldBggId.equals(play.getBggId())) {
                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlayToCloud(syncedPlay, false);
                                }
                            }
                        }
                    }
                });
            }
        }

        // The result is built in every mode, including noSaving and plain filters. It holds the
        // selected ids, both flags and the tag type, plus occurring ids when there are any.
        // Setting the result does not close the activity; the callers finish it.
        ArrayList<Long> tagIds = new ArrayList<>();
        for (final Tag tag: selectedTags) {
            tagIds.add(tag.getId());
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARG_TAG_SELECTOR_SELECTED_TAGS, tagIds);
        resultIntent.putExtra(ARG_TAG_SELECTOR_FILTER_AND, isFilterAnd);
        resultIntent.putExtra(ARG_TAG_SELECTOR_IS_NEGATIVE, isNegative);
        resultIntent.putExtra(ARG_TAG_TYPE, tagType);
        if (occurringTags != null) {
            ArrayList<Long> occurringTagIds = new ArrayList<>();
            for (Tag tag: occurringTags) {
                occurringTagIds.add(tag.getId());
            }
            resultIntent.putExtra(ARG_TAG_SELECTOR_OCCURRING_TAGS, occurringTagIds);
        }
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }
}
