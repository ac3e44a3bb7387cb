/*
 * Lets the user mark the BGG game types (abstract, family, strategy and so on) as included,
 * excluded or must-have in a FilterRuleBggType, and shows them in a RecyclerView list. onCreate
 * copies the rule's item sets into local HashSets. If a filter definition is passed in, loadData
 * can narrow the list to types held by games in the current result. updateFilter orders the list
 * with selected types first. Each tap cycles a type through states in toggleEntity, which writes
 * the sets back to editFilterRule through updateFilterRule. The adapter shares the fragment's sets
 * and lists directly, so any change to them must be followed by notifyDataSetChanged.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggType;

public class BggFilterTypeFragment extends BggFilterFragment<FilterRuleBggType> {

    /**
     * Argument key for a serialized FilterDefinition string that describes the filter currently in
     * effect; used to compute which types occur in its result.
     */
    public static final String ARG_CURRENT_FILTER_DEFINITION = "currentFilterDefinition";

    private nl.pelnotia.boardgamestats.fragments.BggFilterTypeFragment.MyBggFilterTypeRecyclerViewAdapter mAdapter;
    /**
     * Built from the argument; null when no argument was given. Its BGG type rule is changed in
     * place so that result queries only apply the must-have types.
     */
    private FilterDefinition customFilter;
    /**
     * Types shown before ordering: all type keys, or only those present in the current result.
     */
    private List<String> items;
    /**
     * What the adapter displays: selectedItems first, then the rest of items.
     */
    private List<String> filteredItems;
    private List<String> allItems;
    /**
     * Types found in the current result; rows outside it are shown in italics while
     * limitToCurrentResult is set.
     */
    private List<String> relevantItems;
    /**
     * Positive and negative types in list order; they stay visible even when they are missing from
     * the current result.
     */
    private List<String> selectedItems;
    private HashSet<String> positiveItems;
    private HashSet<String> negativeItems;
    private HashSet<String> mustHaveItems;

    public BggFilterTypeFragment() {
        items = new ArrayList<>();
        filteredItems = new ArrayList<>();
        // Arrays.asList gives a fixed-size list, so loadData copies it before using it as items.
        allItems = Arrays.asList(FilterRuleBggType.allTypeKeys());
        relevantItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        positiveItems = new HashSet<>();
        negativeItems = new HashSet<>();
        mustHaveItems = new HashSet<>();
    }

    /**
     * Starts empty and is only read by getItemCount.
     */
    private String filterText = "";
    /**
     * When false, a tap on an included type clears it instead of moving it to excluded.
     */
    private boolean enableNegativeSelection = true;
    private boolean limitToCurrentResult = false;
    private boolean enableMustHaveSwitch = false;


    @Override
    protected FilterRuleBggType createFilterRule() {
        return new FilterRuleBggType();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // editFilterRule comes from the superclass and must be set by super.onCreate before these
        // copies are made.
        this.positiveItems.addAll(editFilterRule.getPositiveItems());
        this.negativeItems.addAll(editFilterRule.getNegativeItems());
        this.mustHaveItems.addAll(editFilterRule.getMustHaveItems());

        if (getArguments() != null) {
            String filterString = getArguments().getString(ARG_CURRENT_FILTER_DEFINITION);
            if (filterString != null) {
                customFilter = new FilterDefinition(getContext(), filterString);
                FilterRuleBggType otherItemsRule = customFilter.getBggTypeRule();
                if (otherItemsRule != null) {
                    // Clearing negatives and turning must-haves into positives means the
                    // current-result query excludes no type and requires only the must-have types,
                    // so the user's other choices here do not narrow the list they are choosing
                    // from.
                    otherItemsRule.setNegativeItems(null);
                    otherItemsRule.setPositiveItems(otherItemsRule.getMustHaveItems());
                }
            }

            // Limiting only makes sense for a non-empty filter; loadData may reset it to false
            // again.
            limitToCurrentResult = customFilter != null && !customFilter.isEmpty();

            // Runs before the view exists, so mAdapter is still null here; updateFilter checks for
            // that.
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bgg_filter_type, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title comes from the rule, so it is set again each time the fragment resumes.
        this.getActivity().setTitle(editFilterRule.getTitle(getActivity()));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView recyclerView = view.findViewById(R.id.item_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
        mAdapter = new nl.pelnotia.boardgamestats.fragments.BggFilterTypeFragment.MyBggFilterTypeRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        setupScreen(view);
    }

    /**
     * Builds items and selectedItems, then calls updateFilter to rebuild filteredItems and refresh
     * the list.
     */
    private void loadData() {
        List<String> relevantTypes = null;
        DataLoader loader = AppUtils.getDataLoader(getActivity());

        if (limitToCurrentResult && customFilter != null) {
            // The query runs with customFilter, whose BGG type rule was already adjusted in
            // onCreate or updateRelevantItems.
            List<Game> currentGames = loader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, customFilter);
            if (!currentGames.isEmpty()) {
                HashSet<String> types = new HashSet<>();
                for (Game game: currentGames) {
                    // A game counts as a type when its rank in that category is a positive number;
                    // null or zero ranks are skipped.
                    if (game.getBgg_rankAbstract() != null && game.getBgg_rankAbstract() > 0) types.add("abstract");
                    if (game.getBgg_rankChildren() != null && game.getBgg_rankChildren() > 0) types.add("children");
                    if (game.getBgg_rankCustomizable() != null && game.getBgg_rankCustomizable() > 0) types.add("customizable");
                    if (game.getBgg_rankFamily() != null && game.getBgg_rankFamily() > 0) types.add("family");
                    if (game.getBgg_rankParty() != null && game.getBgg_rankParty() > 0) types.add("party");
                    if (game.getBgg_rankStrategy() != null && game.getBgg_rankStrategy() > 0) types.add("strategy");
                    if (game.getBgg_rankThematic() != null && game.getBgg_rankThematic() > 0) types.add("thematic");
                    if (game.getBgg_rankWargame() != null && game.getBgg_rankWargame() > 0) types.add("wargame");
                }
                // The set removes duplicates, so a type shared by many games appears once, sorted
                // by key.
                relevantTypes = types.stream().sorted().collect(Collectors.toList());
            }
        }

        ArrayList<String> currentItems = null;
        // An empty result, or no result query at all, falls back to every type and turns limiting
        // off.
        if (relevantTypes != null && !relevantTypes.isEmpty()) {
            currentItems = new ArrayList<>();
            // relevantItems is only replaced here, so it keeps its previous value when the
            // fallback branch runs.
            relevantItems = relevantTypes;
            currentItems.addAll(relevantTypes);
        } else {
            limitToCurrentResult = false;
            currentItems = new ArrayList<>(allItems);
        }

        // maintain previous selection
        List<String> newSelectionList = new ArrayList<>();
        // Positive and negative types both count as selected, so both stay at the top of the list.
        List<String> currentSelection = new ArrayList<>(positiveItems);
        currentSelection.addAll(negativeItems);

        if (!currentSelection.isEmpty()) {
            // Walking allItems keeps the selected types in master-list order, whatever order the
            // sets return.
            for (String item: allItems) {
                if (currentSelection.contains(item)) {
                    newSelectionList.add(item);
                }
            }
        }

        selectedItems = newSelectionList;
        items = currentItems;

        updateFilter();
    }

    private void setupScreen(View view) {

        View clearButton = view.findViewById(R.id.clearFilterButton);
        // This local allItems is the radio button and shadows the list field of the same name.
        RadioButton allItems = view.findViewById(R.id.radioAllItems);
        RadioButton itemsWithResult = view.findViewById(R.id.radioItemsWithResult);

        // Resets every selection, writes the empty sets to the rule and, when limiting, reloads
        // the result types without the must-have constraint.
        clearButton.setOnClickListener(v -> {
            positiveItems.clear();
            negativeItems.clear();
            mustHaveItems.clear();
            selectedItems.clear();
            updateFilterRule();
            updateRelevantItems(true);
            mAdapter.notifyDataSetChanged();
        });

        // Without a usable filter the result option cannot be chosen, so it is disabled and greyed
        // out.
        if (customFilter == null || customFilter.isEmpty()) {
            allItems.setChecked(true);
            itemsWithResult.setChecked(false);
            itemsWithResult.setEnabled(false);
            itemsWithResult.setTextColor(ContextCompat.getColor(BggFilterTypeFragment.this.getActivity(),
                    R.color.secondaryLabel));
        } else {
            // The checked states are set before the listeners are attached, so this setup does not
            // call loadData.
            allItems.setChecked(!limitToCurrentResult);
            itemsWithResult.setChecked(limitToCurrentResult);
        }

        allItems.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the button that becomes checked reacts, so one switch triggers a single reload.
            if (isChecked) {
                limitToCurrentResult = false;
                loadData();
            }
        });

        itemsWithResult.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                limitToCurrentResult = true;
                loadData();
            }
        });
    }

    private void updateFilter() {
        // Example: items [family, strategy] with selectedItems [abstract] gives [abstract, family,
        // strategy].
        List<String> selectedCopy = new ArrayList<>(items);
        selectedCopy.removeAll(selectedItems);

        List<String> newFilteredItems = new ArrayList<>(selectedItems);
        newFilteredItems.addAll(selectedCopy);

        filteredItems = newFilteredItems;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updateFilterRule() {
        // The rule receives new list copies, so later changes to the local sets do not reach it
        // until the next call.
        editFilterRule.setPositiveItems(new ArrayList<>(positiveItems));
        editFilterRule.setNegativeItems(new ArrayList<>(negativeItems));
        editFilterRule.setMustHaveItems(new ArrayList<>(mustHaveItems));
    }

    /**
     * justLoad true skips the notify, for callers that refresh the adapter themselves.
     */
    private void updateRelevantItems(boolean justLoad) {
        if (customFilter != null) {
            FilterRuleBggType otherItemsRule = customFilter.getBggTypeRule();
            if (otherItemsRule != null) {
                // The result filter's type rule is updated before loadData, so the reloaded result
                // reflects the current must-have types.
                otherItemsRule.setPositiveItems(new ArrayList<>(mustHaveItems));
                otherItemsRule.setMustHaveItems(new ArrayList<>(mustHaveItems));
            }

            if (limitToCurrentResult) {
                loadData();
                if (!justLoad) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (!justLoad) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An inner class that reads and changes the fragment's sets directly instead of holding its
     * own copies.
     */
    class MyBggFilterTypeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 1;

        private Activity mActivity;
        private Drawable selectButtonOn;
        private Drawable selectButtonOff;
        private Drawable selectButtonNo;

        public MyBggFilterTypeRecyclerViewAdapter(Activity context) {
            this.mActivity = context;
            selectButtonOn = ContextCompat.getDrawable(context, R.drawable.selection_on);
            selectButtonOff = ContextCompat.getDrawable(context, R.drawable.selection_off);
            selectButtonNo = ContextCompat.getDrawable(context, R.drawable.selection_no);
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_ITEM;
        }

        /**
         * Listeners are set again on every bind, so a recycled holder always acts on the entity it
         * is showing now.
         */
        private void displayEntityStatusInHolder(String entity, EntityViewHolder holder) {
            holder.mSelectButton.setVisibility(View.VISIBLE);

            if (positiveItems.contains(entity)) {
                holder.mSelectButton.setImageDrawable(selectButtonOn);
            } else if (negativeItems.contains(entity)) {
                holder.mSelectButton.setImageDrawable(selectButtonNo);
            } else {
                holder.mSelectButton.setImageDrawable(selectButtonOff);
            }

            holder.mSelectButton.setOnClickListener(v -> {
                toggleEntity(entity);
                displayEntityStatusInHolder(entity, holder);
            });

            holder.mView.setOnClickListener(v -> {
                toggleEntity(entity);
                displayEntityStatusInHolder(entity, holder);
            });
        }

        // cycles an item through selected, excluded (if enabled) and unselected
        private void toggleEntity(String entity) {
            // Example with negative selection on: off → positive (added to selectedItems),
            // positive → negative (stays selected), negative → off (removed). Leaving positive
            // also drops the must-have flag.
            if (positiveItems.contains(entity)) {
                positiveItems.remove(entity);
                mustHaveItems.remove(entity);

                if (enableNegativeSelection) {
                    negativeItems.add(entity);
                } else {
                    selectedItems.remove(entity);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (negativeItems.contains(entity)) {
                negativeItems.remove(entity);
                selectedItems.remove(entity);
                mAdapter.notifyDataSetChanged();
            } else {
                positiveItems.add(entity);
                selectedItems.add(entity);
                // New selections are sorted by the locale collator on the type keys, which can
                // differ from the master-list order that loadData uses.
                final Collator collator = Collator.getInstance();
                selectedItems.sort(new Comparator<String>(){
                    @Override
                    public int compare(String lhs, String rhs) {
                        return collator.compare(lhs, rhs);
                    }
                });
                mAdapter.notifyDataSetChanged();
            }
            // Runs after every toggle, so editFilterRule always mirrors the sets.
            updateFilterRule();
        }

        @Override
        public int getItemCount() {
            // Returns 1 when there is nothing to show, so onBindViewHolder can draw a single "no
            // results" row at position 0.
            if (filteredItems.size() + selectedItems.size() == 0
                    || (!filterText.isEmpty() && filteredItems.isEmpty())) {
                return 1;
            }

            return filteredItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
            if (viewholder instanceof EntityViewHolder) {
                final EntityViewHolder holder = (EntityViewHolder) viewholder;
                holder.mSelectionDivider.setVisibility(View.GONE);

                // Only the placeholder row from getItemCount reaches this branch; it has no button
                // and no click action.
                if (position >= filteredItems.size()) {
                    holder.mSelectButton.setVisibility(View.GONE);
                    holder.mObjectName.setText(Html.fromHtml("<i>" + BggFilterTypeFragment.this.getString(R.string.status_no_results) + "</i>"));
                    holder.mView.setOnClickListener(null);
                } else {
                    String item = filteredItems.get(position);
                    // Keys are shown by their translated names, not as raw keys.
                    String title = BggFilterTypeFragment.this.getString(FilterRuleBggType.getGameTypeTransKey(item));

                    // Italics mark a selected type that is not found in the current result.
                    if (limitToCurrentResult && relevantItems != null && !relevantItems.contains(item)) {
                        holder.mObjectName.setText(Html.fromHtml("<i>" + title + "</i>"));
                    } else {
                        holder.mObjectName.setText(title);
                    }

                    displayEntityStatusInHolder(item, holder);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                //Inflating recycle view item layout
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_bgg_list_item, parent, false);
                return new nl.pelnotia.boardgamestats.fragments.BggFilterTypeFragment.MyBggFilterTypeRecyclerViewAdapter.EntityViewHolder(itemView);
            }

            // TYPE_ITEM is the only view type getItemViewType returns.
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }


        /**
         * Looks up the row's views once so binding does not search the layout again.
         */
        public class EntityViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mObjectName;
            public final ImageView mSelectButton;
            public final View mSelectionDivider;

            public EntityViewHolder(View view) {
                super(view);
                mView = view;
                mObjectName = view.findViewById(R.id.objectName);
                mSelectButton = view.findViewById(R.id.selectButton);
                mSelectionDivider = view.findViewById(R.id.selectionDivider);
            }

        }
    }
}
