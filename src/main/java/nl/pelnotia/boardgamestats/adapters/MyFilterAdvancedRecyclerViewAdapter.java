package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.AdvancedAddRuleFragment;
import nl.pelnotia.boardgamestats.fragments.FilterAdvancedFragment;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggLanguage;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggWeight;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggYearPublished;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleDatePurchased;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlayTime;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlayerCount;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

import org.json.JSONObject;

/**
 * One adapter serves every row kind; onCreateViewHolder and onBindViewHolder both branch on the
 * view type or holder class instead of using separate adapters.
 */
public class MyFilterAdvancedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType. Values 1 to 4 are structural rows, and values
     * from 11 up are rule rows.
     */
    private static final int TYPE_HEADER  = 1;
    /**
     * A row showing a group's icon and title; its viewObjects entry is a HeaderInfo.
     */
    private static final int TYPE_SECTION_HEADER  = 2;
    /**
     * A row between two rules of the same group; its viewObjects entry is a Boolean that selects
     * "and" or "and not".
     */
    private static final int TYPE_SEPARATOR = 3;
    private static final int TYPE_FOOTER = 4;
    /**
     * Rule view types double as the "selected type" argument of constructItems and
     * reconstructItems, which use it to locate the first row of that section after a rule is
     * added.
     */
    private static final int TYPE_GAME_TYPE = 11;
    private static final int TYPE_COLLECTION_STATUS = 12;
    private static final int TYPE_TAGS = 13;
    /**
     * constructItems and deleteRow also test against the raw numbers 14, 15, 16 and 17, which
     * equal TYPE_PLAY_COUNT, TYPE_PLAYER_COUNT, TYPE_PLAY_TIME and TYPE_MIN_AGE, so those checks
     * must stay in step with these values.
     */
    private static final int TYPE_PLAY_COUNT = 14;
    private static final int TYPE_PLAYER_COUNT = 15;
    private static final int TYPE_PLAY_TIME = 16;
    private static final int TYPE_MIN_AGE = 17;
    private static final int TYPE_ACQUISITION_DATE = 18;
    private static final int TYPE_YEAR_PUBLISHED = 19;
    /**
     * BGG-sourced minimum age, as distinct from TYPE_MIN_AGE, which binds a FilterRuleAge edited
     * through a local list popup.
     */
    private static final int TYPE_BGG_MIN_AGE = 20;
    /**
     * The three BGG player count types get separate sections, but filterTypeForViewType maps all
     * of them to one combined filter type.
     */
    private static final int TYPE_PLAYER_COUNT_OFFICIAL = 21;
    private static final int TYPE_PLAYER_COUNT_RECOMMENDED = 22;
    private static final int TYPE_PLAYER_COUNT_BEST = 23;
    private static final int TYPE_RATING = 24;
    private static final int TYPE_WEIGHT = 25;
    private static final int TYPE_LANGUAGE = 26;
    private static final int TYPE_CLASSIFICATION = 27;
    /**
     * Types 28 to 30 and 32 to 34 may hold several rules each (see isBggListType);
     * TYPE_PRIMARY_PUBLISHERS holds at most one.
     */
    private static final int TYPE_DESIGNERS = 28;
    private static final int TYPE_ARTISTS = 29;
    private static final int TYPE_PUBLISHERS = 30;
    private static final int TYPE_PRIMARY_PUBLISHERS = 31;
    private static final int TYPE_CATEGORIES = 32;
    private static final int TYPE_MECHANICS = 33;
    private static final int TYPE_FAMILIES = 34;

    /**
     * Used for resources, the DataLoader, Player and Tag lookups, starting popups and
     * runOnUiThread; getItemCount finishes this activity if the item lists disagree.
     */
    private final Activity mActivity;

    /**
     * Supplies strings, the layout inflater and the parent fragment manager, and is the host
     * passed to popups and to startActivityForResult, so results return through that fragment.
     */
    private final FilterAdvancedFragment fragment;
    /**
     * Used only to scroll to a newly inserted rule row.
     */
    private final RecyclerView mRecyclerView;
    /**
     * The definition being edited. Row handlers change its rules in place, and update replaces it
     * wholesale.
     */
    private FilterDefinition filter;
    /**
     * Keeps the game type section visible while the type is still ANY, once the user has added it
     * from the menu. It is set at construction when a type is already chosen and cleared by
     * deleteRow.
     */
    private boolean gameTypeFilterEnabled;

    /**
     * Null while a count is running; the header then shows an ellipsis in place of the number.
     */
    private Integer resultCount;

    /**
     * Parallel to viewObjects: index i gives the view type of row i. Both lists are appended in
     * pairs by constructItems, and getItemCount checks that their sizes match.
     */
    private List<Integer> viewTypes;
    /**
     * Row payloads: a placeholder String for the header and footer, HeaderInfo for section
     * headers, a Boolean negation flag for separators, the game type Integer, or the rule object
     * itself for rule rows.
     */
    private List<Object> viewObjects;

    /**
     * The result callback of the most recently opened list, selector or period popup. Each
     * popup-opening click replaces it, and it is never cleared, so handleFilterUpdate always
     * reaches the last one set.
     */
    private GamesFragment.FilterHandler filterHandler;
    /**
     * The tag rule whose selector activity is open and the row it was shown in; handleTagSelection
     * writes into this rule and refreshes that row.
     */
    private FilterRuleTag editingTagRule;
    private int editingTagRulePosition;
    /**
     * The BGG rule being edited in the BGG filter screen. Its position is refreshed after
     * handleBggFilterUpdate, and for list rules the index within that rule's list says which
     * element to replace.
     */
    private BggFilterRule editingBggRule;
    private int editingBggListRuleIndex;
    private int editingBggRulePosition;

    public MyFilterAdvancedRecyclerViewAdapter(Activity activity, FilterDefinition filter, FilterAdvancedFragment fragment, RecyclerView recyclerView) {
        this.mActivity = activity;
        this.fragment = fragment;
        this.mRecyclerView = recyclerView;
        this.filter = filter;
        // A game type above zero means the filter already restricts it, so the section must appear
        // from the start.
        this.gameTypeFilterEnabled = filter.getGameType() > 0;

        // Starts counting at once, so the first bind of the header shows the ellipsis until the
        // count arrives.
        this.updateResultCount();
    }

    /**
     * Records which rule and row are being edited, then opens the BGG filter screen with extras
     * that depend on the filter type. handleBggFilterUpdate depends on the stored fields when the
     * edited rule comes back.
     */
    private void showBggFilterPopup(BggFilterRule rule, FilterRule.FilterType filterType, int position) {
        this.editingBggRule = rule;
        this.editingBggRulePosition = position;
        // Checked by class before the filter type because all three player count rows share
        // BGG_FILTER_PLAYER_COUNT_COMBINED. The type chooser is switched off here, so the rule
        // keeps the published, recommended or best type it was created with.
        if (rule instanceof FilterRuleBggPlayerCount) {
            Bundle advancedBundle = new Bundle();
            advancedBundle.putBoolean("showTypeChooser", false);
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    advancedBundle,
                    true);
        }
        else if (filterType == FilterRule.FilterType.BGG_FILTER_MIN_AGE) {
            // Minimum age is the only branch that passes showTypeChooser as true.
            Bundle advancedBundle = new Bundle();
            advancedBundle.putBoolean("showTypeChooser", true);
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    advancedBundle,
                    true);
        }
        else if (filterType == FilterRule.FilterType.BGG_FILTER_YEAR) {
            // Year, weight and rating need no extra arguments, so no bundle is passed.
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    null,
                    true);
        }
        else if (filterType == FilterRule.FilterType.BGG_FILTER_WEIGHT) {
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    null,
                    true);
        }
        else if (filterType == FilterRule.FilterType.BGG_FILTER_BGG_RATING) {
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    null,
                    true);
        }
        else if (filterType == FilterRule.FilterType.BGG_FILTER_LANGUAGE) {
            // Language and game type screens receive the whole current filter as JSON.
            Bundle advancedBundle = new Bundle();
            advancedBundle.putString("currentFilterDefinition", filter.jsonValue());
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    advancedBundle,
                    true);
        }
        else if (filterType == FilterRule.FilterType.BGG_FILTER_GAME_TYPE) {
            Bundle advancedBundle = new Bundle();
            advancedBundle.putString("currentFilterDefinition", filter.jsonValue());
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    advancedBundle,
                    true);
        }
        else if (FilterRule.isListFilter(filterType)) {
            // For list filters, the rule's index within its own list is saved so
            // handleBggFilterUpdate can replace that exact element. indexOf returns -1 if the rule
            // is not in the list returned by filterRulesForType.
            FilterRuleBggList.BggFilterListType filterListType = FilterRule.filterListTypeForFilterType(filterType);
            List<FilterRuleBggList> listRules = this.filter.filterRulesForType(filterListType, false);
            this.editingBggListRuleIndex = listRules.indexOf(rule);

            Bundle advancedBundle = new Bundle();
            // List filter screens also receive the whole current filter as JSON.
            advancedBundle.putString("currentFilterDefinition", filter.jsonValue());
            AppUtils.showBggFilter(mActivity,
                    fragment,
                    filterType,
                    rule,
                    advancedBundle,
                    true);
        }

    }

    /**
     * Maps a row's view type to the filter type used by the BGG filter screen. The three player
     * count types collapse into one combined type. TYPE_GAME_TYPE, TYPE_PLAYER_COUNT,
     * TYPE_MIN_AGE, TYPE_ACQUISITION_DATE and the structural types fall through to NONE.
     */
    private FilterRule.FilterType filterTypeForViewType(int viewType) {
        if (viewType == TYPE_COLLECTION_STATUS) {
            return FilterRule.FilterType.STD_FILTER_COLLECTION;
        }
        if (viewType == TYPE_PLAY_COUNT) {
            return FilterRule.FilterType.STD_FILTER_PLAYS;
        }
        if (viewType == TYPE_PLAY_TIME) {
            return FilterRule.FilterType.STD_FILTER_PLAYING_TIME;
        }
        if (viewType == TYPE_TAGS) {
            return FilterRule.FilterType.STD_FILTER_TAGS;
        }
        if (viewType == TYPE_PLAYER_COUNT_OFFICIAL) {
            return FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED;
        }
        if (viewType == TYPE_PLAYER_COUNT_RECOMMENDED) {
            return FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED;
        }
        if (viewType == TYPE_PLAYER_COUNT_BEST) {
            return FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED;
        }
        if (viewType == TYPE_BGG_MIN_AGE) {
            return FilterRule.FilterType.BGG_FILTER_MIN_AGE;
        }
        if (viewType == TYPE_YEAR_PUBLISHED) {
            return FilterRule.FilterType.BGG_FILTER_YEAR;
        }
        if (viewType == TYPE_WEIGHT) {
            return FilterRule.FilterType.BGG_FILTER_WEIGHT;
        }
        if (viewType == TYPE_RATING) {
            return FilterRule.FilterType.BGG_FILTER_BGG_RATING;
        }
        if (viewType == TYPE_DESIGNERS) {
            return FilterRule.FilterType.BGG_FILTER_DESIGNER;
        }
        if (viewType == TYPE_ARTISTS) {
            return FilterRule.FilterType.BGG_FILTER_ARTIST;
        }
        if (viewType == TYPE_PUBLISHERS) {
            return FilterRule.FilterType.BGG_FILTER_PUBLISHER;
        }
        if (viewType == TYPE_CATEGORIES) {
            return FilterRule.FilterType.BGG_FILTER_CATEGORY;
        }
        if (viewType == TYPE_MECHANICS) {
            return FilterRule.FilterType.BGG_FILTER_MECHANIC;
        }
        if (viewType == TYPE_FAMILIES) {
            return FilterRule.FilterType.BGG_FILTER_FAMILY;
        }
        if (viewType == TYPE_PRIMARY_PUBLISHERS) {
            return FilterRule.FilterType.BGG_FILTER_PRIMARY_PUBLISHER;
        }
        if (viewType == TYPE_LANGUAGE) {
            return FilterRule.FilterType.BGG_FILTER_LANGUAGE;
        }
        if (viewType == TYPE_CLASSIFICATION) {
            return FilterRule.FilterType.BGG_FILTER_GAME_TYPE;
        }
        return FilterRule.FilterType.NONE;
    }

    /**
     * True for the six BGG sections that may hold several rules joined by separators. Primary
     * publishers is left out because it holds at most one rule and binds through the single-rule
     * branch of onBindViewHolder.
     */
    private boolean isBggListType(int viewType) {
        return viewType == TYPE_DESIGNERS ||
                viewType == TYPE_ARTISTS ||
                viewType == TYPE_PUBLISHERS ||
                viewType == TYPE_CATEGORIES ||
                viewType == TYPE_MECHANICS ||
                viewType == TYPE_FAMILIES;
    }

    /**
     * Recounts the games matching the filter on a background AsyncTask and stores the result for
     * the header row. It is called after every edit, so several counts may be running at once.
     */
    private void updateResultCount() {
        // Cleared first so that any rebind before the count arrives shows the ellipsis; the header
        // row is not re-notified here.
        resultCount = null;

        DataLoader loader = new DataLoader(mActivity);

        AsyncTask<String, Float, Integer> asyncTask = new AsyncTask<String, Float, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // The count is computed off the main thread from the filter field as it stands
                // when the task runs.
                Integer returnValue = loader.getGamesCount(filter);

                // return value, will be passed to onPostExecute
                return returnValue;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // called on the ui thread
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The header is always the first row, because constructItems adds it
                        // first, so only position 0 needs rebinding to show the new count.
                        resultCount = result;
                        notifyItemChanged(0);
                    }
                });
            }
        };
        asyncTask.execute();
    }

    /**
     * Swaps in a different filter definition. A full data-set refresh is used because the new
     * filter can have entirely different sections; getItemCount then rebuilds the item lists from
     * it.
     */
    public void update(FilterDefinition newFilter) {
        this.filter = newFilter;
        this.updateResultCount();
        this.notifyDataSetChanged();
    }

    /**
     * Fills a recycled holder for the row at this position. Rule rows take their rule object from
     * viewObjects, and every click handler created here refreshes the position captured at bind
     * time after it changes the rule.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterHeaderViewHolder) {
            final FilterHeaderViewHolder headerHolder = (FilterHeaderViewHolder) holder;
            // The drop-down arrow is scaled to 20% of its intrinsic size; a 100 x 50 image becomes
            // 20 x 10. setCompoundDrawables uses these bounds as they are, which is why they are
            // set first.
            Drawable rightArrowImage = ContextCompat.getDrawable(mActivity, R.drawable.dropdown_arrow_image_black_auto);
            rightArrowImage.setBounds(0, 0, (int) (rightArrowImage.getIntrinsicWidth()*0.2), (int) (rightArrowImage.getIntrinsicHeight()*0.2));
            headerHolder.addRuleButton.setCompoundDrawables(null, null, rightArrowImage, null);
            headerHolder.addRuleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the add-rule dialog with the current filter and the game type flag.
                    // The menu item chosen there is handled by handleAddRule.
                    AdvancedAddRuleFragment addRuleFragment = AdvancedAddRuleFragment.newInstance(filter, gameTypeFilterEnabled);
                    addRuleFragment.show(fragment.getParentFragmentManager(), "dialog");
                }
            });

            // Shows an ellipsis while counting, a singular string for exactly one game, and the
            // formatted plural string otherwise, including zero.
            if (resultCount == null) {
                headerHolder.resultCountLabel.setText("…");
            }
            else if (resultCount == 1) {
                headerHolder.resultCountLabel.setText(fragment.getString(R.string.one_result));
            }
            else {
                headerHolder.resultCountLabel.setText(String.format(fragment.getString(R.string.n_results), resultCount));
            }

            String moreInfoTitle = fragment.getString(R.string.alert_more_info_button);
            // Drops a trailing ellipsis character from the button title so it reads as a plain
            // label; for example, "More info…" becomes "More info".
            if (moreInfoTitle.endsWith("…")) {
                moreInfoTitle = moreInfoTitle.substring(0, moreInfoTitle.length() - 1);
            }
            headerHolder.moreInfoLabel.setText(moreInfoTitle);
            headerHolder.moreInfoButton.setOnClickListener(new FilterAdvancedAdapterClickListener(this));
        }
        else if (holder instanceof FilterSectionHeaderViewHolder) {
            FilterSectionHeaderViewHolder headerHolder = (FilterSectionHeaderViewHolder) holder;
            // Section header rows always carry a HeaderInfo built in constructItems.
            HeaderInfo headerInfo = (HeaderInfo) this.viewObjects.get(position);
            headerHolder.iconView.setImageDrawable(ContextCompat.getDrawable(mActivity, headerInfo.iconResId));
            headerHolder.titleView.setText(headerInfo.title);
        }
        else if (holder instanceof FilterSeparatorViewHolder) {
            FilterSeparatorViewHolder filterHolder = (FilterSeparatorViewHolder) holder;
            // True only for collection status separators that come before a negated rule; every
            // other section stores false.
            boolean isNegative = (Boolean) this.viewObjects.get(position);
            if (isNegative) {
                filterHolder.andLabel.setText(fragment.getString(R.string.and_not));
            }
            else {
                filterHolder.andLabel.setText(fragment.getString(R.string.and));
            }
        }
        else if (holder instanceof FilterGameTypeViewHolder) {
            final FilterGameTypeViewHolder typeHolder = (FilterGameTypeViewHolder) holder;
            // Any is cleared first so that it is checked only when the filter's type is ANY.
            typeHolder.gameTypeAny.setChecked(false);
            // The checked state is restored from the filter using the same GAME_TYPE values that
            // selectGameType writes.
            if (filter.getGameType() == FilterDefinition.GAME_TYPE_ANY) {
                typeHolder.gameTypeAny.setChecked(true);
            }
            else if (filter.getGameType() == FilterDefinition.GAME_TYPE_BASE) {
                typeHolder.gameTypeBase.setChecked(true);
            }
            else if (filter.getGameType() == FilterDefinition.GAME_TYPE_EXPANSION) {
                typeHolder.gameTypeExpansion.setChecked(true);
            }
            else if (filter.getGameType() == FilterDefinition.GAME_TYPE_EXPANSION_ONLY) {
                typeHolder.gameTypeExpansionOnly.setChecked(true);
            }

            // Attached only after the checked states are restored, so restoring them does not call
            // selectGameType. Unchecking also fires this callback, which is why only checked
            // events act.
            CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectGameType(typeHolder, buttonView);
                    }
                }
            };

            typeHolder.gameTypeAny.setOnCheckedChangeListener(checkListener);
            typeHolder.gameTypeBase.setOnCheckedChangeListener(checkListener);
            typeHolder.gameTypeExpansion.setOnCheckedChangeListener(checkListener);
            typeHolder.gameTypeExpansionOnly.setOnCheckedChangeListener(checkListener);
        }
        else if (holder instanceof FilterStatusViewHolder) {
            final FilterStatusViewHolder statusHolder = (FilterStatusViewHolder) holder;
            // A recycled holder still holds the chips from its previous row, so they are removed
            // before new ones are appended.
            statusHolder.statusContainer.removeAllViews();
            LayoutInflater layoutInflater = fragment.getLayoutInflater();

            final Object ruleObject = this.viewObjects.get(position);
            // Collection and tag rows share this holder and layout and are told apart by the
            // rule's class.
            if (ruleObject instanceof FilterRuleCollection) {
                FilterRuleCollection rule = (FilterRuleCollection) ruleObject;
                boolean firstStatusAdded;
                // A rule for games without any status shows one "without status" chip, and the
                // flag is set so that any status chips after it get an "or" label.
                if (rule.hasNoStatus()) {
                    addStatusItemToContainer(
                            layoutInflater,
                            statusHolder.statusContainer,
                            fragment.getString(R.string.without_status),
                            false, 0);
                    firstStatusAdded = true;
                }
                else if (rule.statusCount() == 0) {
                    addStatusItemToContainer(
                            layoutInflater,
                            statusHolder.statusContainer,
                            fragment.getString(R.string.any_status),
                            false, 0);
                    firstStatusAdded = false;
                }
                else {
                    firstStatusAdded = false;
                }

                // Statuses are listed in this fixed order. Each addStatus call returns true once
                // any chip has been added, so every chip after the first shows "or". For example,
                // a rule with owned and for-trade shows "Owned", then "or For trade".
                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusOwned,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);

                // The wishlist call passes the rule's own wishlist identifier so the chip's icon
                // matches the chosen wishlist level.
                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusWishlist,
                        rule.wishlistStatusIdentifier(),
                        firstStatusAdded);

                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusWantToPlay,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);

                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusWantToBuy,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);

                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusPreordered,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);

                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusWantInTrade,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);

                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusForTrade,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);

                firstStatusAdded = addStatus(
                        mActivity,
                        layoutInflater,
                        statusHolder.statusContainer,
                        rule,
                        CollectionStatus.CollectionStatusType.statusPreviouslyOwned,
                        CollectionStatus.CollectionWishlistStatus.wishlistUndefined,
                        firstStatusAdded);
            }

            else if (ruleObject instanceof FilterRuleTag) {
                FilterRuleTag rule = (FilterRuleTag) ruleObject;
                boolean areTagsExclude = false;
                List<Tag> filteredTags = null;
                // With both tag lists empty, the row shows "any tag".
                if (rule.getNegativeTags().size() == 0 && rule.getPositiveTags().size() == 0) {
                    addStatusItemToContainer(
                            layoutInflater,
                            statusHolder.statusContainer,
                            fragment.getString(R.string.any_tag),
                            false, 0);
                } else if (rule.getNegativeTags().size() > 0) {
                    filteredTags = rule.getNegativeTags();
                    areTagsExclude = true;
                } else {
                    filteredTags = rule.getPositiveTags();
                }
                if (filteredTags != null) {
                    for (int i = 0; i < filteredTags.size(); i++) {
                        Tag tag = filteredTags.get(i);

                        String tagLabel;
                        // Builds each chip's prefix. Negatives [A, B] give A with "not" and B with
                        // "or not"; positives [A, B] give A with no prefix and B with "or".
                        if (i > 0) {
                            tagLabel = fragment.getString(R.string.or);
                            if (areTagsExclude) {
                                tagLabel += " " + fragment.getString(R.string.not_inline);
                            }
                        } else if (areTagsExclude) {
                            tagLabel = fragment.getString(R.string.not_inline);
                        } else {
                            tagLabel = null;
                        }

                        addTagItemToContainer(layoutInflater, statusHolder.statusContainer, tag.getDisplayName(), tagLabel);
                    }
                }
            }

            // A single listener serves both the whole row and its select button and branches on
            // the rule's class.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object object = ruleObject;
                    if (object instanceof FilterRuleCollection) {
                        // Parallel lists of display names and image ids for collection and
                        // wishlist statuses; the rule converts between its state and these names.
                        final ArrayList<String> collectionArray = CollectionStatus.getCollectionStatusNames(mActivity);
                        final ArrayList<Integer> collectionImages = CollectionStatus.getCollectionImageIds(mActivity);
                        final ArrayList<String> wishlistArray = CollectionStatus.getWishlistStatusNames(mActivity);
                        final ArrayList<Integer> wishlistImages = CollectionStatus.getWishlistImageIds(mActivity);
                        final FilterRuleCollection statusFilter = (FilterRuleCollection) ruleObject;

                        // The rule's current state expressed as display names, used as the popup's
                        // preselection.
                        ArrayList<String> selectedItems = statusFilter.getSelectedItemsList(mActivity, collectionArray, wishlistArray);
                        final String filterCollectionTitle = fragment.getString(R.string.collection_status_title);

                        // Ignores results whose title is not the collection status title, so a
                        // result from a different popup type cannot overwrite this rule.
                        filterHandler = new GamesFragment.FilterHandler() {
                            @Override
                            public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                                if (!filterCollectionTitle.equals(title)) {
                                    return null;
                                }
                                // The rule is changed in place. It is the same object held in
                                // viewObjects, so rebinding the row shows the new statuses.
                                statusFilter.updatedWithSelectedItemsList(selectedItems, collectionArray, wishlistArray);

                                notifyItemChanged(position);
                                updateResultCount();

                                return null;
                            }
                        };

                        AppUtils.showFilter(
                                mActivity,
                                fragment,
                                filterCollectionTitle,
                                collectionArray,
                                collectionImages,
                                collectionArray.get(2),
                                wishlistArray,
                                wishlistImages,
                                selectedItems,
                                fragment.getString(R.string.any),
                                true,
                                false,
                                0,
                                true,
                                true);
                    }
                    else if (object instanceof FilterRuleTag) {
                        FilterRuleTag tagRule = (FilterRuleTag) object;
                        // Negative mode is chosen the same way the row display chooses it: by
                        // whether the negative list is non-empty.
                        boolean isNegative = tagRule.getNegativeTags().size() > 0;

                        final Intent tagSelectorIntent = new Intent(mActivity, PopupActivity.class);

                        final Bundle intentArguments = new Bundle();
                        intentArguments.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
                        intentArguments.putBoolean("isEditor", false);
                        intentArguments.putBoolean("isFilterAnd", false);
                        intentArguments.putBoolean("isAdvanced", true);
                        intentArguments.putBoolean("isNegative", isNegative);
                        List<Tag> tags;
                        if (isNegative) {
                            tags = tagRule.getNegativeTags();
                        } else {
                            tags = tagRule.getPositiveTags();
                        }
                        // Copies the ids of the tags currently shown so the selector opens with
                        // them preselected.
                        long[] selectedTags = new long[tags.size()];
                        for (int i=0; i < tags.size(); i++) {
                            selectedTags[i] = tags.get(i).getId();
                        }
                        intentArguments.putLongArray("preselectedTagIds", selectedTags);

                        intentArguments.putString("tagType", "Personal");
                        intentArguments.putBoolean("isFilterPopup", true);

                        // Stored before the activity starts, because the result arrives later
                        // through handleTagSelection and carries no rule or position of its own.
                        editingTagRule = tagRule;
                        editingTagRulePosition = position;
                        tagSelectorIntent.putExtras(intentArguments);
                        // Request code ACTIVITY_RESULT_TAG_SELECTOR. The result comes back through handleTagSelection, which
                        // uses the rule and position stored just above.
                        fragment.startActivityForResult(tagSelectorIntent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
                    }
                }
            };

            statusHolder.mView.setOnClickListener(listener);
            statusHolder.selectButton.setOnClickListener(listener);
        }
        else if (holder instanceof FilterPlayCountViewHolder) {

            final FilterPlayCountViewHolder ruleHolder = (FilterPlayCountViewHolder) holder;

            final FilterRulePlay rule = (FilterRulePlay) this.viewObjects.get(position);

            // NONE and ANY ignore the count, so the count and "times" views are hidden. INVISIBLE
            // keeps their space so the row layout does not shift.
            if (rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_NONE || rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_ANY) {
                ruleHolder.playedCountLabel.setText(rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_NONE ? fragment.getString(R.string.not_played) : fragment.getString(R.string.played));
                ruleHolder.playedCountValue.setVisibility(View.INVISIBLE);
                ruleHolder.timesLabel.setVisibility(View.INVISIBLE);
            }
            else {
                // Any other rule type is labelled as "at least" if it equals
                // PLAY_RULE_TYPE_AT_LEAST and as "at most" otherwise.
                ruleHolder.playedCountLabel.setText(rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST ? fragment.getString(R.string.played_at_least_label) : fragment.getString(R.string.played_at_most_label));
                ruleHolder.playedCountValue.setText(String.format("%1$d", rule.getCountPlays()));
                ruleHolder.playedCountValue.setVisibility(View.VISIBLE);
                ruleHolder.timesLabel.setVisibility(View.VISIBLE);
            }

            ruleHolder.playedCountValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value alert starts from the current count and accepts every value. A
                    // null integer leaves the rule unchanged; otherwise the count is set, the row
                    // refreshed and the games recounted.
                    AppUtils.setValueAlert(mActivity, fragment.getString(R.string.set_play_count), rule.getCountPlays(), null, null,
                            new AppUtils.SetValueCallback() {
                                @Override
                                public boolean isValidValue(Integer integerValue, String stringValue, BigDecimal decimalValue) {
                                    return true;
                                }

                                @Override
                                public void setValue(Integer integerValue, String stringValue, BigDecimal decimalValue) {
                                    if (integerValue == null) return;
                                    rule.setCountPlays(integerValue);
                                    notifyItemChanged(position);
                                    updateResultCount();
                                }
                            }, null, null);
                }
            });

            // The players label shows "any" for no players, a name for one player, two names
            // joined by a comma, or "n selected" for three or more. A uuid that no longer resolves
            // to a Player is shown as "-".
            if (rule.getWithPlayerUuids().size() == 0) {
                ruleHolder.playersLabel.setText(fragment.getString(R.string.any_player_inline));
            }
            else {
                if (rule.getWithPlayerUuids().size() == 1) {
                    Player player = Player.getInstance(mActivity, rule.getWithPlayerUuids().get(0));
                    ruleHolder.playersLabel.setText(player != null ? player.getName() : "-");
                }
                else if (rule.getWithPlayerUuids().size() == 2) {
                    Player player1 = Player.getInstance(mActivity, rule.getWithPlayerUuids().get(0));
                    Player player2 = Player.getInstance(mActivity, rule.getWithPlayerUuids().get(1));
                    ruleHolder.playersLabel.setText(String.format(
                            "%1$s, %2$s",
                            player1 == null ? "-" : player1.getName(),
                            player2 == null ? "-" : player2.getName()));
                }
                else {
                    ruleHolder.playersLabel.setText(String.format(fragment.getString(R.string.n_selected), rule.getWithPlayerUuids().size()));
                }

                // Picks one of four icons from the AND and EXACT flags of the players rule.
                if (rule.getWithPlayerAnd()) {
                    if (rule.getWithPlayerExact()) {
                        ruleHolder.playersIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_players_exact_black));
                    } else {
                        ruleHolder.playersIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_players_all_black));
                    }
                } else {
                    if (rule.getWithPlayerExact()) {
                        ruleHolder.playersIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_players_only_black));
                    } else {
                        ruleHolder.playersIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_players_black));
                    }
                }
            }

            ruleHolder.playersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Convert player uuids >> ids
                    ArrayList<Long> resultIds = new ArrayList<>();
                    for (String uuid : rule.getWithPlayerUuids()) {
                        Player player = Player.getInstance(mActivity, uuid);
                        if (player != null) {
                            resultIds.add(player.getId());
                        }
                    }

                    // Prefills the selector with the rule's current players and its AND and EXACT
                    // flags.
                    FilterSettings settings = new FilterSettings();
                    settings.setExactPlayerFilter(rule.getWithPlayerExact());
                    settings.setAndPlayerFilter(rule.getWithPlayerAnd());
                    settings.setFilterActive(true);
                    settings.setFilteredPlayerIds(resultIds);

                    filterHandler = new GamesFragment.FilterHandler() {
                        @Override
                        public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                            // A null settings object means no selection came back, so the rule is
                            // left as it was.
                            if (settings == null) {
                                return null;
                            }
                            // The player list is replaced, not merged. Ids are resolved back to
                            // players, unknown ids are dropped, and the rest are sorted with plain
                            // String.compareTo on the names, so uppercase sorts before lowercase
                            // and the uuids are stored in that order.
                            rule.getWithPlayerUuids().clear();

                            List<Player> players = new ArrayList<>();
                            for (Long id : settings.getFilteredPlayerIds()) {
                                Player player = Player.getInstance(mActivity, id);
                                if (player != null) {
                                    players.add(player);
                                }
                            }

                            Collections.sort(players, new Comparator<Player>() {
                                @Override
                                public int compare(Player player1, Player player2) {
                                    return player1.getName().compareTo(player2.getName());
                                }
                            });

                            for (Player player : players) {
                                rule.getWithPlayerUuids().add(player.getUuid());
                            }

                            rule.setWithPlayerAnd(settings.isAndPlayerFilter());
                            rule.setWithPlayerExact(settings.isExactPlayerFilter());
                            notifyItemChanged(position);
                            updateResultCount();

                            return null;
                        }
                    };

                    AppUtils.showSelector(mActivity,
                            fragment,
                            AppUtils.SelectorType.PLAYERS,
                            null,
                            null,
                            resultIds, settings,
                            true, true, true);
                }
            });

            // With no dates, the period reads "any period". With no period title, or the
            // "specific" title, it shows a locale MEDIUM date range. Otherwise it shows the stored
            // title of the chosen period.
            if (rule.getFromDate() == null && rule.getToDate() == null) {
                ruleHolder.periodLabel.setText(fragment.getString(R.string.any_period_inline));
            }
            else if (rule.getFilterPeriodTitle() == null || fragment.getString(R.string.specific).equals(rule.getFilterPeriodTitle())) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                String labelText = String.format("%1$s - %2$s", dateFormat.format(rule.getFromDate()), dateFormat.format(rule.getToDate()));
                ruleHolder.periodLabel.setText(labelText);
            }
            else {
                ruleHolder.periodLabel.setText(rule.getFilterPeriodTitle());
            }

            ruleHolder.periodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The period selector is prefilled with all four period fields, and the
                    // handler copies all four back, so a preset title and its dates stay together.
                    FilterSettings settings = new FilterSettings();
                    settings.setPeriodSelectionFilter(rule.getPeriodSelection());
                    settings.setPeriodSelectionTitle(rule.getFilterPeriodTitle());
                    settings.setFilterFromDate(rule.getFromDate());
                    settings.setFilterToDate(rule.getToDate());

                    filterHandler = new GamesFragment.FilterHandler() {
                        @Override
                        public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                            if (settings == null) {
                                return null;
                            }

                            rule.setPeriodSelection(settings.getPeriodSelectionFilter());
                            rule.setFilterPeriodTitle(settings.getPeriodSelectionTitle());
                            rule.setFromDate(settings.getFilterFromDate());
                            rule.setToDate(settings.getFilterToDate());

                            notifyItemChanged(position);
                            updateResultCount();

                            return null;
                        }
                    };

                    AppUtils.showSelector(mActivity,
                            fragment,
                            AppUtils.SelectorType.PERIODS,
                            null,
                            null,
                            null, settings,
                            true, true, true);
                }
            });
        }
        else if (holder instanceof FilterPeriodViewHolder) {

            // The acquisition date row lets the rule build its own label, with "any period" as the
            // fallback text, and edits the rule through the same period selector flow as the play
            // count period.
            final FilterPeriodViewHolder ruleHolder = (FilterPeriodViewHolder) holder;

            final FilterRuleDatePurchased rule = (FilterRuleDatePurchased) this.viewObjects.get(position);

            ruleHolder.periodLabel.setText(rule.getLabel(mActivity, fragment.getString(R.string.any_period_inline)));

            ruleHolder.periodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterSettings settings = new FilterSettings();
                    settings.setPeriodSelectionFilter(rule.getPeriodSelection());
                    settings.setPeriodSelectionTitle(rule.getFilterPeriodTitle());
                    settings.setFilterFromDate(rule.getFromDate());
                    settings.setFilterToDate(rule.getToDate());

                    // A null settings object means no selection came back, so the rule keeps its
                    // dates.
                    filterHandler = new GamesFragment.FilterHandler() {
                        @Override
                        public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                            if (settings == null) {
                                return null;
                            }

                            rule.setPeriodSelection(settings.getPeriodSelectionFilter());
                            rule.setFilterPeriodTitle(settings.getPeriodSelectionTitle());
                            rule.setFromDate(settings.getFilterFromDate());
                            rule.setToDate(settings.getFilterToDate());

                            notifyItemChanged(position);
                            updateResultCount();

                            return null;
                        }
                    };

                    AppUtils.showSelector(mActivity,
                            fragment,
                            AppUtils.SelectorType.PERIODS,
                            null,
                            null,
                            null, settings,
                            true, true, true);
                }
            });

        }
        else if (holder instanceof FilterSimpleItemViewHolder) {
            FilterSimpleItemViewHolder itemHolder = (FilterSimpleItemViewHolder) holder;

            // Several rule kinds share this holder, so the branch is chosen from the row's view
            // type.
            int type = this.viewTypes.get(position);

            if (type == TYPE_PLAYER_COUNT) {

                final FilterRulePlayerCount rule = (FilterRulePlayerCount) this.viewObjects.get(position);

                // Reads the label through the filter's player count rule, which is the same object
                // constructItems put at this position.
                itemHolder.filterLabel.setText(filter.getPlayerCountRule().getLabel(mActivity, fragment.getString(R.string.any_player_count)));

                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<String> possibleItems = new ArrayList<>();
                        final ArrayList<Integer> possibleIds = new ArrayList<>();

                        // The options are 1 to 20 players. possibleIds holds the matching count at
                        // the same index, so index i stands for i + 1 players.
                        possibleItems.add(fragment.getString(R.string.one_player));
                        possibleIds.add(1);
                        for (int i = 2; i <= 20; i++) {
                            possibleItems.add(String.format(fragment.getString(R.string.n_players), i));
                            possibleIds.add(i);
                        }

                        // Preselects the labels whose count is in the rule; a null list means
                        // nothing is preselected.
                        List<Integer> selectedPlayerCounts = rule.getSupportedPlayerCounts();
                        ArrayList<String> selectedItems = new ArrayList<>();
                        if (selectedPlayerCounts != null) {
                            for (int i = 0; i < possibleIds.size(); i++) {
                                if (selectedPlayerCounts.contains(possibleIds.get(i))) {
                                    selectedItems.add(possibleItems.get(i));
                                }
                            }
                        }
                        final String filterPlayerCountTitle = fragment.getString(R.string.possible_number_of_players_title);

                        filterHandler = new GamesFragment.FilterHandler() {
                            @Override
                            public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                                if (!filterPlayerCountTitle.equals(title)) {
                                    return null;
                                }
                                // An empty selection clears the counts, and the rule keeps its
                                // list object. Otherwise labels map back to counts by index, which
                                // relies on each label string being distinct.
                                if (selectedItems.size() == 0) {
                                    rule.getSupportedPlayerCounts().clear();
                                } else {
                                    ArrayList<Integer> selectedIds = new ArrayList<>();
                                    for (int i = 0; i < possibleItems.size(); i++) {
                                        if (selectedItems.contains(possibleItems.get(i))) {
                                            selectedIds.add(possibleIds.get(i));
                                        }
                                    }
                                    rule.setSupportedPlayerCounts(selectedIds);
                                }
                                notifyItemChanged(position);
                                updateResultCount();

                                return null;
                            }
                        };

                        AppUtils.showFilter(
                                mActivity,
                                fragment,
                                filterPlayerCountTitle,
                                possibleItems,
                                null,
                                selectedItems,
                                fragment.getString(R.string.any),
                                true,
                                true,
                                0,
                                true,
                                true);
                    }
                });
            } else if (type == TYPE_PLAY_TIME) {
                final FilterRulePlayTime rule = (FilterRulePlayTime) this.viewObjects.get(position);

                itemHolder.filterLabel.setText(filter.getPlayTimeRule().getLabel(mActivity, fragment.getString(R.string.any_playing_time)));

                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds 13 playing time buckets. minMinutes and maxMinutes give each
                        // bucket's bounds at the same index, and the last bucket's upper bound,
                        // 1000, stands for "more than 6 hours".
                        ArrayList<String> possibleItems = new ArrayList<>();
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                        // "#.#" prints whole hours without a decimal and half hours with the
                        // locale's separator: 1.0 becomes "1" and 1.5 becomes "1.5" (or "1,5").
                        DecimalFormat df = new DecimalFormat("#.#", otherSymbols);
                        possibleItems.add(String.format(fragment.getString(R.string.less_than_n_minutes_inline), 15)); // 0-15 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_minutes), 15, 30)); // 15-30 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_minutes), 30, 45)); // 30-45 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_minutes), 45, 60)); // 45-60 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(1.0), df.format(1.5)));          // 60-90 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(1.5), df.format(2.0)));          // 90-120 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(2.0), df.format(2.5)));          // 120-150 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(2.5), df.format(3.0)));       // 150-180 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(3.0), df.format(3.5)));       // 180-210 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(3.5), df.format(4.0)));       // 210-240 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(4.0), df.format(5.0)));    // 240-300 min
                        possibleItems.add(String.format(fragment.getString(R.string.x_to_y_hours), df.format(5.0), df.format(6.0)));    // 300-360 min
                        possibleItems.add(String.format(fragment.getString(R.string.more_than_n_hours_inline), 6));

                        final List<Integer> minMinutes = Arrays.asList(0, 15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360);
                        final List<Integer> maxMinutes = Arrays.asList(15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360, 1000);

                        ArrayList<String> selectedItems = null;
                        // Preselects every bucket lying wholly inside the rule's range; min 30 and
                        // max 90 preselect 30-45, 45-60 and 60-90. A rule missing either bound
                        // preselects nothing.
                        if (rule.minPlayTime() != null && rule.maxPlayTime() != null) {
                            int filterMinPlayTime = rule.minPlayTime();
                            int filterMaxPlayTime = rule.maxPlayTime();
                            selectedItems = new ArrayList<>();
                            for (int i=0; i < possibleItems.size(); i++) {
                                if (minMinutes.get(i) >= filterMinPlayTime && maxMinutes.get(i) <= filterMaxPlayTime) {
                                    selectedItems.add(possibleItems.get(i));
                                }
                            }
                        }

                        final String filterPlayTimeTitle = fragment.getString(R.string.playing_time_title);
                        final ArrayList<String> possibleItemsCopy = possibleItems;

                        filterHandler = new GamesFragment.FilterHandler() {
                            @Override
                            public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                                if (!filterPlayTimeTitle.equals(title)) {
                                    return null;
                                }
                                // An empty selection removes both bounds, which means any playing
                                // time.
                                if (selectedItems.size() == 0) {
                                    rule.setMinPlayTime(null);
                                    rule.setMaxPlayTime(null);
                                } else {
                                    // The selection is stored as one span from the smallest
                                    // selected minimum to the largest selected maximum, so picking
                                    // "15-30" and "60-90" stores 15 to 90. Reopening the popup
                                    // then preselects the four buckets 15-30 through 60-90.
                                    int minTime = 100000;
                                    int maxTime = 0;
                                    for (int i=0; i < possibleItemsCopy.size(); i++) {
                                        if (selectedItems.contains(possibleItemsCopy.get(i))) {
                                            minTime = Math.min(minTime, minMinutes.get(i));
                                            maxTime = Math.max(maxTime, maxMinutes.get(i));
                                        }
                                    }
                                    rule.setMinPlayTime(minTime);
                                    rule.setMaxPlayTime(maxTime);
                                }
                                notifyItemChanged(position);
                                updateResultCount();

                                return null;
                            }
                        };

                        AppUtils.showFilter(
                                mActivity,
                                fragment,
                                filterPlayTimeTitle,
                                possibleItems,
                                null,
                                selectedItems,
                                fragment.getString(R.string.any),
                                true,
                                true,
                                0,
                                true,
                                true);
                    }
                });
            } else if (type == TYPE_MIN_AGE) {
                final FilterRuleAge rule = (FilterRuleAge) this.viewObjects.get(position);

                itemHolder.filterLabel.setText(filter.getAgeRule().getLabel(mActivity, fragment.getString(R.string.any_age)));

                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<String> possibleItems = new ArrayList<>();
                        // Age thresholds in ascending order; each label reads as "n and up".
                        final List<Integer> values = Arrays.asList(2, 3, 4, 5, 6, 8, 10, 12, 14, 16, 18, 21);
                        for (Integer value : values) {
                            possibleItems.add(String.format(fragment.getString(R.string.n_and_up), value));
                        }
                        ArrayList<String> selectedItems = null;
                        // Preselects only the threshold equal to the rule's minimum age. An age
                        // not in this list preselects nothing.
                        if (rule.minAge() != null) {
                            selectedItems = new ArrayList<>();
                            int minAge = rule.minAge();
                            for (int i=0; i<values.size(); i++) {
                                if (values.get(i) == minAge) {
                                    selectedItems.add(possibleItems.get(i));
                                }
                            }
                        }

                        final String filterMinAgeTitle = fragment.getString(R.string.suitable_from_age);
                        final ArrayList<String> possibleItemsCopy = possibleItems;
                        filterHandler = new GamesFragment.FilterHandler() {
                            @Override
                            public FilterDefinition handle(String title, ArrayList<String> selectedItems, FilterSettings settings) {
                                if (!filterMinAgeTitle.equals(title)) {
                                    return null;
                                }
                                if (selectedItems.size() == 0) {
                                    rule.setMinAge(null);
                                } else {
                                    // Takes the first selected threshold in list order. Since the
                                    // values ascend, that is the lowest age selected.
                                    int minAge = 100;
                                    for (int i=0; i<possibleItemsCopy.size(); i++) {
                                        if (selectedItems.contains(possibleItemsCopy.get(i))) {
                                            minAge = values.get(i);
                                            break;
                                        }
                                    }
                                    rule.setMinAge(minAge);
                                }
                                notifyItemChanged(position);
                                updateResultCount();

                                return null;
                            }
                        };

                        AppUtils.showFilter(
                                mActivity,
                                fragment,
                                filterMinAgeTitle,
                                possibleItems,
                                null,
                                selectedItems,
                                fragment.getString(R.string.any_age),
                                false,
                                false,
                                0,
                                true,
                                true);
                    }
                });
            } else if (isBggListType(type)) {
                // BGG list rows use the list click listener, which receives the rule, view type
                // and position needed to open the matching BGG list filter.
                FilterRuleBggList rule = (FilterRuleBggList) this.viewObjects.get(position);
                itemHolder.filterLabel.setText(rule.getFullActiveFilterText(mActivity));
                itemHolder.mView.setOnClickListener(new FilterAdvancedBggListClickListener(this, rule, type, position));
            } else {
                // The remaining simple rows are year published, BGG minimum age, the three BGG
                // player counts, rating, weight, language, classification and primary publishers,
                // and each holds a BggFilterRule.
                BggFilterRule rule = (BggFilterRule) this.viewObjects.get(position);
                itemHolder.filterLabel.setText(rule.getFullActiveFilterText(mActivity));
                itemHolder.mView.setOnClickListener(new FilterAdvancedRuleClickListener(this, rule, type, position));
            }
        }
    }

    /**
     * Makes the tapped radio button the only checked one and writes the matching game type into
     * the filter.
     */
    private void selectGameType(FilterGameTypeViewHolder holder, CompoundButton button) {
        int id = button.getId();
        // The other three buttons are unchecked by hand, so only one stays checked. Their own
        // listeners ignore the unchecked events.
        if (holder.gameTypeAny != button) {
            holder.gameTypeAny.setChecked(false);
        }
        if (holder.gameTypeBase != button) {
            holder.gameTypeBase.setChecked(false);
        }
        if (holder.gameTypeExpansion != button) {
            holder.gameTypeExpansion.setChecked(false);
        }
        if (holder.gameTypeExpansionOnly != button) {
            holder.gameTypeExpansionOnly.setChecked(false);
        }

        // Maps the button's view id to a game type; an id outside the four leaves the filter
        // unchanged.
        if (id == R.id.gameTypeAny) {
            filter.setGameType(FilterDefinition.GAME_TYPE_ANY);
        }
        else if (id == R.id.gameTypeBase) {
            filter.setGameType(FilterDefinition.GAME_TYPE_BASE);
        }
        else if (id == R.id.gameTypeExpansion) {
            filter.setGameType(FilterDefinition.GAME_TYPE_EXPANSION);
        }
        else if (id == R.id.gameTypeExpansionOnly) {
            filter.setGameType(FilterDefinition.GAME_TYPE_EXPANSION_ONLY);
        }
        // Only the count is refreshed; the row itself is not rebound because its buttons already
        // show the choice.
        updateResultCount();
    }

    /**
     * Appends a section for a group of BGG list rules: a header titled from the first rule, then
     * each rule, with plain AND separators between rules. It returns the position of the first
     * rule row when typeForRules equals the requested type, and 0 otherwise.
     */
    private int addConstructedItems(
            List<Integer> viewTypes,
            List<Object> viewObjects,
            int initialIndex,
            List<FilterRuleBggList> listRules,
            int typeForRules,
            int imageResId) {
        if (!listRules.isEmpty()) {
            viewTypes.add(TYPE_SECTION_HEADER);
            viewObjects.add(new HeaderInfo(listRules.get(0).getTitle(mActivity), imageResId));

            // The section header has just been added, so the list size is the index the first rule
            // row is about to take. With the header at 0 and this section header at 1, that index
            // is 2.
            int newInitialIndex = 0;
            if (initialIndex == typeForRules) {
                newInitialIndex = viewTypes.size();
            }
            viewTypes.add(typeForRules);
            viewObjects.add(listRules.get(0));
            for (int i=1; i < listRules.size(); i++) {
                viewTypes.add(TYPE_SEPARATOR);
                // List separators never negate, so they read "and".
                viewObjects.add(false);
                viewTypes.add(typeForRules);
                viewObjects.add(listRules.get(i));
            }
            return newInitialIndex;
        }
        // An empty group adds no rows and reports 0, which the caller's Math.max ignores.
        return 0;
    }

    /**
     * Same as addConstructedItems for a section holding one rule. A null rule adds nothing and
     * reports 0.
     */
    private int addConstructedItem(
            List<Integer> viewTypes,
            List<Object> viewObjects,
            int initialIndex,
            BggFilterRule rule,
            int typeForRule,
            int imageResId) {
        if (rule != null) {
            viewTypes.add(TYPE_SECTION_HEADER);
            viewObjects.add(new HeaderInfo(rule.getTitle(mActivity), imageResId));
            int newInitialIndex = 0;
            if (initialIndex == typeForRule) {
                newInitialIndex = viewTypes.size();
            }
            viewTypes.add(typeForRule);
            viewObjects.add(rule);
            return newInitialIndex;
        }
        return 0;
    }

    /**
     * Builds the row lists from the filter in a fixed section order, ending with the footer.
     * initialIndex is a view type, not a position: the method returns the position of the first
     * rule row of that type's section, or 0 when no such section exists, since position 0 is
     * always the header.
     */
    private int constructItems(boolean saveViews, int initialIndex) {
        List<Integer> newViewTypes = new ArrayList<>();
        List<Object> newViewObjects = new ArrayList<>();

        newViewTypes.add(TYPE_HEADER);
        // The header and footer rows carry placeholder strings; they only keep both lists the same
        // length.
        newViewObjects.add("Header");

        int newInitialIndex = 0;
        // The game type section appears when the user has enabled it or when the filter already
        // restricts the type.
        if (gameTypeFilterEnabled || filter.getGameType() > 0) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.game_type), R.drawable.small_gametype_black));
            if (initialIndex == TYPE_GAME_TYPE) {
                newInitialIndex = newViewTypes.size();
            }
            newViewTypes.add(TYPE_GAME_TYPE);
            // The bound row reads the type from the filter directly; this Integer only fills the
            // slot.
            newViewObjects.add(filter.getGameType());
        }

        if (filter.getDatePurchasedRule() != null) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.acquisition_date), R.drawable.small_purchase_date_black));
            if (initialIndex == TYPE_ACQUISITION_DATE) {
                newInitialIndex = newViewTypes.size();
            }
            newViewTypes.add(TYPE_ACQUISITION_DATE);
            newViewObjects.add(filter.getDatePurchasedRule());
        }

        // Collection status rules: the first rule has no separator, and each later rule is
        // preceded by a separator carrying that rule's negation flag.
        if (!filter.getCollectionRulesAnd().isEmpty()) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.collection_status_header), R.drawable.small_collectionstatus_black));
            if (initialIndex == TYPE_COLLECTION_STATUS) {
                newInitialIndex = newViewTypes.size();
            }

            newViewTypes.add(TYPE_COLLECTION_STATUS);
            newViewObjects.add(filter.getCollectionRulesAnd().get(0));
            for (int i=1; i<filter.getCollectionRulesAnd().size(); i++) {
                newViewTypes.add(TYPE_SEPARATOR);
                newViewObjects.add(filter.getCollectionRulesAnd().get(i).isNegation());
                newViewTypes.add(TYPE_COLLECTION_STATUS);
                newViewObjects.add(filter.getCollectionRulesAnd().get(i));
            }
        }

        if (!filter.getTagRulesAnd().isEmpty()) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.tags), R.drawable.small_tags_and_black));
            if (initialIndex == TYPE_TAGS) {
                newInitialIndex = newViewTypes.size();
            }

            newViewTypes.add(TYPE_TAGS);
            newViewObjects.add(filter.getTagRulesAnd().get(0));
            for (int i=1; i<filter.getTagRulesAnd().size(); i++) {
                newViewTypes.add(TYPE_SEPARATOR);
                // Tag separators never negate.
                newViewObjects.add(false);
                newViewTypes.add(TYPE_TAGS);
                newViewObjects.add(filter.getTagRulesAnd().get(i));
            }
        }

        if (!filter.getPlayRulesAnd().isEmpty()) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.play_count_title), R.drawable.small_plays_black));
            // 14 equals TYPE_PLAY_COUNT.
            if (initialIndex == 14) {
                newInitialIndex = newViewTypes.size();
            }

            newViewTypes.add(TYPE_PLAY_COUNT);
            newViewObjects.add(filter.getPlayRulesAnd().get(0));
            for (int i=1; i<filter.getPlayRulesAnd().size(); i++) {
                newViewTypes.add(TYPE_SEPARATOR);
                newViewObjects.add(false);
                newViewTypes.add(TYPE_PLAY_COUNT);
                newViewObjects.add(filter.getPlayRulesAnd().get(i));
            }
        }

        // Each view type occurs in at most one section, so at most one section reports a non-zero
        // position and Math.max keeps it.
        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBggYearPublishedRule(), TYPE_YEAR_PUBLISHED, R.drawable.small_publish_date_black));

        if (filter.getPlayTimeRule() != null) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.playing_time_title), R.drawable.small_time_black));
            if (initialIndex == TYPE_PLAY_TIME) {
                newInitialIndex = newViewTypes.size();
            }
            newViewTypes.add(TYPE_PLAY_TIME);
            newViewObjects.add(filter.getPlayTimeRule());
        }

        if (filter.getAgeRule() != null) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.suitable_from_age), R.drawable.small_playerage_black));
            if (initialIndex == TYPE_MIN_AGE) {
                newInitialIndex = newViewTypes.size();
            }
            newViewTypes.add(TYPE_MIN_AGE);
            newViewObjects.add(filter.getAgeRule());
        }

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBggMinAgeRule(), TYPE_BGG_MIN_AGE, R.drawable.small_playerage_black));

        if (filter.getPlayerCountRule() != null) {
            newViewTypes.add(TYPE_SECTION_HEADER);
            newViewObjects.add(new HeaderInfo(fragment.getString(R.string.possible_number_of_players_title), R.drawable.small_playercount_black));
            if (initialIndex == TYPE_PLAYER_COUNT) {
                newInitialIndex = newViewTypes.size();
            }
            newViewTypes.add(TYPE_PLAYER_COUNT);
            newViewObjects.add(filter.getPlayerCountRule());
        }

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getPublishedPlayerCountRule(), TYPE_PLAYER_COUNT_OFFICIAL, R.drawable.small_playercount_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getRecommendedPlayerCountRule(), TYPE_PLAYER_COUNT_RECOMMENDED, R.drawable.small_playercount_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBestPlayerCountRule(), TYPE_PLAYER_COUNT_BEST, R.drawable.small_playercount_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBggRatingRule(), TYPE_RATING, R.drawable.small_rating_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBggWeightRule(), TYPE_WEIGHT, R.drawable.small_weight_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBggLanguageRule(), TYPE_LANGUAGE, R.drawable.small_language_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filter.getBggTypeRule(), TYPE_CLASSIFICATION, R.drawable.small_classification_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItems(newViewTypes, newViewObjects, initialIndex, filter.getDesignerRulesAnd(), TYPE_DESIGNERS, R.drawable.small_lightbulb_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItems(newViewTypes, newViewObjects, initialIndex, filter.getArtistRulesAnd(), TYPE_ARTISTS, R.drawable.small_artist_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItems(newViewTypes, newViewObjects, initialIndex, filter.getPublisherRulesAnd(),TYPE_PUBLISHERS, R.drawable.small_publisher_black));

        // Primary publishers are stored as a list, but only its first rule is shown, as a
        // single-rule section.
        BggFilterRule filterPrimaryPublishersRule = filter.getPrimaryPublishersRule().isEmpty() ?
                null :
                filter.getPrimaryPublishersRule().get(0);
        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItem(newViewTypes, newViewObjects, initialIndex, filterPrimaryPublishersRule, TYPE_PRIMARY_PUBLISHERS, R.drawable.small_publisher_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItems(newViewTypes, newViewObjects, initialIndex, filter.getCategoryRulesAnd(), TYPE_CATEGORIES, R.drawable.small_category_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItems(newViewTypes, newViewObjects, initialIndex, filter.getMechanicRulesAnd(), TYPE_MECHANICS, R.drawable.small_mechanic_black));

        newInitialIndex = Math.max(
                newInitialIndex,
                addConstructedItems(newViewTypes, newViewObjects, initialIndex, filter.getFamilyRulesAnd(), TYPE_FAMILIES, R.drawable.small_family_black));

        // Footer
        newViewTypes.add(TYPE_FOOTER);
        newViewObjects.add("Footer");

        // With saveViews false the lists are built only to find a position, and the live lists are
        // left for the next getItemCount to replace.
        if (saveViews) {
            viewTypes = newViewTypes;
            viewObjects = newViewObjects;
        }
        return newInitialIndex;
    }

    /**
     * Applies the tag selector's result to the rule saved when the selector was opened. Both tag
     * lists are cleared, and every id goes into the negative or the positive list according to
     * isNegative, so the rule ends up with tags on one side only.
     */
    public void handleTagSelection(List<Long> selectedIds, boolean isNegative) {
        // No tag edit is in progress, so the result is ignored.
        if (this.editingTagRule == null) return;
        this.editingTagRule.getPositiveTags().clear();
        this.editingTagRule.getNegativeTags().clear();
        for (Long id : selectedIds) {
            Tag newTag = Tag.getInstance(mActivity, id);
            if (isNegative) {
                this.editingTagRule.getNegativeTags().add(newTag);
            } else {
                this.editingTagRule.getPositiveTags().add(newTag);
            }
        }
        // Refreshes the row saved when the selector was opened.
        notifyItemChanged(this.editingTagRulePosition);
        updateResultCount();
    }

    /**
     * Rebuilds the edited BGG rule from the JSON returned by the filter screen and puts it into
     * the filter in place of the old one. The row saved by showBggFilterPopup is then refreshed
     * and the games recounted.
     */
    public void handleBggFilterUpdate(FilterRule.FilterType filterType, JSONObject json) {
        // No BGG edit is in progress, so the result is ignored.
        if (editingBggRule == null) {
            return;
        }
        try {
            // The slot for a player count rule is chosen from the type read back from the JSON,
            // not from the row that was tapped.
            if (filterType == FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED) {
                FilterRuleBggPlayerCount newRule = new FilterRuleBggPlayerCount();
                newRule.fillInstance(json);
                if (newRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.published) {
                    filter.setPublishedPlayerCountRule(newRule);
                } else if (newRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.recommended) {
                    filter.setRecommendedPlayerCountRule(newRule);
                } else if (newRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.best) {
                    filter.setBestPlayerCountRule(newRule);
                }
            } else if (filterType == FilterRule.FilterType.BGG_FILTER_MIN_AGE) {
                FilterRuleBggMinAge newRule = new FilterRuleBggMinAge();
                newRule.fillInstance(json);
                filter.setBggMinAgeRule(newRule);
            } else if (filterType == FilterRule.FilterType.BGG_FILTER_WEIGHT) {
                FilterRuleBggWeight newRule = new FilterRuleBggWeight();
                newRule.fillInstance(json);
                filter.setBggWeightRule(newRule);
            } else if (filterType == FilterRule.FilterType.BGG_FILTER_BGG_RATING) {
                FilterRuleBggRating newRule = new FilterRuleBggRating();
                newRule.fillInstance(json);
                filter.setBggRatingRule(newRule);
            } else if (filterType == FilterRule.FilterType.BGG_FILTER_YEAR) {
                FilterRuleBggYearPublished newRule = new FilterRuleBggYearPublished();
                newRule.fillInstance(json);
                filter.setBggYearPublishedRule(newRule);
            } else if (filterType == FilterRule.FilterType.BGG_FILTER_LANGUAGE) {
                FilterRuleBggLanguage newRule = new FilterRuleBggLanguage();
                newRule.fillInstance(json);
                filter.setBggLanguageRule(newRule);
            } else if (filterType == FilterRule.FilterType.BGG_FILTER_GAME_TYPE) {
                FilterRuleBggType newRule = new FilterRuleBggType();
                newRule.fillInstance(json);
                filter.setBggTypeRule(newRule);
            } else if (FilterRule.isListFilter(filterType)) {
                FilterRuleBggList.BggFilterListType filterListType = FilterRule.filterListTypeForFilterType(filterType);
                List<FilterRuleBggList> listRules = filter.filterRulesForType(filterListType, false);
                // If the list has become shorter than the saved index, the method returns without
                // replacing anything or refreshing the row.
                if (listRules.size() <= editingBggListRuleIndex) {
                    return;
                }
                FilterRuleBggList newRule = new FilterRuleBggList();
                newRule.fillInstance(json);
                // Replaces the element at the saved index and writes the list back for that list
                // type.
                listRules.set(editingBggListRuleIndex, newRule);
                filter.setFilterRulesForType(listRules, filterListType);
            }
        } catch (Exception e) {
        }
        notifyItemChanged(editingBggRulePosition);
        updateResultCount();
    }

    /**
     * Passes a list, selector or period popup result to the handler of the last popup opened from
     * this adapter; with no handler set, the result is dropped.
     */
    public void handleFilterUpdate(String title, ArrayList<String> selectedItems, FilterSettings settings) {
        if (filterHandler != null) {
            this.filterHandler.handle(title, selectedItems, settings);
        }
    }


    /**
     * inflate with a non-null root attaches the new chip to the container, so it is read back as
     * the container's last child.
     */
    private void addStatusItemToContainer(LayoutInflater inflater, FlexboxLayout container, String label, Boolean showOrLabel, int imageResourceId) {
        inflater.inflate(R.layout.collection_status_item, container);

        View newView = container.getChildAt(container.getChildCount() - 1);
        TextView statusLabel = (TextView) newView.findViewById(R.id.statusLabel);
        TextView orLabel = (TextView) newView.findViewById(R.id.orLabel);
        ImageView statusIcon = (ImageView) newView.findViewById(R.id.statusIcon);

        statusLabel.setText(label);

        // The first chip hides its "or" label, and later chips show it.
        orLabel.setVisibility(showOrLabel ? View.VISIBLE : View.GONE);
        // An image resource id of 0 means the chip has no icon.
        if (imageResourceId == 0) {
            statusIcon.setVisibility(View.GONE);
        }
        else {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, imageResourceId));
        }
    }

    /**
     * Appends a tag chip the same way; a null prefix hides the "or" label view.
     */
    private void addTagItemToContainer(LayoutInflater inflater, FlexboxLayout container, String label, String orLabel) {
        inflater.inflate(R.layout.tag_view, container);

        View newView = container.getChildAt(container.getChildCount() - 1);
        TextView tagLabel = (TextView) newView.findViewById(R.id.filterBarItemLabel);
        TextView orLabelView = (TextView) newView.findViewById(R.id.orLabel);

        tagLabel.setText(label);
        if (orLabel == null) {
            orLabelView.setVisibility(View.GONE);
        }
        else {
            orLabelView.setVisibility(View.VISIBLE);
            orLabelView.setText(orLabel);
        }
    }

    /**
     * Adds the chip or chips for one collection status if the rule includes it. It returns true
     * once any chip has been added, so the caller can pass the flag on to the next status.
     */
    private boolean addStatus(Activity activity,
                                 LayoutInflater inflater,
                                 FlexboxLayout container,
                                 FilterRuleCollection rule,
                                 CollectionStatus.CollectionStatusType status,
                                 CollectionStatus.CollectionWishlistStatus wishlistStatus,
                                 boolean firstStatusAdded) {
        if (rule.hasStatus(status)) {
            // A wishlist status with specific wishlist levels chosen gets one chip per level
            // instead of one generic wishlist chip.
            if (status == CollectionStatus.CollectionStatusType.statusWishlist &&
                    rule.getSelectedWishlistStatuses().size() > 0) {
                for (Integer identifier: rule.getSelectedWishlistStatuses()) {
                    CollectionStatus.CollectionWishlistStatus specificWishlistStatus =
                            CollectionStatus.wishlistIdentifierForStatus(identifier);
                    addStatusItemToContainer(
                            inflater,
                            container,
                            CollectionStatus.stringForWishlistStatus(activity, specificWishlistStatus),
                            firstStatusAdded,
                            CollectionStatus.imageIdForStatus(activity, status, specificWishlistStatus, true, false));
                    // Every level chip after the first shows "or".
                    firstStatusAdded = true;
                }
            }
            else {
                addStatusItemToContainer(
                        inflater,
                        container,
                        CollectionStatus.stringForStatus(activity, status),
                        firstStatusAdded,
                        CollectionStatus.imageIdForStatus(activity, status, wishlistStatus, true, false));
            }
            return true;
        }
        // Nothing was added, so the incoming flag is passed on unchanged.
        return firstStatusAdded;
    }

    /**
     * Removes the rule shown at a position from the filter and reports the row removal. Positions
     * beyond the list are ignored.
     */
    public void deleteRow(int position) {
        if (position >= viewTypes.size()) return;

        Object object = this.viewObjects.get(position);
        Integer type = this.viewTypes.get(position);
        if (type == null) {
            return;
        }

        // Resetting to ANY and clearing the flag means constructItems stops emitting the game type
        // section.
        if (type == TYPE_GAME_TYPE) {
            filter.setGameType(FilterDefinition.GAME_TYPE_ANY);
            this.gameTypeFilterEnabled = false;
        }
        else if (type == TYPE_COLLECTION_STATUS) {
            // If the object is not in the collection list, nothing changes and no removal is
            // reported.
            if (!filter.getCollectionRulesAnd().remove(object)) {
                return;
            }
            // The collection section must not start with a negated rule. For example, with rules
            // [A, NOT B], deleting A leaves [NOT B], so a plain rule is put in front to give [any,
            // NOT B]. The row count stays the same, so only the row is refreshed.
            if (filter.getCollectionRulesAnd().size() > 0 && filter.getCollectionRulesAnd().get(0).isNegation()) {
                filter.getCollectionRulesAnd().add(0, new FilterRuleCollection());
                notifyItemChanged(position);
                updateResultCount();
                return;
            }
        }
        else if (type == TYPE_TAGS) {
            filter.getTagRulesAnd().remove(object);
        }
        else if (type == TYPE_PLAY_COUNT) {
            filter.getPlayRulesAnd().remove(object);
        }
        else if (type == 15) {
            filter.setPlayerCountRule(null);
        }
        else if (type == 16) {
            filter.setPlayTimeRule(null);
        }
        else if (type == 17) {
            filter.setAgeRule(null);
        }
        else if (type == TYPE_ACQUISITION_DATE) {
            filter.setDatePurchasedRule(null);
        }
        else if (isBggListType(type)) {
            // Exactly one of these type checks matches, and it removes the rule from its own list.
            if (type == TYPE_DESIGNERS) {
                filter.getDesignerRulesAnd().remove(object);
            }
            if (type == TYPE_ARTISTS) {
                filter.getArtistRulesAnd().remove(object);
            }
            if (type == TYPE_PUBLISHERS) {
                filter.getPublisherRulesAnd().remove(object);
            }
            if (type == TYPE_CATEGORIES) {
                filter.getCategoryRulesAnd().remove(object);
            }
            if (type == TYPE_MECHANICS) {
                filter.getMechanicRulesAnd().remove(object);
            }
            if (type == TYPE_FAMILIES) {
                filter.getFamilyRulesAnd().remove(object);
            }
        }
        else if (type == TYPE_BGG_MIN_AGE) {
            filter.setBggMinAgeRule(null);
        }
        else if (type == TYPE_PLAYER_COUNT_OFFICIAL) {
            filter.setPublishedPlayerCountRule(null);
        }
        else if (type == TYPE_PLAYER_COUNT_RECOMMENDED) {
            filter.setRecommendedPlayerCountRule(null);
        }
        else if (type == TYPE_PLAYER_COUNT_BEST) {
            filter.setBestPlayerCountRule(null);
        }
        else if (type == TYPE_YEAR_PUBLISHED) {
            filter.setBggYearPublishedRule(null);
        }
        else if (type == TYPE_RATING) {
            filter.setBggRatingRule(null);
        }
        else if (type == TYPE_WEIGHT) {
            filter.setBggWeightRule(null);
        }
        else if (type == TYPE_CLASSIFICATION) {
            filter.setBggTypeRule(null);
        }
        else if (type == TYPE_LANGUAGE) {
            filter.setBggLanguageRule(null);
        }
        else if (type == TYPE_PRIMARY_PUBLISHERS) {
            filter.setPrimaryPublishersRule(Collections.EMPTY_LIST);
        }

        // The rebuilt list is two rows shorter: the rule row and the section header or separator
        // tied to it. The removed range is reported as the row above the deleted one plus the
        // deleted row.
        notifyItemRangeRemoved(position-1, 2);
        updateResultCount();
    }

    /**
     * Only the game type row and rows holding a FilterRule can be deleted; header, footer, section
     * header and separator rows cannot.
     */
    public boolean canRowBeDeleted(int position) {
        if (position >= this.viewObjects.size()) return false;

        Object object = this.viewObjects.get(position);
        Integer type = this.viewTypes.get(position);
        if (type == null) {
            return false;
        }
        return type == TYPE_GAME_TYPE || object instanceof  FilterRule;
    }

    /**
     * Adds the rule chosen from the add-rule menu to the filter and reports the new rows. Adding
     * the game type section when it is already shown does nothing besides the recount.
     */
    public void handleAddRule(MenuItem item) {
        if (item.getItemId() == R.id.menu_game_type) {
            // The game type section is added only when it is neither enabled nor already
            // restricting the type.
            if (!gameTypeFilterEnabled && filter.getGameType() == FilterDefinition.GAME_TYPE_ANY) {
                this.gameTypeFilterEnabled = true;
                reconstructItems(TYPE_GAME_TYPE);
            }
        }
        else if (item.getItemId() == R.id.menu_having_status) {
            addCollectionRule(false);
        }
        else if (item.getItemId() == R.id.menu_not_having_status) {
            addCollectionRule(true);
        }
        else if (item.getItemId() == R.id.menu_having_tags) {
            addTagRule();
        }
        else if (item.getItemId() == R.id.menu_played_with_players) {
            addPlayCountRule(FilterRulePlay.PLAY_RULE_TYPE_ANY);
        }
        else if (item.getItemId() == R.id.menu_not_played_with_players) {
            addPlayCountRule(FilterRulePlay.PLAY_RULE_TYPE_NONE);
        }
        else if (item.getItemId() == R.id.menu_minimum_play_count) {
            addPlayCountRule(FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST);
        }
        else if (item.getItemId() == R.id.menu_maximum_play_count) {
            addPlayCountRule(FilterRulePlay.PLAY_RULE_TYPE_AT_MOST);
        }
        else if (item.getItemId() == R.id.menu_player_count) {
            filter.setPlayerCountRule(new FilterRulePlayerCount());
            reconstructItems(TYPE_PLAYER_COUNT);
        }
        else if (item.getItemId() == R.id.menu_playing_time) {
            filter.setPlayTimeRule(new FilterRulePlayTime());
            reconstructItems(TYPE_PLAY_TIME);
        }
        else if (item.getItemId() == R.id.menu_minimum_age) {
            filter.setAgeRule(new FilterRuleAge());
            reconstructItems(TYPE_MIN_AGE);
        }
        else if (item.getItemId() == R.id.menu_acquisition_date) {
            filter.setDatePurchasedRule(new FilterRuleDatePurchased());
            reconstructItems(TYPE_ACQUISITION_DATE);
        }
        else if (item.getItemId() == R.id.menu_year_published) {
            filter.setBggYearPublishedRule(new FilterRuleBggYearPublished());
            reconstructItems(TYPE_YEAR_PUBLISHED);
        }
        else if (item.getItemId() == R.id.menu_minimum_age_bgg) {
            filter.setBggMinAgeRule(new FilterRuleBggMinAge());
            reconstructItems(TYPE_BGG_MIN_AGE);
        }
        else if (item.getItemId() == R.id.menu_player_count_published) {
            FilterRuleBggPlayerCount newRule = new FilterRuleBggPlayerCount();
            newRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.published);
            filter.setPublishedPlayerCountRule(newRule);
            reconstructItems(TYPE_PLAYER_COUNT_OFFICIAL);
        }
        else if (item.getItemId() == R.id.menu_player_count_recommended) {
            FilterRuleBggPlayerCount newRule = new FilterRuleBggPlayerCount();
            newRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.recommended);
            filter.setRecommendedPlayerCountRule(newRule);
            reconstructItems(TYPE_PLAYER_COUNT_RECOMMENDED);
        }
        else if (item.getItemId() == R.id.menu_player_count_best) {
            FilterRuleBggPlayerCount newRule = new FilterRuleBggPlayerCount();
            newRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.best);
            filter.setBestPlayerCountRule(newRule);
            reconstructItems(TYPE_PLAYER_COUNT_BEST);
        }
        else if (item.getItemId() == R.id.menu_rating_rank) {
            filter.setBggRatingRule(new FilterRuleBggRating());
            reconstructItems(TYPE_RATING);
        }
        else if (item.getItemId() == R.id.menu_weight) {
            filter.setBggWeightRule(new FilterRuleBggWeight());
            reconstructItems(TYPE_WEIGHT);
        }
        else if (item.getItemId() == R.id.menu_language) {
            filter.setBggLanguageRule(new FilterRuleBggLanguage());
            reconstructItems(TYPE_LANGUAGE);
        }
        else if (item.getItemId() == R.id.menu_classification) {
            filter.setBggTypeRule(new FilterRuleBggType());
            reconstructItems(TYPE_CLASSIFICATION);
        }
        else if (item.getItemId() == R.id.menu_designer) {
            addBggListRule(TYPE_DESIGNERS, FilterRuleBggList.BggFilterListType.designer, filter.getDesignerRulesAnd());
        }
        else if (item.getItemId() == R.id.menu_artist) {
            addBggListRule(TYPE_ARTISTS, FilterRuleBggList.BggFilterListType.artist, filter.getArtistRulesAnd());
        }
        else if (item.getItemId() == R.id.menu_publisher) {
            addBggListRule(TYPE_PUBLISHERS, FilterRuleBggList.BggFilterListType.publisher, filter.getPublisherRulesAnd());
        }
        else if (item.getItemId() == R.id.menu_primary_publisher) {
            // At most one primary publisher rule is allowed; a second request returns at once and
            // skips the recount.
            if (!filter.getPrimaryPublishersRule().isEmpty()) {
                return;
            }

            FilterRuleBggList newRule = new FilterRuleBggList();
            newRule.setFilterType(FilterRuleBggList.BggFilterListType.primaryPublisher);
            filter.getPrimaryPublishersRule().add(newRule);
            reconstructItems(TYPE_PRIMARY_PUBLISHERS);
        }
        else if (item.getItemId() == R.id.menu_category) {
            addBggListRule(TYPE_CATEGORIES, FilterRuleBggList.BggFilterListType.category, filter.getCategoryRulesAnd());
        }
        else if (item.getItemId() == R.id.menu_mechanic) {
            addBggListRule(TYPE_MECHANICS, FilterRuleBggList.BggFilterListType.mechanic, filter.getMechanicRulesAnd());
        }
        else if (item.getItemId() == R.id.menu_family) {
            addBggListRule(TYPE_FAMILIES, FilterRuleBggList.BggFilterListType.family, filter.getFamilyRulesAnd());
        }

        // Recounts for every menu choice except the early return above.
        updateResultCount();
    }

    /**
     * Finds where the newly added single-rule section landed and reports its two new rows: the
     * section header and the rule row. If the section cannot be found, the whole list is
     * refreshed.
     */
    private void reconstructItems(int selectedType) {
        int newInitialIndex = constructItems(false, selectedType);
        if (newInitialIndex == 0) {
            this.notifyDataSetChanged();
            return;
        }
        // With the new rule row at position 4, rows 3 and 4 are reported as inserted, and position
        // 6, two rows past the new rule, is requested as the scroll target.
        this.notifyItemRangeInserted(newInitialIndex-1, 2);
        mRecyclerView.scrollToPosition(newInitialIndex + 2);
    }

    /**
     * Appends a collection status rule and reports the inserted rows. A negated rule in an empty
     * section gets a plain rule put in front of it, so the section never starts with a negation.
     */
    private void addCollectionRule(boolean negated) {
        int previousSize = filter.getCollectionRulesAnd().size();
        FilterRuleCollection newRule = new FilterRuleCollection();
        newRule.setNegation(negated);
        filter.addCollectionRuleAnd(newRule);

        if (previousSize == 0 && negated) {
            filter.getCollectionRulesAnd().add(0, new FilterRuleCollection());
        }
        int newInitialIndex = constructItems(false, TYPE_COLLECTION_STATUS);
        if (newInitialIndex == 0) {
            this.notifyDataSetChanged();
            return;
        }
        if (previousSize == 0) {
            if (negated) {
                // Empty section plus negated rule: section header, plain rule, separator and
                // negated rule make four rows starting at the section header.
                this.notifyItemRangeInserted(newInitialIndex - 1, 4);
            }
            else {
                this.notifyItemRangeInserted(newInitialIndex - 1, 2);
            }
        } else {
            // Rule rows in a section sit at n, n+2, n+4 and so on, so the new separator lands at n
            // + 2 * previousSize - 1. For example, with n = 2 and one earlier rule, the separator
            // and rule are at 3 and 4.
            this.notifyItemRangeInserted(newInitialIndex + previousSize + previousSize - 1, 2);
        }
        // The scroll target is the first rule's position plus 2 plus the earlier count; with n = 2
        // and one earlier rule, that is 5.
        mRecyclerView.scrollToPosition(newInitialIndex + 2 + previousSize);
    }

    /**
     * Appends an empty tag rule and reports its rows, using the same position arithmetic as
     * addCollectionRule.
     */
    private void addTagRule() {
        int previousSize = filter.getTagRulesAnd().size();
        FilterRuleTag newRule = new FilterRuleTag();
        filter.addTagRulesAnd(newRule);

        int newInitialIndex = constructItems(false, TYPE_TAGS);
        if (newInitialIndex == 0) {
            this.notifyDataSetChanged();
            return;
        }
        if (previousSize == 0) {
            this.notifyItemRangeInserted(newInitialIndex-1, 2);
        } else {
            this.notifyItemRangeInserted(newInitialIndex + previousSize + previousSize - 1, 2);
        }
        mRecyclerView.scrollToPosition(newInitialIndex + 2 + previousSize);
    }

    /**
     * Appends a play count rule of the given type with a starting count: 0 for not played, 1 for
     * played, and the class defaults for at least and at most.
     */
    private void addPlayCountRule(int rule) {
        int previousSize = filter.getPlayRulesAnd().size();
        FilterRulePlay newRule = new FilterRulePlay();
        newRule.setRuleType(rule);

        if (rule == FilterRulePlay.PLAY_RULE_TYPE_NONE) {
            newRule.setCountPlays(0);
        }
        else if (rule == FilterRulePlay.PLAY_RULE_TYPE_ANY) {
            newRule.setCountPlays(1);
        }
        else if (rule == FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST) {
            newRule.setCountPlays(FilterRulePlay.PLAY_RULE_DEFAULT_AT_LEAST_COUNT);
        }
        else if (rule == FilterRulePlay.PLAY_RULE_TYPE_AT_MOST) {
            newRule.setCountPlays(FilterRulePlay.PLAY_RULE_DEFAULT_AT_MOST_COUNT);
        }

        filter.addPlayRulesAnd(newRule);

        int newInitialIndex = constructItems(false, TYPE_PLAY_COUNT);
        if (newInitialIndex == 0) {
            this.notifyDataSetChanged();
            return;
        }
        if (previousSize == 0) {
            this.notifyItemRangeInserted(newInitialIndex-1, 2);
        } else {
            this.notifyItemRangeInserted(newInitialIndex + previousSize + previousSize - 1, 2);
        }
        mRecyclerView.scrollToPosition(newInitialIndex + 2 + previousSize);
    }

    /**
     * Appends an empty rule of the given list type to one of the BGG list groups and reports its
     * rows, using the same position arithmetic as addCollectionRule.
     */
    private void addBggListRule(int viewType, FilterRuleBggList.BggFilterListType listType, List<FilterRuleBggList> rules) {
        int previousSize = rules.size();
        FilterRuleBggList newRule = new FilterRuleBggList();
        newRule.setFilterType(listType);
        rules.add(newRule);
        int newInitialIndex = constructItems(false, viewType);
        if (newInitialIndex == 0) {
            this.notifyDataSetChanged();
            return;
        }
        if (previousSize==0) {
            this.notifyItemRangeInserted(newInitialIndex-1, 2);
        } else {
            this.notifyItemRangeInserted(newInitialIndex + previousSize + previousSize - 1, 2);
        }
        mRecyclerView.scrollToPosition(newInitialIndex + 2 + previousSize);
    }

    /**
     * Inflates the layout for a view type. Collection and tag rows share one layout, and every
     * rule type not listed falls back to the simple item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_filter_header, parent, false);
            return new FilterHeaderViewHolder(view);
        }
        if (viewType == TYPE_SECTION_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_filter_section_header, parent, false);
            return new FilterSectionHeaderViewHolder(view);
        }
        if (viewType == TYPE_SEPARATOR) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_separator, parent, false);
            return new FilterSeparatorViewHolder(view);
        }
        if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_empty_footer, parent, false);
            return new FilterFooterViewHolder(view);
        }
        if (viewType == TYPE_GAME_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_filter_type, parent, false);
            return new FilterGameTypeViewHolder(view);
        }
        if (viewType == TYPE_COLLECTION_STATUS  || viewType == TYPE_TAGS) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_filter_status, parent, false);
            return new FilterStatusViewHolder(view);
        }
        if (viewType == TYPE_PLAY_COUNT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_filter_play_count, parent, false);
            return new FilterPlayCountViewHolder(view);
        }
        if (viewType == TYPE_ACQUISITION_DATE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_advanced_filter_period, parent, false);
            return new FilterPeriodViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_advanced_filter_item, parent, false);
        return new FilterSimpleItemViewHolder(view);
    }

    /**
     * Positions beyond the list report the footer type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < this.viewTypes.size()) {
            return this.viewTypes.get(position);
        }
        return TYPE_FOOTER;
    }

    /**
     * Rebuilds and saves the row lists on every call, so the rows always match the filter as
     * RecyclerView last counted it. This is also where the positions computed by the add and
     * delete methods become real.
     */
    @Override
    public int getItemCount() {
        constructItems(true, 0);
        // A size mismatch means row types and payloads no longer line up, so the screen is closed
        // rather than bound wrongly.
        if (viewTypes.size() != viewObjects.size()) {
            // Inconsistent item lists: log and close the screen
            Log.d("AdvancedFilter", "Invalid Advanced filter: count viewTypes != count viewObjects");
            mActivity.finish();
        }
        return viewTypes.size();
    }

    /**
     * Header row views: the result count, the add-rule button and the more-info link.
     */
    public static class FilterHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView resultCountLabel;
        public final Button addRuleButton;
        public final View moreInfoButton;
        public final TextView moreInfoLabel;

        public FilterHeaderViewHolder(View view) {
            super(view);
            mView = view;
            resultCountLabel = (TextView) mView.findViewById(R.id.resultCountLabel);
            addRuleButton = (Button) mView.findViewById(R.id.addRuleButton);
            moreInfoButton = mView.findViewById(R.id.moreInfoButton);
            moreInfoLabel = (TextView) mView.findViewById(R.id.moreInfoLabel);
        }
    }

    /**
     * Section header views: the group's icon and title.
     */
    public static class FilterSectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView iconView;
        public final TextView titleView;


        public FilterSectionHeaderViewHolder(View view) {
            super(view);
            mView = view;
            iconView = (ImageView) view.findViewById(R.id.iconView);
            titleView = (TextView) view.findViewById(R.id.titleView);
        }
    }

    /**
     * Separator row view: the "and" or "and not" text.
     */
    public static class FilterSeparatorViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView andLabel;

        public FilterSeparatorViewHolder(View view) {
            super(view);
            mView = view;
            andLabel = (TextView) mView.findViewById(R.id.andLabel);
        }
    }

    public static class FilterFooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public FilterFooterViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * The four game type radio buttons; selectGameType keeps only one of them checked.
     */
    public static class FilterGameTypeViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RadioButton gameTypeAny;
        public final RadioButton gameTypeBase;
        public final RadioButton gameTypeExpansion;
        public final RadioButton gameTypeExpansionOnly;

        public FilterGameTypeViewHolder(View view) {
            super(view);
            mView = view;
            gameTypeAny = (RadioButton) view.findViewById(R.id.gameTypeAny);
            gameTypeBase = (RadioButton) view.findViewById(R.id.gameTypeBase);
            gameTypeExpansion = (RadioButton) view.findViewById(R.id.gameTypeExpansion);
            gameTypeExpansionOnly = (RadioButton) view.findViewById(R.id.gameTypeExpansionOnly);
        }
    }

    /**
     * Shared by collection status and tag rows; chips are appended to the flex container on each
     * bind.
     */
    public static class FilterStatusViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final FlexboxLayout statusContainer;
        public final Button selectButton;

        public FilterStatusViewHolder(View view) {
            super(view);
            mView = view;
            statusContainer = (FlexboxLayout) view.findViewById(R.id.statusContainer);
            selectButton = (Button) view.findViewById(R.id.selectButton);
        }
    }

    /**
     * A single label; the whole row view is the click target.
     */
    public static class FilterSimpleItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView filterLabel;

        public FilterSimpleItemViewHolder(View view) {
            super(view);
            mView = view;
            filterLabel = (TextView) view.findViewById(R.id.filterLabel);
        }
    }

    /**
     * Play count row views: the count with its label, a players button, and a period button.
     */
    public static class FilterPlayCountViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playedCountLabel;
        public final TextView playedCountValue;
        public final TextView timesLabel;
        public final View playersButton;
        public final TextView playersLabel;
        public final ImageView playersIcon;
        public final View periodButton;
        public final TextView periodLabel;
        public final ImageView periodIcon;

        public FilterPlayCountViewHolder(View view) {
            super(view);
            mView = view;
            playedCountLabel = (TextView) view.findViewById(R.id.playedCountLabel);
            playedCountValue = (TextView) view.findViewById(R.id.playedCountValue);
            timesLabel = (TextView) view.findViewById(R.id.timesLabel);
            playersButton  = view.findViewById(R.id.playersButton);
            playersLabel = (TextView) view.findViewById(R.id.playersLabel);
            playersIcon = (ImageView) view.findViewById(R.id.playersIcon);
            periodButton = view.findViewById(R.id.periodButton);
            periodLabel = (TextView) view.findViewById(R.id.periodLabel);
            periodIcon = (ImageView) view.findViewById(R.id.periodIcon);
        }
    }

    /**
     * Acquisition date row views: the period button and its label.
     */
    public static class FilterPeriodViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View periodButton;
        public final TextView periodLabel;
        public final ImageView periodIcon;

        public FilterPeriodViewHolder(View view) {
            super(view);
            mView = view;
            periodButton = view.findViewById(R.id.periodButton);
            periodLabel = (TextView) view.findViewById(R.id.periodLabel);
            periodIcon = (ImageView) view.findViewById(R.id.periodIcon);
        }
    }

    /**
     * Title and icon resource for a section header row, created in constructItems.
     */
    private static class HeaderInfo {
        public String title;
        public int iconResId;

        public HeaderInfo(String title, int iconResId) {
            this.title = title;
            this.iconResId = iconResId;
        }
    }

    /**
     * Opens the advanced filter help page with ACTION_VIEW; if no app can handle the intent, a
     * snackbar shows on the given view.
     */
    private void showMoreInfo(View view) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tabletop-log.example/advanced-filter/"));
            fragment.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(view, "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Package-level entry point that lets other classes reach the private showMoreInfo through an
     * adapter instance.
     */
    static void showMoreInfo(MyFilterAdvancedRecyclerViewAdapter adapter, View view) {
        adapter.showMoreInfo(view);
    }

    /**
     * Package-level entry point for list rules; it converts the row's view type to a filter type
     * before opening the BGG filter screen.
     */
    static void showBggFilterPopup(MyFilterAdvancedRecyclerViewAdapter adapter, FilterRuleBggList rule, int type, int position, View view) {
        adapter.showBggFilterPopup(rule, adapter.filterTypeForViewType(type), position);
    }

    /**
     * Same entry point for single BGG rules; the view type decides which branch of
     * showBggFilterPopup runs.
     */
    static void showBggFilterPopup(MyFilterAdvancedRecyclerViewAdapter adapter, BggFilterRule rule, int type, int position, View view) {
        adapter.showBggFilterPopup(rule, adapter.filterTypeForViewType(type), position);
    }
}
