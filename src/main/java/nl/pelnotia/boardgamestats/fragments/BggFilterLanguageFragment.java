/*
 * Lets the user build a language filter rule from the comma-separated "VersionLanguages" metadata
 * of game copies, together with a dependence level and a minimum vote count. onCreate copies the
 * rule's positive, negative and must-have items into local sets, parses the current filter
 * definition from the arguments and calls loadData. loadData collects the language names and can
 * narrow them to games that match the current filter. updateFilter then puts selected items first
 * and applies the search text to give filteredItems, which the nested adapter renders. Each tap on
 * a row changes the local sets, and updateFilterRule writes them back into editFilterRule, while
 * the dependence and vote radio buttons write atMost and minimumVotes to editFilterRule directly.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggLanguage;

public class BggFilterLanguageFragment extends BggFilterFragment<FilterRuleBggLanguage> {
    public static final String ARG_CURRENT_FILTER_DEFINITION = "currentFilterDefinition";
    /**
     * Every distinct language across all copies, in natural String order; loadData fills it only
     * while it is empty, so it is normally scanned once per fragment instance.
     */
    private List<String> allItems = new ArrayList<>();
    /**
     * Base list for display: either allItems or the languages of games matching the current
     * filter, chosen in loadData.
     */
    private List<String> items = new ArrayList<>();
    /**
     * What the adapter shows: matching selected items first, then the other matching items from
     * items.
     */
    private List<String> filteredItems = new ArrayList<>();
    /**
     * Languages found in games matching customFilter; assigned only when that set is non-empty,
     * and used by the adapter to italicize rows outside it.
     */
    private List<String> relevantItems = new ArrayList<>();
    /**
     * Items that are positive or negative; toggleEntity keeps it in Collator order after each
     * addition.
     */
    private List<String> selectedItems = new ArrayList<>();
    private HashSet<String> positiveItems = new HashSet<>();
    private HashSet<String> negativeItems = new HashSet<>();
    private HashSet<String> mustHaveItems = new HashSet<>();
    private String filterText = "";
    /**
     * When true, tapping a positive item turns it negative instead of clearing it; it is not
     * reassigned in this class.
     */
    private boolean enableNegativeSelection = true;
    private boolean enableMustHaveSwitch = false;
    /**
     * Filter definition parsed from the arguments; onCreate rewrites its language rule before it
     * is used to find matching games.
     */
    private FilterDefinition customFilter;
    /**
     * Whether the list is narrowed to languages of games matching customFilter; loadData resets it
     * to false when that narrowing yields nothing.
     */
    private boolean limitToCurrentResult;
    private MyBggFilterLanguageRecyclerViewAdapter mAdapter;
    /**
     * Null until the votes area is first shown or hidden, so the first display sets visibility
     * directly and only later changes are animated.
     */
    private Boolean lastVotesVisibility;

    public BggFilterLanguageFragment() {
    }

    /**
     * Each non-empty word must occur in the normalized name, in the given order, each after the
     * end of the previous match. For a normalized name "english", ["en","sh"] matches: "en" at 0
     * leaves "glish", and "sh" is found in it. ["sh","en"] does not match: "sh" leaves "" and "en"
     * is not found. The caller must normalize the words, and empty words from repeated spaces are
     * skipped.
     */
    private boolean filterWordsMatchesName(String[] filterWords, String name) {
        String remainName = AppUtils.normalizedString(name);
        for (String filterWord : filterWords) {
            if (!filterWord.isEmpty()) {
                int index = remainName.indexOf(filterWord);
                if (index == -1) {
                    return false;
                }
                remainName = remainName.substring(index + filterWord.length());
            }
        }
        return true;
    }

    /**
     * Builds items from allItems or the filtered games' languages, rebuilds selectedItems from the
     * current sets, then refreshes filteredItems through updateFilter.
     */
    private void loadData() {
        DataLoader database = AppUtils.getDataLoader(getActivity());

        // If no copy has any languages, allItems stays empty and every call rescans all copies.
        if (allItems.isEmpty()) {
            Log.d(this.getClass().getName(), "Looking for languages");

            HashSet<String> allLanguages = new HashSet<>();
            List<GameCopy> allCopies = database.getAllGameCopies();
            for (GameCopy copy : allCopies) {
                // The metadata value is a comma-separated string, so "English, German" gives two
                // trimmed entries, and the HashSet removes duplicates across copies.
                String languagesString = (String) AppUtils.valueForKeyInMetaData("VersionLanguages", copy.getMetaData());
                if (languagesString != null && !languagesString.isEmpty()) {
                    String[] languages = languagesString.split(",");
                    for (String language : languages) {
                        allLanguages.add(language.trim());
                    }
                }
            }

            // "(neutral)" is kept out of the choosable list.
            allLanguages.remove("(neutral)");

            allItems = allLanguages.stream().sorted().collect(Collectors.toList());
            Log.d(this.getClass().getName(), "Done looking for languages, found " + allItems.size());
        }

        // This local shadows the field; the field changes only when a non-empty list is found, so
        // otherwise the previous value stays.
        List<String> relevantItems = null;
        if (limitToCurrentResult && customFilter != null) {
            // Matching uses customFilter, whose language rule onCreate reduced to must-have items
            // only.
            List<Game> filteredGames = database.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, customFilter);
            if (!filteredGames.isEmpty()) {
                HashSet<String> languageItems = new HashSet<>();
                for (Game game : filteredGames) {
                    for (GameCopy copy : game.getCopies()) {
                        String languagesString = (String) AppUtils.valueForKeyInMetaData("VersionLanguages", copy.getMetaData());
                        if (languagesString != null && !languagesString.isEmpty()) {
                            String[] languages = languagesString.split(",");
                            for (String language : languages) {
                                languageItems.add(language.trim());
                            }
                        }
                    }
                }

                languageItems.remove("(neutral)");
                relevantItems = languageItems.stream().sorted().collect(Collectors.toList());
            }
        }

        List<String> filteredItems;
        // No narrowing was asked for or none was possible, so the full list is used and the flag
        // is turned off; the radio buttons are not updated here.
        if (relevantItems == null || relevantItems.isEmpty()) {
            limitToCurrentResult = false;
            filteredItems = new ArrayList<>(allItems);
        } else {
            this.relevantItems = relevantItems;
            filteredItems = new ArrayList<>(relevantItems);
        }

        // selectedItems is rebuilt in allItems order, so a positive or negative entry that is not
        // in allItems does not appear in it.
        List<String> selectedItems = new ArrayList<>();
        List<String> selectedRawEntries = new ArrayList<>(positiveItems);
        selectedRawEntries.addAll(negativeItems);
        if (!selectedRawEntries.isEmpty()) {
            for (String entity : allItems) {
                if (selectedRawEntries.contains(entity)) {
                    selectedItems.add(entity);
                }
            }
        }

        this.selectedItems = selectedItems;
        this.items = filteredItems;
        updateFilter();
    }


    private void setupScreen(View mainView) {
        SearchView searchView = mainView.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering already happens on every text change, so submit only drops focus and
                // hides the keyboard.
                searchView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterText = newText;
                updateFilter();
                return true;
            }
        });

        // Clears every selection and writes the empty lists to editFilterRule.
        // updateRelevantItems(true) skips its own refresh, so the adapter is notified explicitly
        // afterwards.
        mainView.findViewById(R.id.clearFilterButton).setOnClickListener(view -> {
            positiveItems.clear();
            negativeItems.clear();
            mustHaveItems.clear();
            selectedItems.clear();
            updateFilterRule();
            updateRelevantItems(true);
            mAdapter.notifyDataSetChanged();
        });

        RadioButton radioAllItems = mainView.findViewById(R.id.radioAllItems);
        RadioButton radioItemsWithResults = mainView.findViewById(R.id.radioItemsWithResult);

        // Without a non-empty custom filter there are no results to narrow to, so only the "all
        // items" choice is usable and the other one is greyed out.
        if (customFilter == null || customFilter.isEmpty()) {
            radioAllItems.setChecked(true);
            radioItemsWithResults.setChecked(false);
            radioItemsWithResults.setEnabled(false);
            radioItemsWithResults.setTextColor(ContextCompat.getColor(getActivity(), R.color.secondaryLabel));
        } else {
            radioAllItems.setChecked(!limitToCurrentResult);
            radioItemsWithResults.setChecked(limitToCurrentResult);
        }

        // Listeners are attached after the initial setChecked calls, so setting up the screen does
        // not trigger loadData.
        radioAllItems.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                limitToCurrentResult = false;
                loadData();
            }
        });

        radioItemsWithResults.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                limitToCurrentResult = true;
                loadData();
            }
        });
    }

    /**
     * Checks the dependence radio that matches atMost: null, 0 or 5 and above map to Any, 1 to
     * None, 2 to Low, 3 to Medium and 4 to High. A negative value leaves every button unchecked.
     */
    private void updateDisplayForDependence(View parentView) {
        if (parentView == null) return;

        RadioButton radioAny = parentView.findViewById(R.id.radioAny);
        RadioButton radioHigh = parentView.findViewById(R.id.radioHigh);
        RadioButton radioMedium = parentView.findViewById(R.id.radioMedium);
        RadioButton radioLow = parentView.findViewById(R.id.radioLow);
        RadioButton radioNone = parentView.findViewById(R.id.radioNone);
        Integer atMost = editFilterRule.getAtMost();
        if (atMost == null || atMost == 0 || atMost >= 5) {
            radioAny.setChecked(true);
        } else if (atMost == 1) {
            radioNone.setChecked(true);
        } else if (atMost == 2) {
            radioLow.setChecked(true);
        } else if (atMost == 3) {
            radioMedium.setChecked(true);
        } else if (atMost == 4) {
            radioHigh.setChecked(true);
        }

        // The votes area is shown only when a dependence limit below 5 is set.
        updateDisplayForVotes(parentView, atMost);

        ImageView resetDependenceButton = parentView.findViewById(R.id.resetDependenceButton);
        // Reset only checks Any, and Any's listener then writes 5 and hides the votes area.
        resetDependenceButton.setOnClickListener(view -> {
            radioAny.setChecked(true);
        });
        // These listeners are set after the initial check, so restoring the saved state does not
        // write back to the rule.
        radioAny.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                editFilterRule.setAtMost(5);
                updateDisplayForVotes(parentView, 5);
            }
        });
        radioHigh.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                editFilterRule.setAtMost(4);
                updateDisplayForVotes(parentView, 4);
            }
        });
        radioMedium.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                editFilterRule.setAtMost(3);
                updateDisplayForVotes(parentView, 3);
            }
        });
        radioLow.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                editFilterRule.setAtMost(2);
                updateDisplayForVotes(parentView, 2);
            }
        });
        radioNone.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                editFilterRule.setAtMost(1);
                updateDisplayForVotes(parentView, 1);
            }
        });
    }

    /**
     * Shows the reset button and the votes area only for a real limit (atMost 1 to 4), and checks
     * the vote radio that matches the stored minimum.
     */
    private void updateDisplayForVotes(View parentView, Integer atMost) {
        ImageView resetDependenceButton = parentView.findViewById(R.id.resetDependenceButton);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        resetDependenceButton.setVisibility((atMost == null || atMost == 0 || atMost >= 5) ? View.INVISIBLE : View.VISIBLE);

        if (atMost == null || atMost == 0 || atMost >= 5) {
            LinearLayout votesArea = parentView.findViewById(R.id.votesArea);
            // On the first call the visibility is set without animation; later calls animate only
            // when the state actually flips.
            if (lastVotesVisibility == null) {
                votesArea.setVisibility(View.GONE);
            } else if (lastVotesVisibility) {
                AppUtils.animateVisibility(votesArea, false, 81);
            }
            lastVotesVisibility = false;
        } else {
            LinearLayout votesArea = parentView.findViewById(R.id.votesArea);
            if (lastVotesVisibility == null) {
                votesArea.setVisibility(View.VISIBLE);
            } else if (!lastVotesVisibility) {
                AppUtils.animateVisibility(votesArea, true, 81);
            }
            lastVotesVisibility = true;

            RadioButton radioVotesAny = parentView.findViewById(R.id.radioVotesAny);
            RadioButton radioVotes10 = parentView.findViewById(R.id.radioVotes10);
            RadioButton radioVotes20 = parentView.findViewById(R.id.radioVotes20);
            RadioButton radioVotes30 = parentView.findViewById(R.id.radioVotes30);
            RadioButton radioVotes40 = parentView.findViewById(R.id.radioVotes40);
            RadioButton radioVotes50 = parentView.findViewById(R.id.radioVotes50);
            RadioButton radioVotes100 = parentView.findViewById(R.id.radioVotes100);
            RadioButton radioVotes500 = parentView.findViewById(R.id.radioVotes500);

            // A stored minimum maps to the highest threshold not above it: 25 checks the 20 button
            // and 7 checks the 10 button. A missing value counts as 0 (Any), and anything from 500
            // up checks 500.
            int votesCount = editFilterRule.getMinimumVotes() != null ? editFilterRule.getMinimumVotes() : 0;
            if (votesCount == 0) {
                radioVotesAny.setChecked(true);
            } else if (votesCount < 20) {
                radioVotes10.setChecked(true);
            } else if (votesCount < 30) {
                radioVotes20.setChecked(true);
            } else if (votesCount < 40) {
                radioVotes30.setChecked(true);
            } else if (votesCount < 50) {
                radioVotes40.setChecked(true);
            } else if (votesCount < 100) {
                radioVotes50.setChecked(true);
            } else if (votesCount < 500) {
                radioVotes100.setChecked(true);
            } else {
                radioVotes500.setChecked(true);
            }

            // These run again each time the area is shown; setOnCheckedChangeListener replaces any
            // earlier listener, so handlers do not pile up.
            radioVotesAny.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(0);
                }
            });
            radioVotes10.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(10);
                }
            });
            radioVotes20.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(20);
                }
            });
            radioVotes30.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(30);
                }
            });
            radioVotes40.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(40);
                }
            });
            radioVotes50.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(50);
                }
            });
            radioVotes100.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(100);
                }
            });
            radioVotes500.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    editFilterRule.setMinimumVotes(500);
                }
            });

            // The text labels forward taps to their radio buttons.
            parentView.findViewById(R.id.labelVotesAny).setOnClickListener(view -> {
                radioVotesAny.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes10).setOnClickListener(view -> {
                radioVotes10.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes20).setOnClickListener(view -> {
                radioVotes20.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes30).setOnClickListener(view -> {
                radioVotes30.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes40).setOnClickListener(view -> {
                radioVotes40.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes50).setOnClickListener(view -> {
                radioVotes50.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes100).setOnClickListener(view -> {
                radioVotes100.setChecked(true);
            });
            parentView.findViewById(R.id.labelVotes500).setOnClickListener(view -> {
                radioVotes500.setChecked(true);
            });
        }
    }


    /**
     * Rebuilds filteredItems with selected items first. With no search text and items [Dutch,
     * English, German] and selected [German], the result is [German, Dutch, English]. Selected
     * items are always kept, even when they are not in items.
     */
    private void updateFilter() {
        if (filterText.isEmpty()) {
            ArrayList<String> filteredItems = new ArrayList<>(items);
            filteredItems.removeAll(selectedItems);

            ArrayList<String> combinedItems = new ArrayList<>(selectedItems);
            combinedItems.addAll(filteredItems);
            this.filteredItems = combinedItems;
        } else {
            String filterString = AppUtils.normalizedString(filterText);
            // Splitting on single spaces can give empty words; filterWordsMatchesName ignores
            // them.
            String[] filterWords = filterString.split(" ");
            List<String> filteredItems = new ArrayList<>();
            for (String item : items) {
                if (filterWordsMatchesName(filterWords, item)) {
                    filteredItems.add(item);
                }
            }

            // Matching selected items are added separately below, so they are removed here to
            // avoid showing them twice.
            filteredItems.removeAll(selectedItems);


            ArrayList<String> filteredSelectedValues = new ArrayList<>();
            for (String item : selectedItems) {
                if (filterWordsMatchesName(filterWords, item)) {
                    filteredSelectedValues.add(item);
                }
            }

            filteredSelectedValues.addAll(filteredItems);
            this.filteredItems = filteredSelectedValues;
        }

        // mAdapter is still null when loadData runs from onCreate, before the view exists.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * New lists are passed, so the rule holds snapshots that later edits to the sets do not
     * change.
     */
    private void updateFilterRule() {
        editFilterRule.setPositiveItems(new ArrayList<>(positiveItems));
        editFilterRule.setNegativeItems(new ArrayList<>(negativeItems));
        editFilterRule.setMustHaveItems(new ArrayList<>(mustHaveItems));
    }

    /**
     * Sets the custom filter's language rule to the current must-have items, then reloads the
     * narrowed list if narrowing is on. When byRemoving is true the caller must refresh the
     * adapter itself.
     */
    private void updateRelevantItems(boolean byRemoving) {
        if (customFilter == null) return;

        FilterRuleBggLanguage bggLanguageRule = customFilter.getBggLanguageRule();
        if (bggLanguageRule != null) {
            bggLanguageRule.setPositiveItems(new ArrayList(mustHaveItems));
            bggLanguageRule.setMustHaveItems(new ArrayList(mustHaveItems));
        }

        if (!limitToCurrentResult) {
            if (!byRemoving) mAdapter.notifyDataSetChanged();
        } else {
            loadData();
            if (!byRemoving) mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected FilterRuleBggLanguage createFilterRule() {
        return new FilterRuleBggLanguage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // editFilterRule must already be set when super.onCreate returns, because its lists are
        // read here.
        positiveItems.addAll(editFilterRule.getPositiveItems());
        negativeItems.addAll(editFilterRule.getNegativeItems());
        mustHaveItems.addAll(editFilterRule.getMustHaveItems());

        if (getArguments() != null) {
            String currentFilterDefinition = getArguments().getString(ARG_CURRENT_FILTER_DEFINITION);
            if (currentFilterDefinition != null) {
                customFilter = new FilterDefinition(getContext(), currentFilterDefinition);
                FilterRuleBggLanguage bggLanguageRule = customFilter.getBggLanguageRule();
                if (bggLanguageRule != null) {
                    // Only the must-have languages stay in the custom filter's language rule, so
                    // the "with results" list is not narrowed by the positive and negative choices
                    // being edited here.
                    bggLanguageRule.setNegativeItems(null);
                    bggLanguageRule.setPositiveItems(bggLanguageRule.getMustHaveItems());
                }
            }

            // Narrowing is on by default whenever a non-empty filter definition was passed.
            limitToCurrentResult = customFilter != null && !customFilter.isEmpty();

            // Data is loaded only when arguments exist; without them every list stays empty.
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bgg_filter_language, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(editFilterRule.getTitle(getActivity()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mAdapter = new MyBggFilterLanguageRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        // The dependence controls are restored before the list controls are wired up.
        updateDisplayForDependence(view);
        setupScreen(view);
    }

    /**
     * Renders filteredItems with a single row type; when there is nothing to show it adds one "no
     * results" row.
     */
    class MyBggFilterLanguageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ITEM = 1;
        private Activity mActivity;
        private Drawable selectButtonOn, selectButtonOff, selectButtonNo;

        public MyBggFilterLanguageRecyclerViewAdapter(Activity activity) {
            mActivity = activity;
            selectButtonOn = ContextCompat.getDrawable(activity, R.drawable.selection_on);
            selectButtonOff = ContextCompat.getDrawable(activity, R.drawable.selection_off);
            selectButtonNo = ContextCompat.getDrawable(activity, R.drawable.selection_no);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != TYPE_ITEM) {
                throw new RuntimeException("there is not type that matches the type " + viewType);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_list_item, parent, false);
            return new EntityViewHolder(view);

        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_ITEM;
        }

        /**
         * Shows the icon for the item's state (on, no or off) and makes both the button and the
         * whole row toggle it. The same holder is redrawn at once, because a change to negative
         * does not refresh the list.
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
            holder.mSelectButton.setOnClickListener(view -> {
                toggleEntity(entity);
                displayEntityStatusInHolder(entity, holder);
            });
            holder.mView.setOnClickListener(view -> {
                toggleEntity(entity);
                displayEntityStatusInHolder(entity, holder);
            });
        }

        /**
         * Moves the item from unselected to positive, from positive to negative when negatives are
         * enabled (otherwise to unselected), and from negative to unselected. Leaving positive
         * also drops the item from mustHaveItems. The updated sets are always written back to the
         * rule.
         */
        private void toggleEntity(String entity) {
            if (positiveItems.contains(entity)) {
                positiveItems.remove(entity);
                mustHaveItems.remove(entity);
                if (enableNegativeSelection) {
                    negativeItems.add(entity);
                } else {
                    selectedItems.remove(entity);
                    updateFilter();
                }
            } else if (negativeItems.contains(entity)) {
                negativeItems.remove(entity);
                selectedItems.remove(entity);
                updateFilter();
            } else {
                positiveItems.add(entity);
                selectedItems.add(entity);
                // Collator order depends on the locale, so it can differ from the plain String
                // order of allItems.
                Collator collator = Collator.getInstance();
                selectedItems.sort(new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return collator.compare(s1, s2);
                    }
                });
                updateFilter();
            }
            updateFilterRule();
        }

        @Override
        public int getItemCount() {
            // Returns 1 for the placeholder row when nothing is listed at all, or when a search
            // matches nothing. For example, an empty filteredItems with the search "xyz" gives 1,
            // and onBindViewHolder draws that row as "no results".
            return (filteredItems.size() + selectedItems.size() == 0 || !filterText.isEmpty() && filteredItems.isEmpty()) ? 1 : filteredItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder abstractHolder, final int position) {
            if (abstractHolder instanceof EntityViewHolder) {
                final EntityViewHolder holder = (EntityViewHolder) abstractHolder;
                // The divider is hidden for every row.
                holder.mSelectionDivider.setVisibility(View.GONE);

                // Placeholder row: the select button is hidden and the row click is removed so
                // tapping does nothing.
                if (position >= filteredItems.size()) {
                    holder.mSelectButton.setVisibility(View.GONE);
                    holder.mObjectName.setText(Html.fromHtml("<i>" + getString(R.string.status_no_results) + "</i>"));
                    holder.mView.setOnClickListener(null);
                } else {
                    String entity = filteredItems.get(position);

                    // Italic marks a listed language, such as a selected one, that does not occur
                    // in the games matching the current filter.
                    if (limitToCurrentResult && relevantItems != null && !relevantItems.contains(entity)) {
                        holder.mObjectName.setText(Html.fromHtml("<i>" + entity + "</i>"));
                    } else {
                        holder.mObjectName.setText(entity);
                    }

                    displayEntityStatusInHolder(entity, holder);
                }
            }
        }

        /**
         * Keeps the row's name text, select button and divider views so they are looked up only
         * once.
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
