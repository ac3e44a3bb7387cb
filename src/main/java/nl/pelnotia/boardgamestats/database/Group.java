/*
 * Represents a named, typed set of games (a group) stored as one database row, whose filter and
 * menu order live in the row's metadata under the "filter" and "ordering" keys. createGroup builds
 * a Group, fills it through the setters and saves it at once. createInitialGroups compares the
 * stored names against the default-name constants and creates only the missing groups, then may
 * seed list-view preferences and default play tags. getName translates default groups through
 * string resources, while getDataName keeps the stored identifier that lookups and the name column
 * use. The item count lives only in memory, since GroupHelper neither reads nor writes it.
 */
package nl.pelnotia.boardgamestats.database;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;

import org.json.JSONObject;

public class Group extends DataClass implements CollectionDropdownFragment.CollectionDropDownItem, Serializable
{
    /**
     * Metadata key under which setFilterDefinition stores the filter's JSON form and
     * getFilterDefinition reads it back.
     */
    public static final String GROUP_META_FILTER = "filter";
    /**
     * Metadata key for the menu order number, set by createGroup only when an order is passed; the
     * default collection groups use 1 to 8.
     */
    public static final String GROUP_META_ORDERING = "ordering";

    // Group types
    public static final String GROUP_TYPE_COLLECTION = "Collection";
    public static final String GROUP_TYPE_GAME_FILTER = "GameFilter";
    public static final String GROUP_TYPE_TAG_FILTER = "TagFilter";
    public static final String GROUP_TYPE_BASIS = "Basis";
    public static final String GROUP_TYPE_SAVED_FILTER = "SavedFilter";

    // Default/internal groups
    // The names are used as identifiers and to look up the localized display names
    public static final String GROUP_DEFAULT_ALL_GAMES = "All Games";
    public static final String GROUP_DEFAULT_OWNED_GAMES = "Owned Games";
    public static final String GROUP_DEFAULT_WISHLIST_GAMES = "Wishlist";
    public static final String GROUP_DEFAULT_WANT_TO_PLAY_GAMES = "Want to Play";
    public static final String GROUP_DEFAULT_WANT_TO_BUY_GAMES = "Want to Buy";
    public static final String GROUP_DEFAULT_PREORDERED_GAMES = "Preordered";
    public static final String GROUP_DEFAULT_WANT_IN_TRADE_GAMES = "Want in Trade";
    public static final String GROUP_DEFAULT_FOR_TRADE_GAMES = "For Trade";
    public static final String GROUP_DEFAULT_PREVIOUSLY_OWNED_GAMES = "Previously Owned";
    public static final String GROUP_DEFAULT_PLAYED_GAMES = "Played Games";
    public static final String GROUP_DEFAULT_PLAYED_OR_OWNED = "Played or Owned";
    public static final String GROUP_DEFAULT_UNPLAYED_OWNED_GAMES = "Unplayed Owned Games";
    public static final String GROUP_DEFAULT_PLAYED_NOT_OWNED = "Played, not Owned";
    public static final String GROUP_DEFAULT_PLAYED_NOT_RATED = "Played, not Rated";
    public static final String GROUP_DEFAULT_EXPANSION_BASE_PLAYS = "Expansion Base plays";
    public static final String GROUP_DEFAULT_MY_GAMES = "My Original Games";
    /**
     * The trailing ellipsis character is stripped when getName builds the resource key, so it does
     * not appear in the string resource name.
     */
    public static final String GROUP_DEFAULT_CUSTOM = "Custom Filter…";

    public static final String GROUP_SELECTED_COLLECTION_DEFAULT = "SelectedCollectionGroup";
    public static final String GROUP_SELECTED_COLLECTION_FOR_PLAYS_DEFAULT = "SelectedCollectionGroupForPlays";
    public static final String GROUP_SELECTED_CUSTOM_FILTER = "SelectedCollectionCustomFilter";

    //  Database columns

    private String type;
    /**
     * Both flags start as false, so a new group is neither default nor internal until set. getName
     * unboxes isDefault, so it must not be set to null.
     */
    private Boolean isDefault = false;
    private Boolean isInternal = false;

    // Not fetched from the database
    private Integer count;

    /**
     * Loads a group by its stored (untranslated) name through the shared DataClass lookup, which
     * fills the fresh Group given to it; the cast assumes the lookup yields a Group.
     */
    public static Group getInstance(Context context, String name)
    {
        return (Group) getInstance(context, new Group(), name);
    }

    /**
     * Same lookup, but by row id.
     */
    public static Group getInstance(Context context, Long id)
    {
        return (Group) getInstance(context, new Group(), id);
    }

    /**
     * Creates a new instance of a Group and saves it to the database
     * @param context               Application context
     * @param name                  The name of the group
     * @param type                  The type of group
     * @param isDefault             True for default groups
     * @param isInternal            True for internal groups
     * @param order                 The order number in the menu
     * @param filterDefinition      Filter definitions associated with the filter
     * @param saveToDatabase        Unused; the group is always saved to the database
     * @return                      A Group object
     * @note                        For default groups, the name will be returned translated in getName()
     */
    public static Group createGroup(Context context, String name, String type, boolean isDefault, boolean isInternal, Integer order, FilterDefinition filterDefinition, boolean saveToDatabase)
    {
        Group g = new Group();
        g.setName(name);
        g.setType(type);
        g.setIsDefault(isDefault);
        g.setIsInternal(isInternal);
        // The order is written into the current metadata through AppUtils, and the filter is added
        // to the same metadata afterwards.
        if (order != null)
            g.setMetaData(AppUtils.setValueForKeyInMetaData(GROUP_META_ORDERING, order, g.getMetaData()));
        // Without a filter, getFilterDefinition later falls back to a new empty FilterDefinition.
        if (filterDefinition != null)
            g.setFilterDefinition(filterDefinition);
        // The group is saved before it is returned, so the caller always receives a row-backed
        // group.
        g.saveToDatabase(context);
        return g;
    }

    /**
     * Creates the standard groups that don't exist yet.
     */
    public static void createInitialGroups(Activity a)
    {
        DataLoader dLoader = new DataLoader(a);

        // Make the "My games" tag internal
        Tag digitalTag = dLoader.getTag("My games", "Personal", "Default");
        // The tag is saved only when its flag actually changes, which avoids a write on every
        // call.
        if (digitalTag != null && !digitalTag.getIsInternal()) {
            digitalTag.setIsInternal(true);
            digitalTag.saveToDatabase(a);
        }

        // Groups
        List<Group> existingGroups = dLoader.getAllGroups();
        // Names are collected with getDataName, the untranslated stored name, so the checks below
        // match the English constants whatever the device language is.
        List<String> existingGroupNames = new ArrayList<>();
        for (Group g : existingGroups)
            existingGroupNames.add(g.getDataName());

        // Each default is created only if no group with exactly that name exists, so repeated
        // calls create nothing twice. Type is not compared, so any existing group with the same
        // name also blocks creation.
        if (!existingGroupNames.contains(GROUP_DEFAULT_ALL_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_ALL_GAMES, GROUP_TYPE_BASIS, true, true, null, null, true);
        // The eight collection groups get order numbers 1 to 8 in the order listed, and each
        // filters on a single collection status.
        if (!existingGroupNames.contains(GROUP_DEFAULT_OWNED_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_OWNED_GAMES, GROUP_TYPE_COLLECTION, true, true, 1, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusOwned), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_WISHLIST_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_WISHLIST_GAMES, GROUP_TYPE_COLLECTION, true, true, 2, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusWishlist), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_WANT_TO_PLAY_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_WANT_TO_PLAY_GAMES, GROUP_TYPE_COLLECTION, true, true, 3, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusWantToPlay), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_WANT_TO_BUY_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_WANT_TO_BUY_GAMES, GROUP_TYPE_COLLECTION, true, true, 4, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusWantToBuy), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_PREORDERED_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_PREORDERED_GAMES, GROUP_TYPE_COLLECTION, true, true, 5, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusPreordered), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_WANT_IN_TRADE_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_WANT_IN_TRADE_GAMES, GROUP_TYPE_COLLECTION, true, true, 6, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusWantInTrade), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_FOR_TRADE_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_FOR_TRADE_GAMES, GROUP_TYPE_COLLECTION, true, true, 7, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusForTrade), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_PREVIOUSLY_OWNED_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_PREVIOUSLY_OWNED_GAMES, GROUP_TYPE_COLLECTION, true, true, 8, filterDefinitionForStatus(CollectionStatus.CollectionStatusType.statusPreviouslyOwned), true);
        // Game-filter defaults are marked default but not internal, unlike the collection and
        // basis groups above.
        if (!existingGroupNames.contains(GROUP_DEFAULT_PLAYED_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_PLAYED_GAMES, GROUP_TYPE_GAME_FILTER, true, false, null, new FilterDefinition().addPlayRulesAnd(new FilterRulePlay().ruleType(0).countPlays(0)), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_UNPLAYED_OWNED_GAMES))
            Group.createGroup(a, GROUP_DEFAULT_UNPLAYED_OWNED_GAMES, GROUP_TYPE_GAME_FILTER, true, false, null, new FilterDefinition().addPlayRulesAnd(new FilterRulePlay().ruleType(1).countPlays(0)).addCollectionRuleAnd(new FilterRuleCollection().statusOwned(true)), true);
        if (!existingGroupNames.contains(GROUP_DEFAULT_PLAYED_NOT_OWNED))
            Group.createGroup(a, GROUP_DEFAULT_PLAYED_NOT_OWNED, GROUP_TYPE_GAME_FILTER, true, false, null, new FilterDefinition().addPlayRulesAnd(new FilterRulePlay().ruleType(0).countPlays(0)).addCollectionRuleAnd(new FilterRuleCollection().statusOwned(true).negation(true)), true);

        // Custom filter (but don't add if it already exists)
        if (!existingGroupNames.contains(GROUP_DEFAULT_CUSTOM))
            Group.createGroup(a, GROUP_DEFAULT_CUSTOM, GROUP_TYPE_BASIS, true, true, null, new FilterDefinition(), true);

        // Special groups
        if (!existingGroupNames.contains(GROUP_DEFAULT_EXPANSION_BASE_PLAYS))
            Group.createGroup(a, GROUP_DEFAULT_EXPANSION_BASE_PLAYS, GROUP_TYPE_GAME_FILTER, true, false, 5, new FilterDefinition().addPlayRulesAnd(new FilterRulePlay().ruleType(0).countPlays(0).excludeExpansionPlays(true)).gameType(3), true);

        // Groups for rated games
        boolean enableRatings = AppUtils.getSharedPreferenceBool(a, "EnableRatings", false);
        // The two rating groups are created only while the EnableRatings preference is on. Turning
        // the preference off later does not remove them here.
        if (enableRatings) {
            if (!existingGroupNames.contains(GROUP_DEFAULT_PLAYED_OR_OWNED))
                Group.createGroup(a, GROUP_DEFAULT_PLAYED_OR_OWNED, GROUP_TYPE_GAME_FILTER, true, false, null, new FilterDefinition().isOrFilter(true).addPlayRulesAnd(new FilterRulePlay().ruleType(0).countPlays(0)).addCollectionRuleAnd(new FilterRuleCollection().statusOwned(true)), true);

            if (!existingGroupNames.contains(GROUP_DEFAULT_PLAYED_NOT_RATED))
                Group.createGroup(a, GROUP_DEFAULT_PLAYED_NOT_RATED, GROUP_TYPE_GAME_FILTER, true, false, null, new FilterDefinition().addPlayRulesAnd(new FilterRulePlay().ruleType(0).countPlays(0)).ratingRule(new FilterRuleBggRating().myRatingType(2)), true);

            // Set default settings
            if (!AppUtils.getSharedPreferences(a).contains("gamesListUseLargeCells-" + GROUP_DEFAULT_PLAYED_NOT_RATED)) {
                // The defaults are written only when the large-cells key is absent, so a user's
                // later changes to either setting survive repeated calls.
                try {
                    AppUtils.setSharedPreferenceBool(a, "gamesListUseLargeCells-" + GROUP_DEFAULT_PLAYED_NOT_RATED, true);

                    // The list-view settings for this group are stored as one JSON string, keyed
                    // by the group's untranslated name.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("myRating", true);
                    jsonObject.put("allowChangingRating", true);
                    jsonObject.put("collectionStatus", true);
                    jsonObject.put("tags", true);
                    jsonObject.put("combineStatusAndTags", true);
                    jsonObject.put("gameTypeIcons", true);
                    jsonObject.put("rating", false);

                    AppUtils.setSharedPreferenceString(a, "gamesFlexibleListViewSettings-" + GROUP_DEFAULT_PLAYED_NOT_RATED, jsonObject.toString());
                } catch (Exception e) {}
            }
        }

        // Only add the default play tags when the cloud sync is not active
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(a);
        // With no syncer at all, the tags are still created locally.
        if (syncer == null || !syncer.shouldDoSync())
            createDefaultPlayTags(a);
    }

    /**
     * Creates the digital "Play / Default" tag once and adds it once to all imported online plays
     * @param a The activity it's being called from
     */
    public static void createDefaultPlayTags(Activity a)
    {
        // Two separate preference flags make each step below run once, independently of the other.
        DataLoader loader = new DataLoader(a);
        // Add it the first time only
        if (!AppUtils.getSharedPreferenceBool(a, "addedDefaultPlayTagDigital", false)) {
            // The first-run flag is set even when the tag already existed, so this block runs at
            // most once per set of preferences.
            Tag digitalTag = loader.getTag("default_play_tag_digital", "Play", "Default");
            if (digitalTag == null)
                Tag.createTag(a, "default_play_tag_digital", "Play", "Default", false, false, false);
            AppUtils.setSharedPreferenceBool(a, "addedDefaultPlayTagDigital", true);
        }

        // Tag all imported online plays once; the tagged plays are saved to the cloud when syncing
        if (!AppUtils.getSharedPreferenceBool(a, "addingDigitalTagToImportedPlays", false)) {
            // The tag is looked up again because it may only just have been created above.
            Tag digitalTag = loader.getTag("default_play_tag_digital", "Play", "Default");
            // If the tag is missing, the done flag is not set, so the tagging is tried again on
            // the next call.
            if (digitalTag != null) {
                int counter = 0;
                int tagCounter = 0;
                // Null bounds request imported plays across all dates.
                List<Play> allPlays = loader.getImportedPlaysBetweenDates(null, null);
                ArrayList<Play> tagPlays = new ArrayList<>();
                for (Play p : allPlays) {
                    Object onlinePlayRaw = AppUtils.valueForKeyInMetaData("isOnlinePlay", p.getMetaData());
                    // Only plays whose metadata holds isOnlinePlay as an Integer equal to 1 count;
                    // a value stored as any other type does not match.
                    if (onlinePlayRaw instanceof Integer && ((Integer) onlinePlayRaw) == 1) {
                        counter++;
                        // Plays already linked to the tag are skipped, so no duplicate links are
                        // added. counter counts all online plays, while tagCounter counts only the
                        // plays tagged now.
                        if (p.tagLinkForTag(digitalTag) == null) {
                            p.addTag(digitalTag);
                            tagCounter++;
                            tagPlays.add(p);
                        }
                    }
                }
                // The flag is set before the cloud upload, so this method will not repeat the
                // tagging or the upload later.
                AppUtils.setSharedPreferenceBool(a, "addingDigitalTagToImportedPlays", true);
                // Only the plays that were newly tagged are sent to the cloud, and only while sync
                // is enabled.
                if (AppUtils.getCloudSyncer(a) != null && AppUtils.getCloudSyncer(a).shouldDoSync())
                    AppUtils.getCloudSyncer(a).savePlaysToCloud(tagPlays, true);
                // For example, with 10 online plays of which 3 already carried the tag, this logs
                // "added 7 tags to 10 online plays".
                Log.d("Group", "addingDigitalTagToImportedPlays: added " + tagCounter + " tags to " + counter + " online plays");
            }
        }
    }

    /**
     * Returns the FilterDefinition for a collection status
     */
    private static FilterDefinition filterDefinitionForStatus(CollectionStatus.CollectionStatusType status)
    {
        // Builds a definition with one collection rule in its AND list. Each enum value matches at
        // most one branch, so at most one status flag is set, and a status not listed leaves the
        // rule with no flag.
        FilterDefinition filterDefinition = new FilterDefinition();
        FilterRuleCollection filterRule = new FilterRuleCollection();
        if (status == CollectionStatus.CollectionStatusType.statusOwned)
            filterRule.setStatusOwned(true);
        if (status == CollectionStatus.CollectionStatusType.statusWishlist)
            filterRule.setStatusWishlist(true);
        if (status == CollectionStatus.CollectionStatusType.statusWantToPlay)
            filterRule.setStatusWantToPlay(true);
        if (status == CollectionStatus.CollectionStatusType.statusWantToBuy)
            filterRule.setStatusWantToBuy(true);
        if (status == CollectionStatus.CollectionStatusType.statusPreordered)
            filterRule.setStatusPreordered(true);
        if (status == CollectionStatus.CollectionStatusType.statusWantInTrade)
            filterRule.setStatusWantInTrade(true);
        if (status == CollectionStatus.CollectionStatusType.statusForTrade)
            filterRule.setStatusForTrade(true);
        if (status == CollectionStatus.CollectionStatusType.statusPreviouslyOwned)
            filterRule.setStatusPreviouslyOwned(true);
        // The rule is appended directly to the list returned by getCollectionRulesAnd, which
        // relies on that list already existing on a new definition.
        filterDefinition.getCollectionRulesAnd().add(filterRule);
        return filterDefinition;
    }

    /**
     * Deletes all groups and re-adds the default ones
     */
    public static void resetGroupsToInitial(Activity a)
    {
        DataLoader dataLoader = new DataLoader(a);
        dataLoader.getGroupHelper();
        List<Group> allGroups = dataLoader.getAllGroups();
        // Every group, including default, internal and user-made ones, is deleted.
        // createInitialGroups then finds no names and recreates every default, but user groups are
        // lost.
        for (Group g : allGroups)
            g.deleteFromDatabase(a, null);
        Group.createInitialGroups(a);
    }

    @Override
    public String getName()
    {
        String groupName = super.getName();
        Context mainActivity = AppUtils.getMainActivity();
        // Translation applies to default groups and to My Original Games (even when it is not
        // flagged default), and only while a main activity is available; otherwise the stored name
        // is returned.
        if ((getIsDefault() || groupName.equals(Group.GROUP_DEFAULT_MY_GAMES)) && mainActivity != null) {
            int resId;
            // Example: "Played, not Owned" becomes default_filter_played_not_owned, and "Custom
            // Filter…" becomes default_filter_custom_filter.
            String groupNameWithUnderscores = "default_filter_" + groupName.replace(" ", "_").replace("…", "").replace(",", "").toLowerCase();
            // getIdentifier returns 0 when no such string resource exists, so names without a
            // translation fall back to the stored name.
            if ((resId = mainActivity.getResources().getIdentifier(groupNameWithUnderscores, "string", mainActivity.getPackageName())) > 0)
                return (mainActivity.getString(resId));
        }
        return groupName;
    }
    /**
     * Stored, untranslated name; createInitialGroups and GroupHelper use it for comparisons and
     * persistence instead of getName.
     */
    public String getDataName() { return super.getName(); }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Boolean getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(Boolean isInternal) {
        this.isInternal = isInternal;
    }

    public FilterDefinition getFilterDefinition(Context context) {
        // The filter is accepted both as a JSON string and as a HashMap. Any other value,
        // including a missing key, yields a new empty definition rather than null.
        Object metaValue = getMeta(GROUP_META_FILTER);
        if (metaValue instanceof String) {
            return new FilterDefinition(context, (String) metaValue);
        } else if (metaValue instanceof HashMap) {
            return new FilterDefinition(context, (HashMap) metaValue);
        }

        return new FilterDefinition();
    }
    public void setFilterDefinition(FilterDefinition filterDefinition) {
        // Stores the definition's JSON form under the filter key, using the same metadata helper
        // that createGroup uses for ordering.
        setMetaData(AppUtils.setValueForKeyInMetaData(Group.GROUP_META_FILTER, filterDefinition.jsonObject(), getMetaData()));
    }

    @Override
    public Integer getCount() {
        // Null until a caller sets it with setCount; it is never loaded from or saved to the
        // groups table.
        return count;
    }
    public void setCount(Integer count) {
        this.count = count;
    }

    // CollectionDropDownFragment
    @Override
    public List<CollectionDropdownFragment.CollectionDropDownItem> getSublist() {
        // Groups have no nested entries in the dropdown, which is signalled by null rather than an
        // empty list.
        return null;
    }
}
