/*
 * Lets the user build a list filter rule by marking entities of one type, such as publishers, as
 * included or excluded. onCreate copies the rule's positive, negative and must-have ids into sets
 * and, when a filter definition is passed as an argument, calls loadData. loadData picks the
 * entities to list: all entities of the type, or only those used by the games the current filter
 * returns. updateFilter then puts selected entities first and applies the search words. The nested
 * adapter draws filteredEntities, and each tap cycles an entity through off, positive and
 * negative, writing the id sets back into editFilterRule. The id sets, the entity lists and
 * limitToCurrentResult are shared state between the fragment and the adapter.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.BggEntity;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;

/**
 * Fragment that shows a list of BggEntities and lets the user select one of more of them.
 */

public class BggFilterListFragment extends BggFilterFragment<FilterRuleBggList> {

    /**
     * Argument key for the current overall filter definition; without it, or with an empty
     * definition, the "items with result" option is disabled.
     */
    public static final String ARG_CURRENT_FILTER_DEFINITION = "currentFilterDefinition";

    /**
     * Parsed from the argument. Its rule for this list type is rewritten so only must-have ids act
     * as positives when computing the current result.
     */
    private FilterDefinition customFilter;
    /**
     * Entities listed before search narrowing: all entities of the type, or only those found in
     * the current filter result.
     */
    private List<BggEntity> entities = new ArrayList<>();
    /**
     * What the adapter shows: matching selected entities first, then matching unselected ones from
     * entities.
     */
    private List<BggEntity> filteredEntities = new ArrayList<>();
    /**
     * Entities used by games in the current result; in limit mode the adapter shows listed
     * entities outside it in italics.
     */
    private List<BggEntity> relevantEntities = new ArrayList<>();
    /**
     * Entities marked positive or negative. Each new positive is inserted by collator order, so
     * this list stays alphabetical.
     */
    private List<BggEntity> selectedEntities = new ArrayList<>();
    /**
     * Included ids. toggleEntity only moves an id from here to negativeEntityIds or out of both,
     * never into both.
     */
    private HashSet<Integer> positiveEntityIds = new HashSet<>();
    private HashSet<Integer> negativeEntityIds = new HashSet<>();
    /**
     * Must-have ids are dropped whenever their positive mark is dropped.
     */
    private HashSet<Integer> mustHaveEntityIds = new HashSet<>();
    private MyBggFilterListRecyclerViewAdapter mAdapter;
    /**
     * True when only entities from games returned by customFilter are listed; loadData clears it
     * when that result yields no entities to restrict to.
     */
    private boolean limitToCurrentResult;
    /**
     * Current search query; empty means no narrowing.
     */
    private String filterText = "";

    /**
     * When false, tapping a positive entity deselects it instead of making it negative.
     */
    private boolean enableNegativeSelection = true;
    private boolean enableMustHaveSwitch = false;

    public BggFilterListFragment() {
    }


    /**
     * Builds an empty list rule whose list type follows filterType, so the ids stored in it refer
     * to entities of this fragment's type.
     */
    @Override
    protected FilterRuleBggList createFilterRule() {
        FilterRuleBggList newFilterRule = new FilterRuleBggList();
        newFilterRule.setFilterType(FilterRule.filterListTypeForFilterType(filterType));
        return newFilterRule;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sets are filled before loadData, which reads them to build selectedEntities.
        positiveEntityIds.addAll(editFilterRule.getPositiveIds());
        negativeEntityIds.addAll(editFilterRule.getNegativeIds());
        mustHaveEntityIds.addAll(editFilterRule.getMustHaveIds());
        if (getArguments() != null) {
            String customFilterDefinition = getArguments().getString(ARG_CURRENT_FILTER_DEFINITION);
            if (customFilterDefinition != null) {
                customFilter = new FilterDefinition(getContext(), customFilterDefinition);

                // Convert positive selections to must haves. And remove negatives
                List<FilterRuleBggList> relevantRules = customFilter.filterRulesForType(FilterRule.filterListTypeForFilterType(filterType), true);
                // Only done when exactly one rule of this type exists; with none or several the
                // definition is left as parsed. Dropping negatives and optional positives means
                // this list's own choices do not shrink the result used to limit it.
                if (relevantRules.size() == 1) {
                    FilterRuleBggList filterRule = relevantRules.get(0);
                    filterRule.setNegativeIds(null);
                    filterRule.setPositiveIds(filterRule.getMustHaveIds());
                }
            }
            // Limit mode starts on whenever a non-empty definition was passed.
            limitToCurrentResult = ((customFilter != null) && (customFilter.isEmpty() == false));
            loadData();
        }
    }


    /**
     * Recomputes entities, relevantEntities and selectedEntities from the database and the current
     * mode, then refreshes the shown list.
     */
    private void loadData() {
        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
        FilterRuleBggList.BggFilterListType listType = FilterRule.filterListTypeForFilterType(filterType);
        String typeString = FilterRuleBggList.typeStringForListType(listType);

        // Do game related actions
        List<Integer> entityIds = null;
        String entityNamesString = null;
        // For publisher lists with the version option, publishers are read as names from each
        // copy's metadata instead of as ids from the game.
        boolean shouldLimitToVersionPublisher = (listType == FilterRuleBggList.BggFilterListType.publisher) && editFilterRule.getUseVersionPublisher();
        if (limitToCurrentResult && customFilter != null) {
            AppUtils.SortOption sortOption = AppUtils.SortOption.ALPHABETICAL;
            // The sort order does not matter here, because only sets of ids or names are
            // collected.
            List<Game> filteredGames = dataLoader.getFilteredGames(sortOption, false, customFilter);
            if (!filteredGames.isEmpty()) {
                HashSet<Integer> filterIdSet = new HashSet<>();
                HashSet<String> publisherSet = new HashSet<>();
                for (Game game : filteredGames) {
                    if (shouldLimitToVersionPublisher) {
                        for (GameCopy gameCopy : game.getCopies()) {
                            String publisher = (String) AppUtils.valueForKeyInMetaData("VersionPublishers", gameCopy.getMetaData());
                            if ((publisher != null) && (!publisher.isEmpty())) publisherSet.add(publisher);
                        }
                    } else {
                        // The property holds ids joined by a separator character, and empty parts
                        // are skipped, so "12／34" adds 12 and 34.
                        String ids = FilterRuleBggList.listPropertyForGameAndType(game, listType);
                        String[] splitString = ids.split("／");
                        for (String insidePart : splitString) {
                            if (!insidePart.isEmpty()) filterIdSet.add(Integer.parseInt(insidePart));
                        }
                    }
                }
                if (shouldLimitToVersionPublisher) {
                    entityNamesString = "";
                    for (String publisher : publisherSet) {
                    }
                } else {
                    entityIds = new ArrayList<>(filterIdSet);
                }
            }
        }

        // Load the relevant properties
        List<BggEntity> relevantProperties = dataLoader.getBggEntitiesOfType(typeString);
        List<BggEntity> displayedProperties;
        // Three cases: ids were found, so only those entities are fetched; a names string exists,
        // so entities whose name occurs in it are kept; otherwise nothing restricts the list and
        // limit mode is switched off.
        if ((entityIds != null) && (entityIds.isEmpty() == false)) {
            relevantEntities = dataLoader.getBggEntities(entityIds, typeString);
            displayedProperties = new ArrayList<>(relevantEntities);
        } else if (entityNamesString != null) {
            displayedProperties = new ArrayList<>();
            for (BggEntity property : relevantProperties) {
                if (entityNamesString.contains(property.getObjectName())) {
                    displayedProperties.add(property);
                }
            }
            relevantEntities = new ArrayList<>(displayedProperties);
        } else {
            limitToCurrentResult = false;
            displayedProperties = new ArrayList<>(relevantProperties);
        }

        // Prepare selected items
        List<BggEntity> filterSelected = new ArrayList<>();
        // Selection is matched against every entity of the type, not only the displayed ones. An
        // entity selected earlier but missing from the current result still appears at the top.
        List<Integer> allIds = new ArrayList<>(positiveEntityIds);
        allIds.addAll(negativeEntityIds);
        if (!allIds.isEmpty()) {
            for (BggEntity property : relevantProperties) {
                if (allIds.contains(property.getObjectId())) {
                    filterSelected.add(property);
                }
            }
        }
        selectedEntities = filterSelected;

        // Load all data into local variables
        entities = displayedProperties;
        // Rebuilds filteredEntities. When called from onCreate, mAdapter is still null, so no
        // notify happens.
        updateFilter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bgg_filter_list, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(editFilterRule.getTitle(getActivity()));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is created here, after onCreate has already loaded data, so its first layout
        // sees the prepared lists.
        mAdapter = new MyBggFilterListRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);
        setupScreen(view);
    }


    private void setupScreen(View view) {

        // Setup searchView
        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard; filtering already runs on every text change.
                searchView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke reruns updateFilter on the in-memory entities, with no database
                // access.
                filterText = newText;
                updateFilter();
                return true;
            }
        });

        // Set ClearFilter button action
        view.findViewById(R.id.clearFilterButton).setOnClickListener(v -> {
            // Empties all selection state and writes empty id lists into the rule.
            // updateRelevantItems(true) reloads in limit mode, and the explicit notify redraws in
            // every case.
            positiveEntityIds.clear();
            negativeEntityIds.clear();
            mustHaveEntityIds.clear();
            selectedEntities.clear();
            updateFilterRule();
            updateRelevantItems(true);
            mAdapter.notifyDataSetChanged();
        });


        // Hide or show the custom filter part
        RadioButton radioAllItems = (RadioButton) view.findViewById(R.id.radioAllItems);
        RadioButton radioItemsWithResult = (RadioButton) view.findViewById(R.id.radioItemsWithResult);

        // Without a non-empty custom filter, the "with result" option is forced off, disabled and
        // greyed out.
        if ((customFilter == null) || customFilter.isEmpty()) {
            radioAllItems.setChecked(true);
            radioItemsWithResult.setChecked(false);
            radioItemsWithResult.setEnabled(false);
            radioItemsWithResult.setTextColor(ContextCompat.getColor(getActivity(), R.color.secondaryLabel));

        } else {
            radioAllItems.setChecked(!limitToCurrentResult);
            radioItemsWithResult.setChecked(limitToCurrentResult);
        }

        // Each listener reacts only to its button becoming checked, so switching between them
        // triggers one reload, not two.
        radioAllItems.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                limitToCurrentResult = false;
                loadData();
            }
        });
        radioItemsWithResult.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                limitToCurrentResult = true;
                loadData();
            }
        });

        View usePublisherFromVersionArea = view.findViewById(R.id.usePublisherFromVersionArea);
        // The version-publisher switch exists only for publisher lists. Changing it stores the
        // option on the rule, which loadData reads, and refreshes through
        // updateRelevantItems(false).
        if (filterType == FilterRule.FilterType.BGG_FILTER_PUBLISHER) {
            usePublisherFromVersionArea.setVisibility(View.VISIBLE);
            SwitchCompat useMyCopySwitch = view.findViewById(R.id.useMyCopySwitch);
            useMyCopySwitch.setChecked((editFilterRule.getUseVersionPublisher()));
            useMyCopySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                editFilterRule.setUseVersionPublisher(isChecked);
                updateRelevantItems(false);
            });
        } else {
            usePublisherFromVersionArea.setVisibility(View.GONE);
        }
    }

    /**
     * True when every non-empty word occurs in the normalized name, in order and without overlap.
     * For "catan", words "cat","an" give a match (remainder "an"), but "an","cat" do not (the
     * remainder after "an" is empty). Words must already be normalized by the caller.
     */
    private boolean filterWordsMatchesName (String[] filterWords, String name) {
        name = AppUtils.normalizedString(name);
        for (String word : filterWords) {
            // Empty words, produced by repeated spaces in the query, are ignored.
            if (word.isEmpty() == false) {
                int foundIndex = name.indexOf(word);
                if (foundIndex == -1) {
                    return false;
                }
                name = name.substring(foundIndex + word.length()); // do not match again
            }
        }
        return true;
    }

    /**
     * Orders the list as selected entities, then the rest of entities without duplicates;
     * removeAll relies on BggEntity equality.
     */
    private void updateFilter() {
        if (filterText.isEmpty()) {
            List<BggEntity> nonSelectedEntities = new ArrayList<>(entities);
            nonSelectedEntities.removeAll(selectedEntities);
            ArrayList<BggEntity> allEntities = new ArrayList<>(selectedEntities);
            allEntities.addAll(nonSelectedEntities);
            filteredEntities = allEntities;

        } else {
            String filterTextNormalized = AppUtils.normalizedString(filterText);
            String[] filterWords = filterTextNormalized.split(" ");

            List<BggEntity> nonSelectedEntities = new ArrayList<>();
            for (BggEntity entity : entities) {
                String entityName = entity.getObjectName();
                if (filterWordsMatchesName(filterWords, entityName)) {
                    nonSelectedEntities.add(entity);
                }
            }
            nonSelectedEntities.removeAll(selectedEntities);

            // Selected entities are matched separately because they may not be in entities at all,
            // for example when limit mode hides them.
            List<BggEntity> selectedFilteredEntities = new ArrayList<>();
            for (BggEntity entity : selectedEntities) {
                String entityName = entity.getObjectName();
                if (filterWordsMatchesName(filterWords, entityName)) {
                    selectedFilteredEntities.add(entity);
                }
            }
            selectedFilteredEntities.addAll(nonSelectedEntities);
            filteredEntities = selectedFilteredEntities;
        }
        // The adapter may not exist yet when called from onCreate.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void updateFilterRule() {
        // Fresh lists are stored, so the rule never holds the fragment's sets themselves.
        editFilterRule.setPositiveIds(new ArrayList<>(positiveEntityIds));
        editFilterRule.setNegativeIds(new ArrayList<>(negativeEntityIds));
        editFilterRule.setMustHaveIds(new ArrayList<>(mustHaveEntityIds));
    }

    // Set must haves and recalculate items with result if applicable. notify if recalculated
    private void updateRelevantItems(boolean shouldReload) {
        // Nothing happens without a custom filter, not even a redraw.
        if (customFilter != null) {

            List<FilterRuleBggList> relevantRules = customFilter.filterRulesForType(FilterRule.filterListTypeForFilterType(filterType), true);
            // Same rewrite as onCreate, but using the current must-haves, so the next loadData
            // sees the result they produce.
            if (relevantRules.size() == 1) {
                FilterRuleBggList filterRule = relevantRules.get(0);
                filterRule.setPositiveIds(new ArrayList<>(mustHaveEntityIds));
                filterRule.setMustHaveIds(new ArrayList<>(mustHaveEntityIds));
            }

            if (limitToCurrentResult) {
                loadData();
                // A true shouldReload means the caller will notify itself, as the clear button
                // does, so only a false value notifies here.
                if (shouldReload == false) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (shouldReload == false) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Uses a single view type. When nothing is shown, one extra row displays a "no results" text
     * instead of an entity.
     */
    class MyBggFilterListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ENTITY = 1;
        private Activity mActivity;
        private Drawable selectButtonOn;
        private Drawable selectButtonOff;
        private Drawable selectButtonNo;

        public MyBggFilterListRecyclerViewAdapter(Activity activity) {
            mActivity = activity;
            selectButtonOn = ContextCompat.getDrawable(activity, R.drawable.selection_on);
            selectButtonOff = ContextCompat.getDrawable(activity, R.drawable.selection_off);
            selectButtonNo = ContextCompat.getDrawable(activity, R.drawable.selection_no);
        }


        @Override
        public int getItemViewType(int position) {
            return TYPE_ENTITY;
        }


        @Override
        public int getItemCount() {
            // display 'no results' when list is actually empty.
            // and also when it is empty because of filtering, but there are selected items
            if ( (filteredEntities.size() + selectedEntities.size() == 0) || ((filterText.isEmpty() == false) && filteredEntities.isEmpty())) {
                return 1;
            }
            return filteredEntities.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EntityViewHolder) {
                EntityViewHolder entityViewHolder = ((EntityViewHolder) holder);
                // The divider is hidden for every row, including the "no results" row.
                entityViewHolder.mSelectionDivider.setVisibility(View.GONE);

                // We are actually displaying the empty screen instead of the entities.
                if ( position >= filteredEntities.size() ) {
                    entityViewHolder.mSelectButton.setVisibility(View.GONE); // set both negative and positive inactive
                    entityViewHolder.mObjectName.setText(Html.fromHtml("<i>" + getString(R.string.status_no_results) + "</i>"));
                    // Without clearing it, a recycled entity row would keep toggling its old
                    // entity.
                    entityViewHolder.mView.setOnClickListener(null);  // remove onclick action
                    return;
                }

                // Prepare relevant entity in holder (status and visibility)
                BggEntity entity = filteredEntities.get(position);

                if (limitToCurrentResult && (relevantEntities != null) && !relevantEntities.contains(entity)) {  // make name italic if currently unused
                    entityViewHolder.mObjectName.setText(Html.fromHtml("<i>" + entity.getObjectName() + "</i>"));
                } else {
                    entityViewHolder.mObjectName.setText(entity.getObjectName());
                }

                displayEntityStatusInHolder(entity, entityViewHolder);
            }
        }

        /**
         * Chooses the icon from the id sets: positive shows the on image, negative the no image,
         * anything else off. Both the button and the whole row toggle the entity and then redraw
         * this holder right away.
         */
        private void displayEntityStatusInHolder(final BggEntity entity, final EntityViewHolder entityViewHolder) {
            entityViewHolder.mSelectButton.setVisibility(View.VISIBLE);
            if (positiveEntityIds.contains(entity.getObjectId())) {
                entityViewHolder.mSelectButton.setImageDrawable(selectButtonOn);
            } else if (negativeEntityIds.contains(entity.getObjectId())) {
                entityViewHolder.mSelectButton.setImageDrawable(selectButtonNo);
            } else {
                entityViewHolder.mSelectButton.setImageDrawable(selectButtonOff);
            }
            entityViewHolder.mSelectButton.setOnClickListener(v -> {
                toggleEntity(entity);
                displayEntityStatusInHolder(entity, entityViewHolder);
            });
            entityViewHolder.mView.setOnClickListener(v -> {
                toggleEntity(entity);
                displayEntityStatusInHolder(entity, entityViewHolder);
            });
        }

        // Change entity in selection for all entities with this id
        private void toggleEntity(BggEntity entity) {
            Integer objectId = entity.getObjectId();
            if (positiveEntityIds.contains(objectId)) {
                // Positive check currently. Remove it and make negative or deselect
                positiveEntityIds.remove(objectId);
                mustHaveEntityIds.remove(objectId); // must have rules are positive rule only

                // Positive to negative keeps the entity in selectedEntities, so the row stays in
                // place and only its icon is redrawn.
                if (enableNegativeSelection) {
                    negativeEntityIds.add(objectId);    // positive -> negative
                } else {
                    selectedEntities.remove(entity);    // positive -> deselect
                    mAdapter.notifyDataSetChanged();
                }

            } else if (negativeEntityIds.contains(objectId)) {
                // Negative check currently. Remove it and deselect
                negativeEntityIds.remove(objectId);         // negative -> deselect

                // After deselecting, the row stays where it is until updateFilter next rebuilds
                // the order; notify only redraws the rows.
                selectedEntities.remove(entity);            // deselect
                mAdapter.notifyDataSetChanged();

            } else {
                // Currently not selected. Make positive.
                positiveEntityIds.add(objectId);            // deselect -> positive

                selectedEntities.add(entity);
                final Collator localizedCollator = Collator.getInstance();
                Collections.sort(selectedEntities, new Comparator<BggEntity>() {
                    @Override
                    public int compare(BggEntity o1, BggEntity o2) {
                        return localizedCollator.compare(o1.getObjectName(), o2.getObjectName());
                    }
                }); // keep selected entity in alphabetical order. Unselected entities are already sorted

                mAdapter.notifyDataSetChanged();
            }
            // The rule is rewritten after every toggle, so it always matches the sets.
            updateFilterRule();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only TYPE_ENTITY is ever returned by getItemViewType, so the exception is reached
            // only with an unexpected type.
            if (viewType == TYPE_ENTITY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_bgg_list_item, parent, false);
                return new EntityViewHolder(view);
            }
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }


        /**
         * Caches the row's views so binding does not search the layout again.
         */
        public class EntityViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mObjectName;
            public final ImageView mSelectButton;
            public final View mSelectionDivider;

            public EntityViewHolder(View view) {
                super(view);
                mView = view;
                mObjectName = (TextView) view.findViewById(R.id.objectName);
                mSelectButton = (ImageView) view.findViewById(R.id.selectButton);
                mSelectionDivider = view.findViewById(R.id.selectionDivider);
            }

        }
    }

}
