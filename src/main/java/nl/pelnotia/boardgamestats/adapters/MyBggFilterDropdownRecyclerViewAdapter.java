/*
 * Feeds the list inside a filter dialog, showing each filter category of a FilterDefinition in one
 * of two sections: categories that currently restrict results, and categories that can still be
 * added. processFilter sorts the categories into activeFilters and otherFilters. getItemCount,
 * getItemViewType and getFilterType work out the row layout from those two lists plus an optional
 * tagging tip row. So processFilter must run after every change to mActiveFilter and before the
 * adapter is notified. Binding fills each row from the filter's rules, records rows too complex
 * for a quick edit, and sends taps to the listener or closes the dialog fragment.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.BggFilterDropdownFragment.OnBggFilterFragmentInteractionListener;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule.FilterType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggLanguage;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList.BggFilterListType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggWeight;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggYearPublished;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

public class MyBggFilterDropdownRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; only equality
     * between them matters, not their numeric order.
     */
    private static final int viewTypeFilter = 1;
    private static final int viewTypeButton = 2;
    private static final int viewTypeHeader = 0;
    private static final int viewTypeTip = 4;
    private static final int viewTypeHeaderMargin = 3;

    /**
     * Filter being displayed; clearFilterAtPosition changes this instance in place, while
     * setActiveFilter swaps it for another one.
     */
    private FilterDefinition mActiveFilter;
    /**
     * Read once at construction; decides whether the tags category is listed at all and whether
     * the tip row may appear.
     */
    private boolean taggingActive;
    /**
     * Categories shown in the top section, in the order processFilter adds them. Every standard
     * and BGG category lands in exactly one of this list and otherFilters.
     */
    private List<FilterType> activeFilters = new ArrayList<>();
    /**
     * Categories offered in the lower section so the user can add them; the ADV_ types never go
     * here.
     */
    private List<FilterType> otherFilters = new ArrayList<>();
    /**
     * Adapter positions of rows that were bound as advanced filters. Filled in onBindViewHolder,
     * emptied by processFilter, and read by canDeletePosition and clearFilterAtPosition, so a row
     * counts as advanced only after it has been bound since the last refresh.
     */
    private HashSet<Integer> advancedFilterPositions = new HashSet<>();
    private final FragmentActivity context;
    private final DialogFragment mFragment;
    private final OnBggFilterFragmentInteractionListener mListener;

    public MyBggFilterDropdownRecyclerViewAdapter(FragmentActivity context, DialogFragment fragment, OnBggFilterFragmentInteractionListener listener, FilterDefinition activeFilter) {
        this.context = context;
        this.mFragment = fragment;
        mListener = listener;
        this.mActiveFilter = activeFilter;
        this.taggingActive = AppUtils.hasTagging(context);

        // Stable ids let RecyclerView track a category as it moves between sections. This is set
        // in the constructor because RecyclerView rejects the change once the adapter has
        // observers.
        setHasStableIds(true);
        // Builds both lists now so the first getItemCount call already matches the filter.
        processFilter();
    }

    /**
     * Turns an adapter position into a category by removing the offsets of the non-filter rows
     * that come before it; non-filter rows give NONE.
     */
    private FilterType getFilterType(int position){
        if(getItemViewType(position) != viewTypeFilter){
            return FilterType.NONE;
        }

        // The tip row sits just before the lower section's header, so it shifts only the lower
        // section's filter rows by one.
        if(this.showTip()){
            // With nothing active there is no clear button: the margin, tip and header fill
            // positions 0 to 2, so position 3 maps to otherFilters[0].
            if(activeFilters.isEmpty()){
                //catch, only other items
                return otherFilters.get(position - 3);
            } else {
                // Active rows fill positions 1 to N right after the margin row, so position p maps
                // to activeFilters[p - 1].
                if(position <= activeFilters.size()){
                    return activeFilters.get(position - 1);
                } else {
                    // Lower section after N active rows, the button, the tip and the header. For
                    // example, with N = 2, position 6 maps to otherFilters[6 - 4 - 2] =
                    // otherFilters[0].
                    return otherFilters.get(position - 4 - activeFilters.size());
                }
            }
        } else {
            if(activeFilters.isEmpty()){
                // Without the tip, only the margin and the header come first, so position 2 maps
                // to otherFilters[0].
                return otherFilters.get(position - 2);
            } else {
                if(position <= activeFilters.size()){
                    return activeFilters.get(position - 1);
                } else {
                    // Without the tip, the first lower row is at N + 3; with N = 2, position 5
                    // maps to otherFilters[0].
                    return otherFilters.get(position - 3 - activeFilters.size());
                }
            }
        }
    }

    /**
     * True when at least one rule is both enabled and has a selection; a rule that holds a
     * selection but is disabled does not count.
     */
    private boolean hasActiveFilter(List<FilterRuleBggList> rules){
        if(rules.isEmpty()){
            return false;
        } else {
            for(FilterRuleBggList r : rules){
                if(r.isEnabled() && r.hasSelection()){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Rebuilds both section lists from mActiveFilter and forgets the recorded advanced positions.
     * The order of the checks below is the order in which rows appear in each section.
     */
    private void processFilter(){
        activeFilters.clear();
        otherFilters.clear();
        advancedFilterPositions.clear();

        // The flag is reused by several checks; it stays true until a matching rule is found, and
        // then the category goes to the lower list instead.
        boolean add = true;
        for(FilterRuleCollection r : mActiveFilter.getCollectionRulesAnd()){
            // The collection counts as active when any AND rule has no status or at least one
            // status. The loop breaks on the first match so the category is added only once.
            if (r.hasNoStatus() || r.statusCount() > 0) {
                activeFilters.add(FilterType.STD_FILTER_COLLECTION);
                add = false;
                break;
            }
        }
        if(add){
            otherFilters.add(FilterType.STD_FILTER_COLLECTION);
        }

        // Any play rule at all makes plays active; the rule contents are not checked.
        if(!mActiveFilter.getPlayRulesAnd().isEmpty()){
            activeFilters.add(FilterType.STD_FILTER_PLAYS);
        } else {
            otherFilters.add(FilterType.STD_FILTER_PLAYS);
        }

        add = true;
        // With tagging off, the tags category goes into neither list and no row is shown for it.
        if(taggingActive) {
            for (FilterRuleTag r : mActiveFilter.getTagRulesAnd()) {
                if (!r.getPositiveTags().isEmpty() || !r.getNegativeTags().isEmpty()) {
                    activeFilters.add(FilterType.STD_FILTER_TAGS);
                    add = false;
                    break;
                }
            }
            if (add) {
                otherFilters.add(FilterType.STD_FILTER_TAGS);
            }
        }

        if(mActiveFilter.getPlayTimeRule() != null){
            activeFilters.add(FilterType.STD_FILTER_PLAYING_TIME);
        } else {
            otherFilters.add(FilterType.STD_FILTER_PLAYING_TIME);
        }

        // Player count is active either for an advanced setup or for a single enabled rule that
        // reports itself active.
        if(mActiveFilter.isAdvancedPlayerCountFilter() || (mActiveFilter.getSingleEnabledPlayerCountFilter() != null && mActiveFilter.getSingleEnabledPlayerCountFilter().isActive())){
            activeFilters.add(FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED);
        }

        // This and the following BGG checks need the rule to exist, be enabled, and be active or
        // have a selection. A rule that exists but is disabled is listed under the other filters.
        if(mActiveFilter.getBggMinAgeRule() != null && mActiveFilter.getBggMinAgeRule().isEnabled() && mActiveFilter.getBggMinAgeRule().isActive()){
            activeFilters.add(FilterType.BGG_FILTER_MIN_AGE);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_MIN_AGE);
        }

        if(mActiveFilter.getBggYearPublishedRule() != null && mActiveFilter.getBggYearPublishedRule().isEnabled() && mActiveFilter.getBggYearPublishedRule().hasSelection()){
            activeFilters.add(FilterType.BGG_FILTER_YEAR);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_YEAR);
        }

        if(mActiveFilter.getBggRatingRule() != null && mActiveFilter.getBggRatingRule().isEnabled() && mActiveFilter.getBggRatingRule().isActive()){
            activeFilters.add(FilterType.BGG_FILTER_BGG_RATING);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_BGG_RATING);
        }

        if(mActiveFilter.getBggWeightRule() != null && mActiveFilter.getBggWeightRule().isEnabled() && mActiveFilter.getBggWeightRule().isActive()){
            activeFilters.add(FilterType.BGG_FILTER_WEIGHT);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_WEIGHT);
        }

        //designers, artists, publishers, categories, mechanics, families
        FilterType[] ruleTypes = new FilterType[]{
                FilterType.BGG_FILTER_DESIGNER,
                FilterType.BGG_FILTER_ARTIST,
                FilterType.BGG_FILTER_PUBLISHER,
                FilterType.BGG_FILTER_CATEGORY,
                FilterType.BGG_FILTER_MECHANIC,
                FilterType.BGG_FILTER_FAMILY
        };
        BggFilterListType listType;
        // The six list-based categories share one check: each is looked up by its list type and
        // tested with hasActiveFilter.
        for(FilterType type : ruleTypes){
            listType = FilterRule.filterListTypeForFilterType(type);
            if(hasActiveFilter(mActiveFilter.filterRulesForType(listType, false))){
                activeFilters.add(type);
            } else {
                otherFilters.add(type);
            }
        }

        if(mActiveFilter.getBggLanguageRule() != null && mActiveFilter.getBggLanguageRule().isEnabled() && mActiveFilter.getBggLanguageRule().hasSelection()){
            activeFilters.add(FilterType.BGG_FILTER_LANGUAGE);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_LANGUAGE);
        }

        if(mActiveFilter.getBggTypeRule() != null && mActiveFilter.getBggTypeRule().isEnabled() && mActiveFilter.getBggTypeRule().hasSelection()){
            activeFilters.add(FilterType.BGG_FILTER_GAME_TYPE);
        } else {
            otherFilters.add(FilterType.BGG_FILTER_GAME_TYPE);
        }

        // The ADV_ categories are added only when set; when unset they appear in neither list, so
        // they can't be started from this dialog.
        if(mActiveFilter.getGameType() > 0){
            activeFilters.add(FilterType.ADV_FILTER_TYPE);
        }

        if(mActiveFilter.getDatePurchasedRule() != null){
            activeFilters.add(FilterType.ADV_FILTER_ACQUISITION_DATE);
        }

        // Only the first primary-publisher rule is checked for a selection.
        if(!mActiveFilter.getPrimaryPublishersRule().isEmpty() && mActiveFilter.getPrimaryPublishersRule().get(0).hasSelection()){
            activeFilters.add(FilterType.ADV_FILTER_PRIMARY_PUBLISHER);
        }
    }

    /**
     * The preference holds the time the tip was dismissed, and 0 means never. It is read on every
     * call, so dismissing the tip changes the item count and every later position at once.
     */
    private boolean showTip(){
        return !this.taggingActive && AppUtils.getSharedPreferenceLong(context, "hideTaggingFilterPromotionBarDate", 0) == 0;
    }

    /**
     * Only rows in the active section (positions 1 to N) qualify, and only if they were not bound
     * as advanced.
     */
    public boolean canDeletePosition(int position){
        return position > 0 && position <= activeFilters.size() && !advancedFilterPositions.contains(position);
    }

    /**
     * Clear the filter on the specified position.
     * @param position The position to clear the filter from.
     */
    public void clearFilterAtPosition(int position){
        // Advanced rows are left alone, because their rules are not cleared from this list.
        if(advancedFilterPositions.contains(position)){
            return;
        }

        // The category is resolved from the current layout, so the position must belong to the
        // current binding.
        FilterType type = getFilterType(position);
        if(type == FilterType.STD_FILTER_COLLECTION){
            mActiveFilter.getCollectionRulesAnd().clear();
        } else if(type == FilterType.STD_FILTER_PLAYS){
            mActiveFilter.getPlayRulesAnd().clear();
        } else if(type == FilterType.STD_FILTER_PLAYING_TIME){
            mActiveFilter.setPlayTimeRule(null);
        } else if(type == FilterType.STD_FILTER_TAGS){
            mActiveFilter.getTagRulesAnd().clear();
        } else if(type == FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED) {
            mActiveFilter.setPublishedPlayerCountRule(null);
            mActiveFilter.setRecommendedPlayerCountRule(null);
            mActiveFilter.setBestPlayerCountRule(null);
        } else if(type == FilterType.BGG_FILTER_MIN_AGE){
            mActiveFilter.setBggMinAgeRule(null);
        } else if(type == FilterType.BGG_FILTER_YEAR){
            mActiveFilter.setBggYearPublishedRule(null);
        } else if(type == FilterType.BGG_FILTER_LANGUAGE){
            mActiveFilter.setBggLanguageRule(null);
        } else if(type == FilterType.BGG_FILTER_WEIGHT){
            mActiveFilter.setBggWeightRule(null);
        } else if(type == FilterType.BGG_FILTER_GAME_TYPE){
            mActiveFilter.setBggTypeRule(null);
        } else if(type == FilterType.BGG_FILTER_BGG_RATING){
            mActiveFilter.setBggRatingRule(null);
        } else if(FilterRule.isListFilter(type)){
            BggFilterListType listType = FilterRule.filterListTypeForFilterType(type);
            List<FilterRuleBggList> ruleList = mActiveFilter.filterRulesForType(listType, false);
            ruleList.clear();
        }

        //notify the callback
        processFilter();
        // Runs after processFilter so the new counts are in place. The cleared category moves to
        // the other section, which is why the whole list is refreshed.
        notifyDataSetChanged();
        // The listener gets the same instance that was just changed, not a copy.
        mListener.onUpdateFilter(mActiveFilter);
    }

    /**
     * Margin and header always exist, and the clear button appears only when something is active.
     * For example, 2 active and 14 other filters with the tip shown give 2 + 3 + 14 + 1 = 20 rows.
     */
    public int getItemCount() {
        //the tip takes an extra row while it is shown
        int tipCount = this.showTip() ? 1 : 0;
        if(activeFilters.isEmpty()){
            return otherFilters.size() + 2 + tipCount;
        } else {
            return activeFilters.size() + 3 + otherFilters.size() + tipCount;
        }
    }

    /**
     * Filter rows are keyed by category (100 + ordinal), so a category keeps its id when it
     * changes section. Other rows use their position, which stays clear of the filter ids while
     * positions are below 100.
     */
    public long getItemId(int position) {
        if(getItemViewType(position) == viewTypeFilter){
            return (100 + getFilterType(position).ordinal());
        } else {
            return position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the margin row, whatever the lists hold.
        if(position == 0){
            return viewTypeHeaderMargin;
        } else if(activeFilters.isEmpty()){
            if(this.showTip()){
                if(position == 1){
                    return viewTypeTip;
                } else if(position == 2){
                    return viewTypeHeader;
                } else {
                    return viewTypeFilter;
                }
            } else {
                if(position == 1){
                    return viewTypeHeader;
                } else {
                    return viewTypeFilter;
                }
            }
        } else if(position == activeFilters.size() + 1){
            return viewTypeButton;
        } else if(this.showTip()){
            if(position == activeFilters.size() + 2){
                return viewTypeTip;
            } else if(position == activeFilters.size() + 3){
                return viewTypeHeader;
            }else{
                return viewTypeFilter;
            }
        } else {
            //no tip
            if(position == activeFilters.size() + 2){
                return viewTypeHeader;
            }else{
                return viewTypeFilter;
            }
        }
    }

    /**
     * Dispatches on the holder class. Margin rows also use BggFilterHeaderViewHolder, so they go
     * through the header branch with position 0.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof BggFilterButtonViewHolder){
            BggFilterButtonViewHolder h = (BggFilterButtonViewHolder) holder;
            h.mButton.setText(context.getString(R.string.clear_filter_button));
            // Clearing sends the listener a new empty FilterDefinition and leaves mActiveFilter
            // untouched; this adapter sees the change only through setActiveFilter.
            h.mButton.setOnClickListener(v -> {
                //remove all filters
                mListener.onUpdateFilter(new FilterDefinition());
                //dismiss the dialog
                mFragment.dismiss();
            });
        } else if(holder instanceof BggFilterHeaderViewHolder){
            BggFilterHeaderViewHolder h = (BggFilterHeaderViewHolder) holder;
            // The null check lets header layouts without the more-info button bind without
            // failing.
            if(h.moreInfoButton != null) {
                // The more-info button is hidden on the position 0 row and shown on the lower
                // section's header.
                h.moreInfoButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                String buttonText = mFragment.getString(R.string.alert_more_info_button);
                // A label that ends in an ellipsis character loses that last character before it
                // is shown.
                if (buttonText.endsWith("…")) {
                    //strip the trailing ellipsis
                    buttonText = buttonText.substring(0, buttonText.length() - 1);
                }
                h.moreInfoLabel.setText(buttonText);
                h.moreInfoButton.setOnClickListener(v -> {
                    // When no installed app can open the link, the error is shown in a snackbar
                    // instead of crashing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.filterhelp.example/custom-filter/"));

                        mFragment.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Snackbar.make(v, "No application can handle this request." + "\n" + "Please install a web browser.", Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            // The position 0 row gets the active-filters heading, or an empty string when nothing
            // is active. Every other header row gets the add-a-filter heading.
            h.headerTitle.setText(position == 0 ? (activeFilters.isEmpty() ? "" : context.getString(R.string.header_active_filters)) : context.getString(R.string.header_add_a_filter));
        } else if(holder instanceof BggFilterTipViewHolder){
            BggFilterTipViewHolder h = (BggFilterTipViewHolder) holder;
            h.hideTagPromotionButton.setOnClickListener(v -> {
                // Storing a nonzero time makes showTip false from now on, so getItemCount drops by
                // one, which matches the removal reported next. The position is the one captured
                // when the row was bound.
                AppUtils.setSharedPreferenceLong(context, "hideTaggingFilterPromotionBarDate",  (new Date()).getTime());
                notifyItemRemoved(position);
            });
            h.noTagsLayout.setOnClickListener(v -> {
                // Opens the purchase screen as a popup, with the bundle asking it to show the
                // POWER_EXPANSION fragment.
                Intent intent = new Intent(context, IAPActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                b.putBoolean("isIapPopup", true);
                intent.putExtras(b);
                context.startActivity(intent);
            });
        } else if(holder instanceof BggFilterViewHolder){
            BggFilterViewHolder h = (BggFilterViewHolder) holder;

            // The category comes from the current section lists, so a row rebound after
            // processFilter may show a different category.
            FilterType type = getFilterType(position);
            boolean hasFilter = false, hasAdvancedFilter = false;
            // The enum name is the fallback title for any category without a branch below; the
            // subtitle stays empty unless a branch sets it.
            String title = type.name(), subtitle = "";
            if(type == FilterType.STD_FILTER_COLLECTION){
                //collection status
                if(mActiveFilter.getCollectionRulesAnd().size() > 1){
                    hasAdvancedFilter = true;
                    hasFilter = true;
                    subtitle = context.getString(R.string.advanced);
                } else {
                    FilterRuleCollection rule = mActiveFilter.getCollectionRulesAnd().isEmpty() ? null : mActiveFilter.getCollectionRulesAnd().get(0);
                    if(rule != null && rule.statusCount() > 0){
                        hasFilter = true;
                        subtitle = rule.labelAll(context);
                    }
                }
                title = context.getString(R.string.collection_status_title);
            } else if(type == FilterType.STD_FILTER_PLAYS){
                //plays
                title = context.getString(R.string.play_count_title);
                if(!mActiveFilter.getPlayRulesAnd().isEmpty()){
                    hasFilter = true;
                    // Several play rules that the filter reports as advanced show a generic
                    // subtitle instead of a built label.
                    if(mActiveFilter.isAdvancedPlayCountFilter()) {
                        subtitle = context.getString(R.string.advanced_filter_active);
                        hasAdvancedFilter = true;
                    } else {
                        subtitle = FilterRulePlay.labelForRules(context, mActiveFilter.getPlayRulesAnd());
                    }
                }
            } else if(type == FilterType.STD_FILTER_PLAYING_TIME){
                //playing time
                title = context.getString(R.string.playing_time_title);
                if (mActiveFilter.getPlayTimeRule() != null) {
                    hasFilter = true;
                    subtitle = mActiveFilter.getPlayTimeRule().getLabel(context, context.getString(R.string.any));
                }
            } else if(type == FilterType.STD_FILTER_TAGS){
                //tags
                title = context.getString(R.string.tags);
                boolean hasTagFilter = false;
                for(FilterRuleTag r : mActiveFilter.getTagRulesAnd()){
                    if(!r.getPositiveTags().isEmpty() || !r.getNegativeTags().isEmpty()){
                        hasTagFilter = true;
                        break;
                    }
                }
                if(hasTagFilter){
                    hasFilter = true;

                    String advancedText = context.getString(R.string.advanced_filter_active);
                    // The label helper returns advancedText when it considers the rules advanced,
                    // which the next line detects by equality; a null result leaves the subtitle
                    // null.
                    subtitle = FilterRuleTag.labelForRules(context, mActiveFilter.getTagRulesAnd(), advancedText, false);
                    if(subtitle != null) {
                        //check if there is more than 1 rule
                        hasAdvancedFilter = subtitle.equals(advancedText);
                        // Several simple tag rules get ", all" appended to the label.
                        if(!hasAdvancedFilter && mActiveFilter.getTagRulesAnd().size() > 1){
                            subtitle += ", "+context.getString(R.string.all);
                        }
                    }
                }
            } else if(type == FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED){
                title = context.getString(R.string.possible_number_of_players_title);

                if(mActiveFilter.isAdvancedPlayerCountFilter()){
                    hasFilter = true;
                    subtitle = context.getString(R.string.advanced_filter_active);
                    hasAdvancedFilter = true;
                } else {
                    FilterRuleBggPlayerCount pcRule = mActiveFilter.getSingleEnabledPlayerCountFilter();

                    // The title switches to the rule's own title as soon as the rule is active,
                    // but the subtitle and active styling also need it to be enabled.
                    if(pcRule != null && pcRule.isActive()) {
                        title = pcRule.getTitle(context);
                        hasFilter = pcRule.isEnabled() && pcRule.isActive();
                        if(hasFilter) {
                            subtitle = pcRule.getActiveFilterText(context);
                        }
                    }
                }
            } else if(type == FilterType.BGG_FILTER_MIN_AGE){
                title = context.getString(R.string.minimum_age_title);
                FilterRuleBggMinAge rule = mActiveFilter.getBggMinAgeRule();
                if(rule != null && rule.isEnabled() && rule.isActive()){
                    hasFilter = true;
                    title = rule.getTitle(context);
                    subtitle = rule.getActiveFilterText(context);
                }
            } else if(type == FilterType.BGG_FILTER_YEAR){
                title = context.getString(R.string.year_published);
                FilterRuleBggYearPublished yearRule = mActiveFilter.getBggYearPublishedRule();
                if(yearRule != null && yearRule.isEnabled() && yearRule.hasSelection()){
                    hasFilter = true;
                    subtitle = yearRule.getActiveFilterText(context);
                }
            } else if(type == FilterType.BGG_FILTER_LANGUAGE) {
                title = context.getString(R.string.settings_title_language);
                FilterRuleBggLanguage bggLang = mActiveFilter.getBggLanguageRule();
                if (bggLang != null && bggLang.isEnabled() && bggLang.hasSelection()) {
                    hasFilter = true;
                    subtitle = bggLang.getActiveFilterText(context);
                }
            } else if(type == FilterType.BGG_FILTER_WEIGHT){
                title = context.getString(R.string.filter_title_weight_complexity);
                FilterRuleBggWeight rule = mActiveFilter.getBggWeightRule();
                if(rule != null && rule.isEnabled() && rule.isActive()){
                    hasFilter = true;
                    title = rule.getTitle(context);
                    subtitle = rule.getActiveFilterText(context);
                }
            } else if(type == FilterType.BGG_FILTER_GAME_TYPE){
                title = context.getString(R.string.filter_title_classification);
                FilterRuleBggType rule = mActiveFilter.getBggTypeRule();
                if(rule != null && rule.isEnabled() && rule.hasSelection()){
                    hasFilter = true;
                    subtitle = rule.getActiveFilterText(context);
                }
            } else if(type == FilterType.BGG_FILTER_BGG_RATING){
                title = context.getString(R.string.filter_title_rating_and_rank);
                FilterRuleBggRating rule = mActiveFilter.getBggRatingRule();
                if(rule != null && rule.isEnabled() && rule.isActive()){
                    hasFilter = true;
                    title = rule.getTitle(context);
                    subtitle = rule.getActiveFilterText(context);
                }
            } else if(FilterRule.isListFilter(type)){
                BggFilterListType listType = FilterRule.filterListTypeForFilterType(type);
                List<FilterRuleBggList> ruleList = mActiveFilter.filterRulesForType(listType, false);
                title = FilterRuleBggList.titleForListType(context, listType);
                // More than one rule of a list type counts as advanced, whether or not any of them
                // is enabled.
                hasAdvancedFilter = ruleList.size() > 1;

                if(!hasAdvancedFilter){
                    hasFilter = hasActiveFilter(ruleList);
                    if(hasFilter){
                        // With at most one rule, the subtitle comes from that rule;
                        // hasActiveFilter already ensured it exists.
                        subtitle = ruleList.get(0).getActiveFilterText(context);
                    }
                } else {
                    hasFilter = true;
                    subtitle = context.getString(R.string.advanced_filter_active);
                }
            } else if(type == FilterType.ADV_FILTER_TYPE){
                hasFilter = true;
                hasAdvancedFilter = true;
                title = context.getString(R.string.game_type);
                subtitle = context.getString(R.string.advanced_filter_active);
            } else if(type == FilterType.ADV_FILTER_ACQUISITION_DATE){
                hasFilter = true;
                hasAdvancedFilter = true;
                title = context.getString(R.string.acquisition_date);
                subtitle = context.getString(R.string.advanced_filter_active);
            } else if(type == FilterType.ADV_FILTER_PRIMARY_PUBLISHER){
                hasFilter = true;
                hasAdvancedFilter = true;
                title = context.getString(R.string.primary_publisher);
                subtitle = context.getString(R.string.advanced_filter_active);
            }

            // Active rows show the title and subtitle views; inactive rows show only the separate
            // inactive title view.
            if(hasFilter){
                h.activeFilterTitle.setVisibility(View.VISIBLE);
                h.activeFilterSubtitle.setVisibility(View.VISIBLE);
                h.inactiveFilterTitle.setVisibility(View.GONE);

                h.activeFilterTitle.setText(title);
                h.activeFilterSubtitle.setText(subtitle);
            } else {
                h.activeFilterTitle.setVisibility(View.GONE);
                h.activeFilterSubtitle.setVisibility(View.GONE);
                h.inactiveFilterTitle.setVisibility(View.VISIBLE);

                h.inactiveFilterTitle.setText(title);
            }

            // Recorded so canDeletePosition and clearFilterAtPosition skip this row. Entries are
            // removed only when processFilter clears the set.
            if(hasAdvancedFilter){
                advancedFilterPositions.add(position);
            }

            // An effectively-final copy, so the click lambda can capture the flag.
            boolean finalHasAdvancedFilter = hasAdvancedFilter;
            // The dialog is dismissed first, then the listener opens either the advanced editor or
            // the popup for this single category.
            h.mView.setOnClickListener(v -> {
                //dismiss the popup
                mFragment.dismiss();
                if(finalHasAdvancedFilter){
                    mListener.onShowAdvancedFilter();
                } else {
                    mListener.onShowFilterPopup(type);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than filter, button, tip or header falls through to the margin
        // layout, which still uses the header holder class.
        if(viewType == viewTypeFilter) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_filter, parent, false);
            return new BggFilterViewHolder(view);
        } else if(viewType == viewTypeButton){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_filter_button, parent, false);
            return new BggFilterButtonViewHolder(view);
        } else if(viewType == viewTypeTip){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_filter_tip, parent, false);
            return new BggFilterTipViewHolder(view);
        } else if(viewType == viewTypeHeader){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_filter_header, parent, false);
            return new BggFilterHeaderViewHolder(view);
        } else {
            //margin
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_filter_header_margin, parent, false);
            return new BggFilterHeaderViewHolder(view);
        }
    }

    /**
     * Swaps in another filter, rebuilds both sections and refreshes every row. Callers use this
     * after the change made by the clear button.
     */
    public void setActiveFilter(FilterDefinition activeFilter){
        mActiveFilter = activeFilter;

        //update the filter list
        processFilter();

        //changes could be big, so notify about whole changes
        notifyDataSetChanged();
    }

    /**
     * Holds the two title variants of a filter row; onBindViewHolder shows one and hides the other
     * depending on whether the category is active.
     */
    public static class BggFilterViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView inactiveFilterTitle;
        final TextView activeFilterTitle;
        final TextView activeFilterSubtitle;

        public BggFilterViewHolder(View view) {
            super(view);
            mView = view;
            inactiveFilterTitle = (TextView) view.findViewById(R.id.inactiveFilterTitle);
            activeFilterTitle = (TextView) view.findViewById(R.id.activeFilterTitle);
            activeFilterSubtitle = (TextView) view.findViewById(R.id.activeFilterSubtitle);
        }
    }

    /**
     * Holds the single button of the row that clears all filters.
     */
    public static class BggFilterButtonViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final Button mButton;

        public BggFilterButtonViewHolder(View view) {
            super(view);
            mView = view;
            mButton = (Button)view.findViewById(R.id.button);
        }
    }

    /**
     * Holds the dismiss icon and the tappable area of the tagging tip row.
     */
    public static class BggFilterTipViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView hideTagPromotionButton;
        final RelativeLayout noTagsLayout;

        public BggFilterTipViewHolder(View view) {
            super(view);
            mView = view;
            hideTagPromotionButton = (ImageView) view.findViewById(R.id.hideTagPromotionButton);
            noTagsLayout = (RelativeLayout) view.findViewById(R.id.noTagsLayout);
        }
    }

    /**
     * Used for both header and margin rows. findViewById gives null for ids missing from the
     * inflated layout, which is why the binder checks the more-info button.
     */
    public static class BggFilterHeaderViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView headerTitle;
        final View moreInfoButton;
        final TextView moreInfoLabel;

        public BggFilterHeaderViewHolder(View view) {
            super(view);
            mView = view;
            headerTitle = (TextView) view.findViewById(R.id.headerTitle);
            moreInfoButton = view.findViewById(R.id.moreInfoButton);
            moreInfoLabel = (TextView) view.findViewById(R.id.moreInfoLabel);
        }
    }
}
