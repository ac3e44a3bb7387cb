/*
 * Holds a game filter rule made of two tag lists, positive and negative, and passes both to
 * GameHelper to build its WHERE clause. Static helpers turn pairs of nested tag-id lists into
 * rules and rules back into id lists, count the tags in a rule list, and derive a short display
 * label. Rules are saved as JSON holding the name, type, group and uuid of every tag. They are
 * restored by first looking each tag up by uuid and then falling back to name, type and group.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.GameHelper;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterRuleTag implements FilterRule<FilterRuleTag>, Serializable {

    private static final String TAG_UUID = "uuid";
    private static final String TAG_NAME = "tagName";
    private static final String TAG_TYPE = "tagType";
    private static final String TAG_GROUP = "tagGroup";
    private static final String POSITIVE_TAGS = "positiveTags";
    private static final String NEGATIVE_TAGS = "negativeTags";
    /**
     * Both lists start empty and are replaced wholesale by the setters and by fillInstance; the
     * getters hand out these live lists, which createInstances fills in place.
     */
    private List<Tag> positiveTags = new ArrayList<>();
    private List<Tag> negativeTags = new ArrayList<>();


    /**
     * Sums the positive tags of every rule, plus the negative ones only when negative is true;
     * e.g. rules with (2 positive, 1 negative) and (1 positive) give 3, or 4 with negative set. A
     * null list counts as 0.
     */
    public static int countForTagFilter(List<FilterRuleTag> ruleList, boolean negative) {
        if(ruleList == null)
            return 0;
        int count = 0;
        for(FilterRuleTag ruleTag : ruleList){
            count += ruleTag.getPositiveTags().size();
            if(negative)
                count += ruleTag.getNegativeTags().size();
        }
        return count;
    }

    /**
     * Builds one rule per non-empty inner id list. Only one side of the pair is used: the first
     * list when it is non-null and non-empty, filling positive tags, otherwise the second, filling
     * negative tags. For example, first = [[1, 2], []] yields a single rule with the tags for ids
     * 1 and 2. Ids that Tag.getInstance cannot resolve are dropped, so a rule can end up with no
     * tags and still be added.
     */
    public static List<FilterRuleTag> createInstances(Context context, Pair<List<List<Long>>, List<List<Long>>> selectedTags) {
        List<FilterRuleTag> ruleList = new ArrayList<>();
        if(selectedTags != null) {
            List<List<Long>> loopVar = (selectedTags.first != null && selectedTags.first.isEmpty() == false) ? selectedTags.first : selectedTags.second;
            // Must test the same condition as loopVar so the tags land on the side that matches
            // the list actually chosen.
            boolean isPositiveList = (selectedTags.first != null && selectedTags.first.isEmpty() == false);
            if (loopVar != null) {
                for (List<Long> longs : loopVar) {
                    if (longs.isEmpty())
                        continue;
                    FilterRuleTag ruleTag = new FilterRuleTag();
                    for (Long uuid : longs) {
                        Tag tag = Tag.getInstance(context, uuid);
                        if (tag != null) {
                            if (isPositiveList)
                                ruleTag.getPositiveTags().add(tag);
                            else
                                ruleTag.getNegativeTags().add(tag);

                        }
                    }
                    ruleList.add(ruleTag);
                }
            }
        }
        return ruleList;
    }

    /**
     * Each array element must be a JSON object in the shape written by jsonObject(); any other
     * element makes getJSONObject throw.
     */
    public static List<FilterRuleTag> createInstances(Context context, JSONArray jsonArray) throws JSONException {
        List<FilterRuleTag> ruleList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            FilterRuleTag newRule = new FilterRuleTag().fillInstance(context, jsonArray.getJSONObject(i));
            ruleList.add(newRule);
        }
        return ruleList;
    }

    /**
     * A missing key leaves that list as it was, so a fresh instance keeps an empty list for it.
     */
    private FilterRuleTag fillInstance(Context context, JSONObject jsonObject) throws JSONException {

        // The no-context overload passes null here, so tag lookups then use the main activity.
        if (context == null)
            context = AppUtils.getMainActivity();

        if(jsonObject.has(POSITIVE_TAGS))
            positiveTags = tagsFromJsonArray(context, jsonObject.getJSONArray(POSITIVE_TAGS));

        if(jsonObject.has(NEGATIVE_TAGS))
            negativeTags = tagsFromJsonArray(context, jsonObject.getJSONArray(NEGATIVE_TAGS));

        return this;
    }

    /**
     * Flattens each rule into id lists: its positive tags become one entry of the first list and
     * its negative tags one entry of the second, with empty sides skipped. A rule with only
     * negatives therefore adds nothing to the positive list. Never returns null; a null rule list
     * gives two empty lists.
     */
    public static Pair<List<List<Long>>, List<List<Long>>> getPositiveNegativeTagIdList(List<FilterRuleTag> ruleList) {
        Pair<List<List<Long>>, List<List<Long>>> result = null;
        List<List<Long>> positive = new ArrayList<>();
        List<List<Long>> negative = new ArrayList<>();
        if(ruleList == null)
            result = new Pair<>(positive, negative);
        else {
            for (FilterRuleTag ruleTag : ruleList) {
                if(ruleTag.getPositiveTags().isEmpty() == false) {
                    List<Long> newRule = new ArrayList<>();
                    for (Tag tag : ruleTag.getPositiveTags())
                        newRule.add(tag.getId());
                    positive.add(newRule);
                }
                if(ruleTag.getNegativeTags().isEmpty() == false) {
                    List<Long> newRule = new ArrayList<>();
                    for (Tag tag : ruleTag.getNegativeTags())
                        newRule.add(tag.getId());
                    negative.add(newRule);
                }
            }
            result = new Pair<>(positive, negative);
        }
        return result;
    }

    /**
     * Stores name, type and group next to the uuid so tagsFromJsonArray can still find the tag
     * when the uuid does not resolve; a null list gives an empty array.
     */
    private JSONArray jsonArrayFromTags(List<Tag> tagList) throws JSONException{
        JSONArray jsonArray = new JSONArray();
        if(tagList != null) {
            for (Tag tag : tagList) {
                JSONObject jsonTag = new JSONObject();
                jsonTag.put(TAG_NAME, tag.getName());
                jsonTag.put(TAG_TYPE, tag.getType());
                jsonTag.put(TAG_GROUP, tag.getGroup());
                jsonTag.put(TAG_UUID, tag.getUuid());
                jsonArray.put(jsonTag);
            }
        }
        return jsonArray;
    }

    /**
     * Returns null for a null or empty rule list and for rules that hold no tags. With several
     * rules a summary is possible only when each rule has at most one positive tag and, depending
     * on negative, either no negative tags or at most one; otherwise originalLabel is kept. A
     * summarised label is the single tag's display name or the R.string.n_tags text with the
     * count, e.g. two rules of one positive tag each give that text formatted with 2.
     */
    public static String labelForRules(Context context, List<FilterRuleTag> ruleList, String originalLabel, boolean negative) {
        String newLabel = originalLabel;
        boolean addNotToLabel = false;
        if(ruleList == null || ruleList.isEmpty())
            return null;
        if(ruleList.size() > 1) {
            int tagCount = 0;
            boolean orLogicPossible = true;
            String tagLabel = null;
            for(FilterRuleTag ruleTag : ruleList){
                if(ruleTag.getPositiveTags().size() > 1 ||
                    (negative == false && ruleTag.getNegativeTags().size() > 0) ||
                    (negative && ruleTag.getNegativeTags().size() > 1)){
                        orLogicPossible = false;
                        break;
                }
                // A rule with one positive and one negative tag is labelled by its positive tag.
                if(ruleTag.getPositiveTags().size() > 0) {
                    tagLabel = ruleTag.getPositiveTags().get(0).getDisplayName();
                    tagCount++;
                }
                else if (ruleTag.getNegativeTags().size() > 0){
                    tagLabel = ruleTag.getNegativeTags().get(0).getDisplayName();
                    tagCount++;
                    // Once any rule contributes a negative tag, the final label gets the not-equal
                    // prefix, even when other rules were positive.
                    addNotToLabel = true;
                }
            }
            // rules that can't be summarised keep the original label
            if(orLogicPossible){
                if(tagCount == 0)
                    newLabel = null;
                else if(tagCount == 1)
                    newLabel = tagLabel;
                else
                    newLabel = String.format(context.getString(R.string.n_tags), tagCount);
            }
        }
        else {
            FilterRuleTag ruleTag = ruleList.get(0);
            // Negative tags are only shown when negative is true; otherwise the label stays as
            // given.
            if(ruleTag.getNegativeTags().isEmpty() == false && negative == false)
                newLabel = originalLabel;
            else if(ruleTag.getPositiveTags().isEmpty() && ruleTag.getNegativeTags().isEmpty()){
                newLabel = null;
            }
            else if(ruleTag.getPositiveTags().size() == 1)
                newLabel = ruleTag.getPositiveTags().get(0).getDisplayName();
            else if(ruleTag.getNegativeTags().size() == 1){
                newLabel = ruleTag.getNegativeTags().get(0).getDisplayName();
                addNotToLabel = true;
            }
            else {
                // Reached with several positive tags, or with no positive and several negative
                // tags, in which case the count comes from the negatives and is marked as negated.
                int count = ruleTag.getPositiveTags().size();
                if(count == 0) {
                    count = ruleTag.getNegativeTags().size();
                    addNotToLabel = true;
                }
                newLabel = String.format(context.getString(R.string.n_tags), count);
            }
        }

        // The prefix is skipped for a null or empty label.
        if(newLabel != null && newLabel.length() > 0 && addNotToLabel)
            newLabel = "≠" + newLabel;

        return newLabel;
    }

    /**
     * Each entry must carry all four keys, since getString throws when one is missing. An empty
     * uuid skips the uuid lookup. Tags found neither by uuid nor by name, type and group through
     * DataLoader are left out, so the result can be shorter than the array.
     */
    private List<Tag> tagsFromJsonArray(Context context, JSONArray jsonArray) throws JSONException {
        List<Tag> tagList = new ArrayList<>();
        Tag tag = null;
        DataLoader dataLoader = AppUtils.getDataLoader(context);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonTag = jsonArray.getJSONObject(i);

            // Reset for each entry so a tag from the previous entry is never added again.
            tag = null;
            String uuid = jsonTag.getString(TAG_UUID);
            if(uuid.length() > 0)
                tag = Tag.getInstance(context, uuid);
            if(tag == null)
                tag = dataLoader.getTag(jsonTag.getString(TAG_NAME),
                                        jsonTag.getString(TAG_TYPE),
                                        jsonTag.getString(TAG_GROUP));
            if(tag != null)
                tagList.add(tag);
        }
        return tagList;
    }

    /**
     * Passes a null context, so tag lookups use the main activity.
     */
    @Override
    public FilterRuleTag fillInstance(JSONObject jsonObject) throws JSONException {
        return fillInstance(null, jsonObject);
    }

    /**
     * Tag rules supply only a WHERE clause; no HAVING clause and no where-args are returned.
     */
    @Override
    public String filterHavingClause(boolean positiveRule) {
        return null;
    }

    @Override
    public List<String> filterWhereArgs(boolean positiveRule) {
        return null;
    }

    /**
     * Both lists go into one clause; the positiveRule flag is not used.
     */
    @Override
    public String filterWhereClause(boolean positiveRule) {
        return GameHelper.filterWhereClauseForTags(positiveTags, negativeTags);
    }

    public List<Tag> getNegativeTags() {
        return negativeTags;
    }

    public List<Tag> getPositiveTags() {
        return positiveTags;
    }

    @Override
    public JSONObject jsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(POSITIVE_TAGS, jsonArrayFromTags(positiveTags));
        jsonObject.put(NEGATIVE_TAGS, jsonArrayFromTags(negativeTags));
        return jsonObject;
    }

    /**
     * Fluent setters that store the given list itself, not a copy, and return this for chaining.
     */
    public FilterRuleTag negativeTags(List<Tag> tags) {
        this.setNegativeTags(tags);
        return this;
    }

    public FilterRuleTag positiveTags(List<Tag> tags) {
        this.setPositiveTags(tags);
        return this;
    }

    public void setNegativeTags(List<Tag> tags) {
        this.negativeTags = tags;
    }

    public void setPositiveTags(List<Tag> tags) {
        this.positiveTags = tags;
    }
}
