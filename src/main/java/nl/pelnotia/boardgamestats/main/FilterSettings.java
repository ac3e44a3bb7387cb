/*
 * Holds filter criteria over ids, player counts, dates, a period selection and tag groups, and
 * persists them as JSON. toJson and loadFromJson form the round trip; saveForContextName and
 * loadForContextName keep that text in shared preferences under SavedFilterSettings- plus a
 * context name, and clone copies through the same JSON. The base ids, context game id, excluded
 * play uuids and the imported and unposted flags never enter the JSON, so clone copies them by
 * hand. Setters of persisted fields other than the tag lists raise the updated flag, read and
 * reset through isUpdated and setUpdated.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.Pair;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSettings implements Serializable {
    /**
     * Saved and restored, but none of the isFilterSet checks read it.
     */
    private boolean filterActive;
    private ArrayList<Long> filteredGameIds = new ArrayList<>();
    private ArrayList<Long> filteredPlayerIds = new ArrayList<>();
    private ArrayList<Long> filteredLocationIds = new ArrayList<>();
    private ArrayList<Integer> filteredPlayerCounts = new ArrayList<>();
    private boolean andPlayerFilter;
    private boolean exactPlayerFilter;
    /**
     * Never written to JSON; clone hands the same list object to the copy.
     */
    private List<String> filterExcludedPlayUuids = new ArrayList<>();
    private Date filterFromDate = null;
    private Date filterToDate = null;
    /**
     * Zero means no period; the isFilterSet checks count only values above zero.
     */
    private Integer periodSelectionFilter = 0;
    private String periodSelectionTitle;
    private boolean newToMeFilter;
    /**
     * loadFromJson sets fields through raising setters, so a freshly loaded or cloned instance
     * reports true until setUpdated(false) is called.
     */
    private boolean updated;
    private Long baseGameIdFilter;
    private Long baseLocationIdFilter;
    private Long basePlayerIdFilter;
    /**
     * Each inner list is one group of tag ids; null means no tags were set or loaded.
     */
    private List<List<Long>> positiveTagIdsList;
    private List<List<Long>> negativeTagIdsList;
    private boolean onlyImported = false;
    private boolean onlyUnposted = false;
    private Long contextGameId;

    /**
     * Builds an instance from JSON text written by toJson. Keys read with get are required: if any
     * is missing or malformed, the JSONException handler throws away the partial result and
     * returns a blank default, so a bad string never yields half-loaded settings. Optional keys
     * fall back: newToMeFilter to false, absent dates stay null, absent tag keys leave the tag
     * lists null.
     */
    public static FilterSettings loadFromJson(String jsonString) {
        FilterSettings filterSettings;
        try {
            filterSettings = new FilterSettings();
            SimpleDateFormat sdfFullDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            JSONObject jsonObj = new JSONObject(jsonString);
            filterSettings.setFilterActive(jsonObj.getBoolean("filterActive"));
            filterSettings.setAndPlayerFilter(jsonObj.getBoolean("andPlayerFilter"));
            filterSettings.setExactPlayerFilter(jsonObj.getBoolean("exactPlayerFilter"));
            filterSettings.setNewToMeFilter(jsonObj.optBoolean("newToMeFilter", false));
            // optString returns an empty string for an absent key, which the length checks below
            // treat as no date.
            String filterFromDateStr = jsonObj.optString("filterFromDate");
            String filterToDateStr = jsonObj.optString("filterToDate");
            // Both dates share one try, so a from-date that fails to parse also skips the to-date,
            // while the rest of the settings still load.
            try {
                if (filterFromDateStr != null && filterFromDateStr.length() > 0)
                    filterSettings.setFilterFromDate(sdfFullDate.parse(filterFromDateStr));
                if (filterToDateStr != null && filterToDateStr.length() > 0)
                    filterSettings.setFilterToDate(sdfFullDate.parse(filterToDateStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            filterSettings.setPeriodSelectionFilter(jsonObj.getInt("periodSelectionFilter"));
            // An absent title arrives as an empty string, which the setter turns back into null,
            // so a null title survives the round trip through toJson.
            filterSettings.setPeriodSelectionTitle(jsonObj.optString("periodSelectionTitle"));
            JSONArray filteredGameIds = jsonObj.getJSONArray("filteredGameIds");
            // Ids are appended to the instance's own list returned by the getter, which starts
            // empty on a new instance.
            ArrayList<Long> gameIdList = filterSettings.getFilteredGameIds();

            for (int i = 0; i < filteredGameIds.length(); i++) {
                gameIdList.add(filteredGameIds.getLong(i));
            }
            JSONArray filteredPlayerIds = jsonObj.getJSONArray("filteredPlayerIds");
            ArrayList<Long> filteredPlayerIdList = filterSettings.getFilteredPlayerIds();
            for (int i = 0; i < filteredPlayerIds.length(); i++) {
                filteredPlayerIdList.add(filteredPlayerIds.getLong(i));
            }
            JSONArray filteredLocationIds = jsonObj.getJSONArray("filteredLocationIds");
            ArrayList<Long> filteredLocationIdList = filterSettings.getFilteredLocationIds();
            for (int i = 0; i < filteredLocationIds.length(); i++) {
                filteredLocationIdList.add(filteredLocationIds.getLong(i));
            }
            JSONArray filteredPlayerCounts = jsonObj.getJSONArray("filteredPlayerCounts");
            ArrayList<Integer> filteredPlayerCountList = filterSettings.getFilteredPlayerCounts();
            for (int i = 0; i < filteredPlayerCounts.length(); i++) {
                filteredPlayerCountList.add(filteredPlayerCounts.getInt(i));
            }
            // has guards the optional tag keys, so saves without them load with the tag lists left
            // null.
            if (jsonObj.has("positiveTagIdsList")) {
                JSONArray tagIdsListArr = jsonObj.getJSONArray("positiveTagIdsList");
                List<List<Long>> tagIdsList = new ArrayList<>();
                for (int i = 0; i < tagIdsListArr.length(); i++) {
                    JSONArray tagIdsArr = tagIdsListArr.getJSONArray(i);
                    List<Long> tagIds = new ArrayList<>();
                    for (int j = 0; j < tagIdsArr.length(); j++) {
                        // optLong yields 0 for an entry that cannot be read as a number, and zero
                        // entries are dropped: [[3,0,5],[7]] loads as [[3,5],[7]]. Inner groups
                        // left empty are still kept.
                        long tagId = tagIdsArr.optLong(j);
                        if (tagId != 0L)
                            tagIds.add(tagId);
                    }
                    tagIdsList.add(tagIds);
                }
                filterSettings.positiveTagIdsList = tagIdsList;
            }
            if (jsonObj.has("negativeTagIdsList")) {
                JSONArray tagIdsListArr = jsonObj.getJSONArray("negativeTagIdsList");
                List<List<Long>> tagIdsList = new ArrayList<>();
                for (int i = 0; i < tagIdsListArr.length(); i++) {
                    JSONArray tagIdsArr = tagIdsListArr.getJSONArray(i);
                    List<Long> tagIds = new ArrayList<>();
                    for (int j = 0; j < tagIdsArr.length(); j++) {
                        long tagId = tagIdsArr.optLong(j);
                        if (tagId != 0L)
                            tagIds.add(tagId);
                    }
                    tagIdsList.add(tagIds);
                }
                filterSettings.negativeTagIdsList = tagIdsList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Replacing the instance discards whatever was read before the failure.
            filterSettings = new FilterSettings();
        }
        return filterSettings;
    }

    /**
     * Returns blank defaults when nothing has been saved under SavedFilterSettings- plus
     * contextName, otherwise whatever loadFromJson makes of the stored text, including its blank
     * fallback.
     */
    public static FilterSettings loadForContextName(Context context, String contextName) {
        FilterSettings filterSettings;
        String prefName = "SavedFilterSettings-" + contextName;
        String jsonString = AppUtils.getSharedPreferenceString(context, prefName, null);
        if (jsonString == null) {
            filterSettings = new FilterSettings();
        } else {
            filterSettings = loadFromJson(jsonString);
        }
        return filterSettings;
    }

    /**
     * Deep-copies the persisted fields by a JSON round trip, then copies the fields toJson leaves
     * out. The id lists and tag groups of the copy are new lists, but the excluded-uuid list is
     * the same object in both instances, so changing its contents through either is seen by the
     * other.
     */
    @Override
    public FilterSettings clone() {
        JSONObject jsonObj = toJson();
        FilterSettings newFilterSettings;
        if (jsonObj == null) // Only when toJson failed
            newFilterSettings = new FilterSettings();
        else
           newFilterSettings = loadFromJson(jsonObj.toString());

        newFilterSettings.baseGameIdFilter = baseGameIdFilter;
        newFilterSettings.baseLocationIdFilter = baseLocationIdFilter;
        newFilterSettings.basePlayerIdFilter = basePlayerIdFilter;
        newFilterSettings.contextGameId = contextGameId;
        newFilterSettings.filterExcludedPlayUuids = filterExcludedPlayUuids;
        newFilterSettings.setOnlyImported(isOnlyImported());
        newFilterSettings.setOnlyUnposted(isOnlyUnposted());

        return  newFilterSettings;
    }

    public void saveForContextName(Context context, String contextName) {
        // Nothing is written when toJson returns null, so the previously saved settings stay in
        // place.
        JSONObject jsonObj = toJson();
        if (jsonObj != null) {
            String prefName = "SavedFilterSettings-" + contextName;
            AppUtils.setSharedPreferenceString(context, prefName, jsonObj.toString());
        }
    }

    /**
     * Returns null on JSONException; saveForContextName then skips writing and clone falls back to
     * defaults.
     */
    public JSONObject toJson() {
        try {
            SimpleDateFormat sdfFullDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filterActive", filterActive);
            jsonObject.put("andPlayerFilter", andPlayerFilter);
            jsonObject.put("exactPlayerFilter", exactPlayerFilter);
            jsonObject.put("newToMeFilter", newToMeFilter);
            if (filterFromDate != null)
                jsonObject.put("filterFromDate", sdfFullDate.format(filterFromDate));
            if (filterToDate != null)
                jsonObject.put("filterToDate", sdfFullDate.format(filterToDate));
            jsonObject.put("periodSelectionFilter", periodSelectionFilter);
            jsonObject.putOpt("periodSelectionTitle", periodSelectionTitle); // Does not put! if periodSelectionTitle is null
            JSONArray filteredGameIds = new JSONArray();
            for (Long id : this.filteredGameIds)
                filteredGameIds.put(id);
            jsonObject.put("filteredGameIds", filteredGameIds);
            JSONArray filteredPlayerIds = new JSONArray();
            for (Long id : this.filteredPlayerIds)
                filteredPlayerIds.put(id);
            jsonObject.put("filteredPlayerIds", filteredPlayerIds);
            JSONArray filteredLocationIds = new JSONArray();
            for (Long id : this.filteredLocationIds)
                filteredLocationIds.put(id);
            jsonObject.put("filteredLocationIds", filteredLocationIds);
            JSONArray filteredPlayerCounts = new JSONArray();
            for (Integer count : this.filteredPlayerCounts)
                filteredPlayerCounts.put(count);
            jsonObject.put("filteredPlayerCounts", filteredPlayerCounts);
            JSONArray positiveTagIdsList, negativeTagIdsList;
            // An empty outer tag list is left out just like null, so after a reload it comes back
            // as null; the three has...TagFilter checks give the same answer for both.
            if (this.positiveTagIdsList != null && !this.positiveTagIdsList.isEmpty()) {
                positiveTagIdsList = new JSONArray();
                for (List<Long> tagIds : this.positiveTagIdsList) {
                    JSONArray tagIdsJson = new JSONArray();
                    for (Long tagId : tagIds) {
                        tagIdsJson.put(tagId);
                    }
                    positiveTagIdsList.put(tagIdsJson);
                }
                jsonObject.put("positiveTagIdsList", positiveTagIdsList);
            }
            if (this.negativeTagIdsList != null && !this.negativeTagIdsList.isEmpty()) {
                negativeTagIdsList = new JSONArray();
                for (List<Long> tagIds : this.negativeTagIdsList) {
                    JSONArray tagIdsJson = new JSONArray();
                    for (Long tagId : tagIds) {
                        tagIdsJson.put(tagId);
                    }
                    negativeTagIdsList.put(tagIdsJson);
                }
                jsonObject.put("negativeTagIdsList", negativeTagIdsList);
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<String> getFilterExcludedPlayUuids() {
        return filterExcludedPlayUuids;
    }

    public void setFilterExcludedPlayUuids(List<String> filterExcludedPlayUuids) {
        this.filterExcludedPlayUuids = filterExcludedPlayUuids;
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public void setFilterActive(boolean filterActive) {
        this.filterActive = filterActive;
        updated = true;
    }

    public ArrayList<Long> getFilteredGameIds() {
        return filteredGameIds;
    }

    /**
     * Stores the caller's list itself, not a copy; null is replaced by an empty list so the size
     * checks below never see null.
     */
    public void setFilteredGameIds(ArrayList<Long> filteredGameIds) {
        this.filteredGameIds = filteredGameIds;
        if (filteredGameIds == null)
            this.filteredGameIds = new ArrayList<>();
        updated = true;
    }

    public ArrayList<Long> getFilteredLocationIds() {
        return filteredLocationIds;
    }

    public void setFilteredLocationIds(ArrayList<Long> filteredLocationIds) {
        this.filteredLocationIds = filteredLocationIds;
        if (filteredLocationIds == null)
            this.filteredLocationIds = new ArrayList<>();
        updated = true;
    }

    public ArrayList<Long> getFilteredPlayerIds() {
        return filteredPlayerIds;
    }

    public void setFilteredPlayerIds(ArrayList<Long> filteredPlayerIds) {
        this.filteredPlayerIds = filteredPlayerIds;
        if (filteredPlayerIds == null)
            this.filteredPlayerIds = new ArrayList<>();
        updated = true;
    }

    public boolean isAndPlayerFilter() {
        return andPlayerFilter;
    }

    public void setAndPlayerFilter(boolean value) {
        andPlayerFilter = value;
        updated = true;
    }

    public boolean isExactPlayerFilter() {
        return exactPlayerFilter;
    }

    public void setExactPlayerFilter(boolean value) {
        exactPlayerFilter = value;
        updated = true;
    }

    public ArrayList<Integer> getFilteredPlayerCounts() {
        return filteredPlayerCounts;
    }

    /**
     * Unlike the id setters this copies the given list, so later changes by the caller do not
     * reach these settings; null becomes an empty list.
     */
    public void setFilteredPlayerCounts(List<Integer> filteredPlayerCounts) {
        this.filteredPlayerCounts = filteredPlayerCounts == null ? null : new ArrayList<>(filteredPlayerCounts);
        if (filteredPlayerCounts == null)
            this.filteredPlayerCounts = new ArrayList<>();
        updated = true;
    }

    public Date getFilterFromDate() {
        return filterFromDate;
    }

    public void setFilterFromDate(Date filterFromDate) {
        this.filterFromDate = filterFromDate;
        updated = true;
    }

    public Date getFilterToDate() {
        return filterToDate;
    }

    public void setFilterToDate(Date filterToDate) {
        this.filterToDate = filterToDate;
        updated = true;
    }

    public Integer getPeriodSelectionFilter() {
        return periodSelectionFilter;
    }

    public void setPeriodSelectionFilter(Integer value) {
        periodSelectionFilter = value;
        updated = true;
    }

    public String getPeriodSelectionTitle() {
        return periodSelectionTitle;
    }

    /**
     * Empty and null titles are both stored as null, which toJson then omits.
     */
    public void setPeriodSelectionTitle(String title) {
        if (title == null || title.length() == 0)
            periodSelectionTitle = null;
        else
            periodSelectionTitle = title;
        updated = true;
    }

    public boolean isNewToMeFilter() {
        return newToMeFilter;
    }

    public void setNewToMeFilter(boolean value) {
        newToMeFilter = value;
        updated = true;
    }

    /**
     * Same test as isFilterSet without the game ids; the date range and filterActive are in none
     * of these three checks.
     */
    public boolean isFilterSetOtherThanGameIds() {
        return filteredPlayerIds.size() > 0 || getFilteredLocationIds().size() > 0 || filteredPlayerCounts.size() > 0
                || periodSelectionFilter > 0 || isNewToMeFilter() || hasTagFilter();
    }

    /**
     * As isFilterSet but ignoring the period selection.
     */
    public boolean isFilterSetOtherThanPeriodSelection() {
        return filteredGameIds.size() > 0 || filteredPlayerIds.size() > 0 || getFilteredLocationIds().size() > 0 || filteredPlayerCounts.size() > 0
                || isNewToMeFilter() || hasTagFilter();
    }

    /**
     * True when any id or count list is non-empty, the period selection is above zero, new-to-me
     * is on or hasTagFilter holds; e.g. selecting only a player count of 4 makes it true.
     */
    public boolean isFilterSet() {
        return filteredGameIds.size() > 0 || filteredPlayerIds.size() > 0 || getFilteredLocationIds().size() > 0 || filteredPlayerCounts.size() > 0
                || periodSelectionFilter > 0 || isNewToMeFilter() || hasTagFilter();
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean value) {
        updated = value;
    }

    /**
     * The base ids are not saved to JSON and their setters leave the updated flag alone.
     */
    public Long getBaseGameIdFilter() {
        return baseGameIdFilter;
    }

    public void setBaseGameIdFilter(Long value) {
        baseGameIdFilter = value;
    }

    public Long getBaseLocationIdFilter() {
        return baseLocationIdFilter;
    }

    public void setBaseLocationIdFilter(Long value) {
        baseLocationIdFilter = value;
    }

    public Long getBasePlayerIdFilter() {
        return basePlayerIdFilter;
    }

    public void setBasePlayerIdFilter(Long value) {
        basePlayerIdFilter = value;
    }

    /**
     * Null only when both lists are null; otherwise a pair in which one side may still be null.
     */
    public Pair<List<List<Long>>, List<List<Long>>> getPositiveNegativeTagIdsList() {
        return positiveTagIdsList == null && negativeTagIdsList == null ? null : new Pair<>(positiveTagIdsList, negativeTagIdsList);
    }

    /**
     * A null pair clears both lists; the updated flag is not raised.
     */
    public void setPositiveNegativeTagIdsList(Pair<List<List<Long>>, List<List<Long>>> tagIdsList) {
        positiveTagIdsList = tagIdsList == null ? null : tagIdsList.first;
        negativeTagIdsList = tagIdsList == null ? null : tagIdsList.second;
    }

    /**
     * Looks only at the first group of each list: [[],[4]] counts as no positive tag filter, while
     * [[4],[]] does.
     */
    public boolean hasTagFilter() {
        return (positiveTagIdsList != null && !positiveTagIdsList.isEmpty() && !positiveTagIdsList.get(0).isEmpty()) ||
                (negativeTagIdsList != null && !negativeTagIdsList.isEmpty() && !negativeTagIdsList.get(0).isEmpty());
    }

    /**
     * Unlike hasTagFilter, a list holding only empty groups still counts here, e.g. [[]] gives
     * true.
     */
    public boolean hasNegativeTagFilter() {
        return negativeTagIdsList != null && negativeTagIdsList.size() > 0;
    }

    /**
     * True when either list has two or more groups, e.g. [[1],[2]]; group contents are not
     * inspected.
     */
    public boolean hasAndTagFilter() {
        return (positiveTagIdsList != null && positiveTagIdsList.size() > 1) || (negativeTagIdsList != null && negativeTagIdsList.size() > 1);
    }

    public boolean isOnlyImported() {
        return onlyImported;
    }

    /**
     * Like onlyUnposted and contextGameId, this flag is not saved and its setter leaves updated
     * alone; clone copies it explicitly.
     */
    public void setOnlyImported(boolean onlyImported) {
        this.onlyImported = onlyImported;
    }

    public boolean isOnlyUnposted() {
        return onlyUnposted;
    }

    public void setOnlyUnposted(boolean onlyUnposted) {
        this.onlyUnposted = onlyUnposted;
    }

    public Long getContextGameId() {
        return contextGameId;
    }

    public void setContextGameId(Long gameId) {
        contextGameId = gameId;
    }
}
