/*
 * Holds one game-filter rule that matches games by collection status, on top of the inherited
 * CollectionStatus flags, with an extra "no status" flag, a negation flag and a list of selected
 * wishlist levels. The rule is built through chained setters, from JSON in fillInstance, or from a
 * list-dialog selection in updatedWithSelectedItemsList. It is written back to JSON by jsonObject
 * and turned back into dialog selections by getSelectedItemsList. It supplies only a WHERE clause,
 * which it delegates to GameCopyHelper with the negation flag and the wishlist list. labelAll and
 * bestStatusString build localized text for showing the rule.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameCopyHelper;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterRuleCollection extends CollectionStatus implements FilterRule<FilterRuleCollection>, Serializable
{
    /**
     * JSON keys shared by fillInstance and jsonObject; renaming one breaks reading back filters
     * that were already stored.
     */
    private static final String NEGATION = "negation";
    private static final String NO_STATUS = "noStatus";
    private static final String STATUS_OWNED = "statusOwned";
    private static final String STATUS_WISHLIST = "statusWishlist";
    private static final String WISHLIST_STATUS = "wishlistStatus";
    private static final String SELECTED_WISHLIST_STATUSES = "selectedWishlistStatuses";
    private static final String STATUS_WANT_TO_PLAY = "statusWantToPlay";
    private static final String STATUS_WANT_TO_BUY = "statusWantToBuy";
    private static final String STATUS_PREORDERED = "statusPreordered";
    private static final String STATUS_WANT_IN_TRADE = "statusWantInTrade";
    private static final String STATUS_FOR_TRADE = "statusForTrade";
    private static final String STATUS_PREVIOUSLY_OWNED = "statusPreviouslyOwned";

    /**
     * Boxed flags that start as false; equals, statusCount and jsonObject unbox them, so setting
     * either one to null makes those methods throw.
     */
    private Boolean negation = false;
    private Boolean noStatus = false;
    /**
     * Wishlist levels chosen within the wishlist status; an empty list is treated by labelAll and
     * getSelectedItemsList as "any wishlist level".
     */
    private List<Integer> selectedWishlistStatuses;

    public FilterRuleCollection()
    {
        super();
        selectedWishlistStatuses = new ArrayList<>();
    }

    /**
     * Fluent setters: each one sets a single inherited status, or a local flag, and returns this
     * so calls can be chained.
     */
    @Override
    public FilterRuleCollection wishlistStatus(Integer statusValue)
    {
        this.setWishlistStatus(statusValue);
        return this;
    }

    public FilterRuleCollection statusOwned(boolean enabled)
    {
        this.setStatusOwned(enabled);
        return this;
    }
    public FilterRuleCollection statusWishlist(boolean enabled)
    {
        this.setStatusWishlist(enabled);
        return this;
    }
    public FilterRuleCollection statusWantToPlay(boolean enabled)
    {
        this.setStatusWantToPlay(enabled);
        return this;
    }
    public FilterRuleCollection statusWantToBuy(boolean enabled)
    {
        this.setStatusWantToBuy(enabled);
        return this;
    }
    public FilterRuleCollection statusPreordered(boolean enabled)
    {
        this.setStatusPreordered(enabled);
        return this;
    }
    public FilterRuleCollection statusWantInTrade(boolean enabled)
    {
        this.setStatusWantInTrade(enabled);
        return this;
    }
    public FilterRuleCollection statusForTrade(boolean enabled)
    {
        this.setStatusForTrade(enabled);
        return this;
    }
    public FilterRuleCollection statusPreviouslyOwned(boolean enabled)
    {
        this.setStatusPreviouslyOwned(enabled);
        return this;
    }

    public FilterRuleCollection negation(Boolean enabled)
    {
        this.setNegation(enabled);
        return this;
    }

    public FilterRuleCollection noStatus(Boolean enabled)
    {
        this.setNoStatus(enabled);
        return this;
    }

    /**
     * Builds a fresh CollectionStatus with every status enabled and the wishlist level set to the
     * undefined identifier; this rule's own state is left unchanged.
     */
    private CollectionStatus allStatuses()
    {
        return new CollectionStatus()
                .statusOwned(true)
                .statusWishlist(true)
                .statusWantToPlay(true)
                .statusWantToBuy(true)
                .statusPreordered(true)
                .statusWantInTrade(true)
                .statusForTrade(true)
                .statusPreviouslyOwned(true)
                .wishlistStatus(CollectionStatus.wishlistStatusForIdentifier(CollectionWishlistStatus.wishlistUndefined));
    }

    /**
     * Only keys present in the object are applied, so missing keys keep their current values.
     * Wishlist levels are appended to the existing list rather than replacing it, so filling the
     * same instance twice duplicates them. A wrongly typed wishlist value or array makes org.json
     * throw JSONException.
     */
    @Override
    public FilterRuleCollection fillInstance(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject.has(NEGATION)) setNegation(FilterDefinition.toBool(jsonObject.get(NEGATION)));
        if (jsonObject.has(NO_STATUS)) setNoStatus(FilterDefinition.toBool(jsonObject.get(NO_STATUS)));
        if (jsonObject.has(STATUS_OWNED)) this.setStatusOwned(FilterDefinition.toBool(jsonObject.get(STATUS_OWNED)));
        if (jsonObject.has(STATUS_WISHLIST)) this.setStatusWishlist(FilterDefinition.toBool(jsonObject.get(STATUS_WISHLIST)));
        if (jsonObject.has(STATUS_WANT_TO_PLAY)) this.setStatusWantToPlay(FilterDefinition.toBool(jsonObject.get(STATUS_WANT_TO_PLAY)));
        if (jsonObject.has(STATUS_WANT_TO_BUY)) this.setStatusWantToBuy(FilterDefinition.toBool(jsonObject.get(STATUS_WANT_TO_BUY)));
        if (jsonObject.has(STATUS_PREORDERED)) this.setStatusPreordered(FilterDefinition.toBool(jsonObject.get(STATUS_PREORDERED)));
        if (jsonObject.has(STATUS_WANT_IN_TRADE)) this.setStatusWantInTrade(FilterDefinition.toBool(jsonObject.get(STATUS_WANT_IN_TRADE)));
        if (jsonObject.has(STATUS_FOR_TRADE)) this.setStatusForTrade(FilterDefinition.toBool(jsonObject.get(STATUS_FOR_TRADE)));
        if (jsonObject.has(STATUS_PREVIOUSLY_OWNED)) this.setStatusPreviouslyOwned(FilterDefinition.toBool(jsonObject.get(STATUS_PREVIOUSLY_OWNED)));
        if (jsonObject.has(WISHLIST_STATUS)) this.setWishlistStatus(jsonObject.getInt(WISHLIST_STATUS));
        if (jsonObject.has(SELECTED_WISHLIST_STATUSES))
        {
            JSONArray wishlistArray = jsonObject.getJSONArray(SELECTED_WISHLIST_STATUSES);
            for (int i = 0; i < wishlistArray.length(); i++)
            {
                getSelectedWishlistStatuses().add(wishlistArray.getInt(i));
            }
        }
        return this;
    }

    /**
     * This rule adds no HAVING clause and no bound arguments; all of its matching comes from the
     * WHERE clause.
     */
    @Override
    public String filterHavingClause(boolean locationOnly)
    {
        return null;
    }

    @Override
    public List<String> filterWhereArgs(boolean locationOnly)
    {
        return null;
    }

    @Override
    public String filterWhereClause(boolean locationOnly)
    {
        // Passes the rule itself for the inherited status flags, plus the negation flag and
        // wishlist list, which the superclass does not hold.
        return GameCopyHelper.filterWhereClauseForRule(this, negation, selectedWishlistStatuses);
    }

    /**
     * Creates one new rule per array element, in array order; an element that is not a JSON object
     * makes getJSONObject throw JSONException.
     */
    static List<FilterRuleCollection> createInstances(JSONArray jsonArray) throws JSONException
    {
        List<FilterRuleCollection> rules = new ArrayList<>();
        FilterRuleCollection rule;
        for (int i = 0; i < jsonArray.length(); i++)
        {
            rule = new FilterRuleCollection();
            rule.fillInstance(jsonArray.getJSONObject(i));
            rules.add(rule);
        }
        return rules;
    }

    @Override
    public JSONObject jsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // Flags are stored as integers 1 or 0 rather than JSON booleans.
        jsonObject.put(NEGATION, (negation ? 1 :0));
        jsonObject.put(NO_STATUS, (noStatus ? 1 :0));
        jsonObject.put(STATUS_OWNED, (hasStatusOwned() ? 1 :0));
        jsonObject.put(STATUS_WISHLIST, (hasStatusWishlist() ? 1 :0));
        jsonObject.put(STATUS_WANT_TO_PLAY, (hasStatusWantToPlay() ? 1 :0));
        jsonObject.put(STATUS_WANT_TO_BUY, (hasStatusWantToBuy() ? 1 :0));
        jsonObject.put(STATUS_PREORDERED, (hasStatusPreordered() ? 1 :0));
        jsonObject.put(STATUS_WANT_IN_TRADE, (hasStatusWantInTrade() ? 1 :0));
        jsonObject.put(STATUS_FOR_TRADE, (hasStatusForTrade() ? 1 :0));
        jsonObject.put(STATUS_PREVIOUSLY_OWNED, (hasStatusPreviouslyOwned() ? 1 :0));
        // putOpt leaves the key out when the wishlist status is null, and fillInstance then keeps
        // whatever value the instance already has.
        jsonObject.putOpt(WISHLIST_STATUS, getWishlistStatus());
        JSONArray wishlistArray = new JSONArray();
        for (Integer status : selectedWishlistStatuses) wishlistArray.put(status);
        jsonObject.put(SELECTED_WISHLIST_STATUSES, wishlistArray);
        return jsonObject;
    }

    /**
     * Returns the live list, not a copy; fillInstance and updatedWithSelectedItemsList change the
     * rule through it.
     */
    public List<Integer> getSelectedWishlistStatuses()
    {
        return selectedWishlistStatuses;
    }

    /**
     * Stores the given list by reference, so later changes by the caller also change this rule.
     */
    public void setSelectedWishlistStatuses(List<Integer> selectedWishlistStatuses)
    {
        this.selectedWishlistStatuses = selectedWishlistStatuses;
    }

    /** @return true if the "no status" option is selected in the filter */
    public Boolean hasNoStatus()
    {
        return noStatus;
    }
    public void setNoStatus(Boolean noStatus)
    {
        this.noStatus = noStatus;
    }

    /** @return true if we should search for _absence_ of what is specified */
    public Boolean isNegation()
    {
        return negation;
    }
    public void setNegation(Boolean negation)
    {
        this.negation = negation;
    }

    /** @return how many statuses are selected in total */
    @Override
    public int statusCount()
    {
        // Adds one to the inherited count when "no status" is selected; for example, owned plus
        // "no status" counts as whatever the superclass reports for owned, plus 1.
        int count = super.statusCount();
        if (noStatus) count += 1;
        return count;
    }

    /** @param context Context used for fetching localized status strings
     * @return localized string indicating one of set statuses */
    @Override
    public String bestStatusString(Context context)
    {
        CollectionStatusType bestStatus = this.bestStatus();
        // "No status" is only reported when the superclass finds no best status; any real status
        // takes precedence.
        if (bestStatus == CollectionStatusType.statusUnknown && noStatus)
        {
            return context.getString(R.string.status_name_none);
        }
        String result = this.stringForStatus(context, bestStatus);
        // Falls back to the generic collection label when stringForStatus has no string for the
        // chosen status.
        return result == null ? context.getString(R.string.collection_label) : result;
    }

    /** @param context Context used for fetching localized status strings
     * @return localized string indicating all set statuses */
    public String labelAll(Context context)
    {
        // Returns an empty string when statusCount, including "no status", is zero.
        if (this.statusCount() == 0) return "";

        // Labels are joined with " / " in a fixed order: no status, owned, wishlist, want to play,
        // want to buy, preordered, want in trade, for trade, previously owned.
        StringBuilder sb = new StringBuilder();
        if (this.hasNoStatus())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(context.getString(R.string.without_status));
        }
        if (this.hasStatusOwned())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusOwned));
        }
        if (this.hasStatusWishlist())
        {
            if (sb.length() > 0) sb.append(" / ");

            // The wishlist part depends on how many levels are selected: 0 gives the plain
            // wishlist label, 1 gives that level's own label, and 3 gives the wishlist label
            // followed by "(3)".
            int numWish = selectedWishlistStatuses.size();
            if (numWish == 0)
            {
                sb.append(this.stringForStatus(context, CollectionStatusType.statusWishlist));
            }
            else if (numWish == 1)
            {
                sb.append(stringForWishlistStatus(context, wishlistIdentifierForStatus(selectedWishlistStatuses.get(0))));
            }
            else
            {
                sb.append(String.format("%1$s (%2$s)", this.stringForStatus(context, CollectionStatusType.statusWishlist), numWish));
            }
        }
        if (this.hasStatusWantToPlay())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusWantToPlay));
        }
        if (this.hasStatusWantToBuy())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusWantToBuy));
        }
        if (this.hasStatusPreordered())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusPreordered));
        }
        if (this.hasStatusWantInTrade())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusWantInTrade));
        }
        if (this.hasStatusForTrade())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusForTrade));
        }
        if (this.hasStatusPreviouslyOwned())
        {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(this.stringForStatus(context, CollectionStatusType.statusPreviouslyOwned));
        }
        return sb.toString();
    }

    /** Uses statusLabels[] and wishlistLabels[] to interpret selections from the list supplied, and updates _this_ object accordingly. */
    public void updatedWithSelectedItemsList(ArrayList<String> selectedItems, List<String> statusLabels, List<String> wishlistLabels)
    {
        // statusLabels is read by position: 0 no status, 1 owned, 2 wishlist, 3 to 8 the remaining
        // statuses in order. It must hold at least 9 entries, or get throws
        // IndexOutOfBoundsException.
        this.noStatus(selectedItems.contains(statusLabels.get(0)));
        this.statusOwned(selectedItems.contains(statusLabels.get(1)));
        // Cleared first so the wishlist levels reflect only this selection; they stay empty when
        // the wishlist status is not selected.
        this.getSelectedWishlistStatuses().clear();

        if (selectedItems.contains(statusLabels.get(2)))
        {
            this.statusWishlist(true);
            // wishlistLabels is read at positions 1 to 5 only, so it needs at least 6 entries;
            // entry 0 is never matched here.
            if (selectedItems.contains(wishlistLabels.get(1))) this.getSelectedWishlistStatuses().add(wishlistStatusForIdentifier(CollectionWishlistStatus.wishlistMustHave));
            if (selectedItems.contains(wishlistLabels.get(2))) this.getSelectedWishlistStatuses().add(wishlistStatusForIdentifier(CollectionWishlistStatus.wishlistLoveToHave));
            if (selectedItems.contains(wishlistLabels.get(3))) this.getSelectedWishlistStatuses().add(wishlistStatusForIdentifier(CollectionWishlistStatus.wishlistLikeToHave));
            if (selectedItems.contains(wishlistLabels.get(4))) this.getSelectedWishlistStatuses().add(wishlistStatusForIdentifier(CollectionWishlistStatus.wishlistThinkingAboutIt));
            if (selectedItems.contains(wishlistLabels.get(5))) this.getSelectedWishlistStatuses().add(wishlistStatusForIdentifier(CollectionWishlistStatus.wishlistDontBuyThis));
        }
        else
        {
            this.statusWishlist(false);
        }

        this.statusWantToPlay(selectedItems.contains(statusLabels.get(3)));
        this.statusWantToBuy(selectedItems.contains(statusLabels.get(4)));
        this.statusPreordered(selectedItems.contains(statusLabels.get(5)));
        this.statusWantInTrade(selectedItems.contains(statusLabels.get(6)));
        this.statusForTrade(selectedItems.contains(statusLabels.get(7)));
        this.statusPreviouslyOwned(selectedItems.contains(statusLabels.get(8)));
    }

    /** Builds a list of items that are true, according to the given statusLabels[] and wishlistLabels[]. */
    public ArrayList<String> getSelectedItemsList(Activity activity, List<String> statusLabels, List<String> wishlistSelectedFallbackLabel)
    {
        // Reverses updatedWithSelectedItemsList using the same positions in statusLabels; wishlist
        // levels are added as labels localized through the activity.
        ArrayList<String> selectedItems = new ArrayList<>();

        if (this.hasNoStatus()) selectedItems.add(statusLabels.get(0));
        if (this.hasStatusOwned()) selectedItems.add(statusLabels.get(1));
        if (this.hasStatusWishlist()) selectedItems.add(statusLabels.get(2));
        if (this.hasStatusWantToPlay()) selectedItems.add(statusLabels.get(3));
        if (this.hasStatusWantToBuy()) selectedItems.add(statusLabels.get(4));
        if (this.hasStatusPreordered()) selectedItems.add(statusLabels.get(5));
        if (this.hasStatusWantInTrade()) selectedItems.add(statusLabels.get(6));
        if (this.hasStatusForTrade()) selectedItems.add(statusLabels.get(7));
        if (this.hasStatusPreviouslyOwned()) selectedItems.add(statusLabels.get(8));

        for (Integer status : this.getSelectedWishlistStatuses())
        {
            selectedItems.add(stringForWishlistStatus(activity, wishlistIdentifierForStatus(status)));
        }

        // When no wishlist level is selected, the first fallback label is added, whether or not
        // the wishlist status itself is set.
        if (this.getSelectedWishlistStatuses().size() == 0)
        {
            selectedItems.add(wishlistSelectedFallbackLabel.get(0));
        }

        return selectedItems;
    }

    @Override
    public boolean equals(Object object)
    {
        // Two rules are equal when their inherited statuses match through equalsCollectionStatus
        // and both flags match. The wishlist lists must also hold the same values in the same
        // order, because List.equals depends on order.
        if (object == this) return true;
        if (!(object instanceof FilterRuleCollection)) return false;

        FilterRuleCollection compare = (FilterRuleCollection)object;
        if (!this.equalsCollectionStatus(compare)) return false;
        if (this.noStatus != compare.noStatus) return false;
        if (this.negation != compare.negation) return false;
        if (!this.selectedWishlistStatuses.equals(compare.selectedWishlistStatuses)) return false;
        return true;
    }
}
