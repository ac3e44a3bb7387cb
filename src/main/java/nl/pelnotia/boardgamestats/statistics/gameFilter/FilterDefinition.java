/*
 * Holds one saved game filter as a set of rule objects: it reads the rules from JSON, writes them
 * back, and turns them into SQL WHERE and HAVING text with a matching list of bind arguments. A
 * second pass, applyPostFilter(), checks Game objects in memory. Every clause is joined with AND,
 * unless isOrFilter is 1; then each clause is wrapped in parentheses and joined with OR.
 * filterWhereClause() and filterWhereArgs() visit the rules in the same fixed order, so each
 * rule's arguments come in the same sequence as its clause. activeFilterCount(), filterSummary()
 * and isAdvanced() read the same fields to drive the UI. When older JSON is loaded, the old player
 * count and age rules are converted into the newer rule types.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so Java serialization of an instance only works if every rule class and
 * list it holds can itself be serialized.
 */
public class FilterDefinition
	implements Serializable {
	/**
	 * These keys are used both by jsonObject() when writing and by initWithJsonObject() when
	 * reading. Renaming one makes previously stored JSON lose that rule on load. LANGUAGE_RULE,
	 * WEIGHT_RULE and TYPE_RULE fill the bgg-prefixed fields, and PURCHASE_DATE_RULE fills
	 * datePurchasedRule.
	 */
	private static final String COLLECTION_RULES = "collectionRules";
	private static final String TAG_RULES = "tagRules";
	private static final String PLAY_RULES = "playRules";
	private static final String PLAYER_COUNT_RULE = "playerCountRule";
	private static final String PLAY_TIME_RULE = "playTimeRule";
	private static final String AGE_RULE = "ageRule";
	private static final String YEAR_PUBLISHED_RULE = "yearPublishedRule";
	private static final String PURCHASE_DATE_RULE = "purchaseDateRule";
	private static final String LANGUAGE_RULE = "languageRule";
	private static final String WEIGHT_RULE = "weightRule";
	private static final String PUBLISHED_PLAYER_COUNT_RULE = "publishedPlayerCountRule";
	private static final String RECOMMENDED_PLAYER_COUNT_RULE = "recommendedPlayerCountRule";
	private static final String BEST_PLAYER_COUNT_RULE = "bestPlayerCountRule";
	private static final String BGG_AGE_RULE = "bggAgeRule";
	private static final String BGG_YEAR_PUBLISHED_RULE = "bggYearPublishedRule";
	private static final String DESIGNER_RULES = "designerRules";
	private static final String IS_OR_FILTER = "isOrFilter";
	private static final String GAME_TYPE = "gameType";
	private static final String ARTIST_RULES = "artistRules";
	private static final String PUBLISHER_RULES = "publisherRules";
	private static final String CATEGORY_RULES = "categoryRules";
	private static final String MECHANIC_RULES = "mechanicRules";
	private static final String FAMILY_RULES = "familyRules";
	private static final String TYPE_RULE = "typeRule";
	private static final String BGG_RATING_RULE = "bggRatingRule";
	private static final String PRIMARY_PUBLISHERS_RULE = "primaryPublishersRule";
	
	/**
	 * filterWhereClause() turns BASE, EXPANSION and EXPANSION_ONLY into SQL conditions. ANY, and
	 * any value not listed here, adds no condition. activeFilterCount() and isAdvanced() still
	 * treat every value other than ANY as an active setting.
	 */
	public static final int GAME_TYPE_ANY = 0;
	public static final int GAME_TYPE_BASE = 1;
	public static final int GAME_TYPE_EXPANSION = 2;
	public static final int GAME_TYPE_EXPANSION_ONLY = 3;
	
	// If null, use AND, if 1, use OR.
	private Integer isOrFilter = null;
	/**
	 * Starts at GAME_TYPE_ANY, so a filter built with the no-argument constructor does not
	 * restrict base games or expansions.
	 */
	private int gameType = GAME_TYPE_ANY;
	
	/**
	 * Each element of these lists adds its own clause, joined with the same connector as every
	 * other rule. Several entries in one list therefore narrow the result under AND and widen it
	 * under OR.
	 */
	private List<FilterRuleCollection> collectionRulesAnd = new ArrayList<>();
	private List<FilterRuleTag> tagRulesAnd = new ArrayList<>();
	private List<FilterRulePlay> playRulesAnd = new ArrayList<>();
	private List<FilterRuleBggList> designerRulesAnd = new ArrayList<>();
	private List<FilterRuleBggList> artistRulesAnd = new ArrayList<>();
	private List<FilterRuleBggList> publisherRulesAnd = new ArrayList<>();
	private List<FilterRuleBggList> categoryRulesAnd = new ArrayList<>();
	private List<FilterRuleBggList> mechanicRulesAnd = new ArrayList<>();
	private List<FilterRuleBggList> familyRulesAnd = new ArrayList<>();
	/**
	 * Holds a list like the other list rules, stored and read under PRIMARY_PUBLISHERS_RULE.
	 */
	private List<FilterRuleBggList> primaryPublishersRule = new ArrayList<>();
	
	/**
	 * A null single rule means that rule is absent. playerCountRule and ageRule are the old forms
	 * that initWithJsonObject() converts into publishedPlayerCountRule and bggMinAgeRule.
	 */
	private FilterRulePlayerCount playerCountRule;
	private FilterRulePlayTime playTimeRule;
	private FilterRuleAge ageRule;
	private FilterRuleYearPublished yearPublishedRule;
	private FilterRuleDatePurchased datePurchasedRule;
	private FilterRuleBggPlayerCount publishedPlayerCountRule;
	private FilterRuleBggPlayerCount recommendedPlayerCountRule;
	private FilterRuleBggPlayerCount bestPlayerCountRule;
	private FilterRuleBggMinAge bggMinAgeRule;
	private FilterRuleBggYearPublished bggYearPublishedRule;
	private FilterRuleBggLanguage bggLanguageRule;
	private FilterRuleBggWeight bggWeightRule;
	private FilterRuleBggType bggTypeRule;
	private FilterRuleBggRating bggRatingRule;
	
	
	/**
	 * Creates a filter with no rules. Callers can then fill it through the fluent methods such as
	 * gameType() or addCollectionRuleAnd(), which return this.
	 */
	public FilterDefinition() {
	}
	
	// Convenience constructor for initWithJsonObject().
	public FilterDefinition(Context context, String filterJson) {
		// If the string is not valid JSON, the exception is logged and initWithJsonObject() is
		// never called, so the instance stays an empty default filter instead of failing.
		try {
			final JSONObject jfilter = new JSONObject(filterJson);
			initWithJsonObject(context, jfilter);
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), "Exception creating JSON object from String: " + ex, ex);
		}
	}
	
	// Convenience constructor for initWithJsonObject().
	public FilterDefinition(Context context, HashMap jfilter) {
		// Wraps the map in a JSONObject. Any exception while reading the rules is caught and
		// logged inside initWithJsonObject().
		initWithJsonObject(context, new JSONObject(jfilter));
	}
	
	/**
	 * Whether a connector is added depends on the builder's current length, which lets successive
	 * calls share one builder. Example with clauses "a" and "b": in AND mode the result is "a AND
	 * b"; in OR mode "(a) " is written first, then " OR (b) ", giving "(a)  OR (b) ". A rule whose
	 * clause is null is skipped with no connector.
	 */
	private void addAndHavingClausesForRules(StringBuilder builder, List<? extends FilterRule> rules) {
		// OR is used only when isOrFilter is exactly 1. Null, 0 or any other value gives AND.
		final boolean hasOrConnector = (isOrFilter != null && isOrFilter == 1);
		
		// Iterates over a copy of the list rather than the list itself.
		final ArrayList<? extends FilterRule> theRules = new ArrayList<>(rules);
		for (FilterRule rule : theRules) {
			final String clause = rule.filterHavingClause(hasOrConnector);
			if (clause != null) {
				if (builder.length() > 0) {
					if (hasOrConnector) builder.append(" OR ");
					else builder.append(" AND ");
				}
				
				if (hasOrConnector) builder.append("(");
				builder.append(clause);
				if (hasOrConnector) builder.append(") ");
			}
		}
	}
	
	/**
	 * Same joining logic as addAndHavingClausesForRules(), but it asks each rule for its WHERE
	 * clause. The same connector choice must be passed to filterWhereArgs() so the arguments match
	 * what the clause contains.
	 */
	private void addAndWhereClausesForRules(StringBuilder builder, List<? extends FilterRule> rules) {
		final boolean hasOrConnector = (isOrFilter != null && isOrFilter == 1);
		
		final ArrayList<? extends FilterRule> theRules = new ArrayList<>(rules);
		for (FilterRule rule : theRules) {
			final String clause = rule.filterWhereClause(hasOrConnector);
			if (clause != null) {
				if (builder.length() > 0) {
					if (hasOrConnector) builder.append(" OR ");
					else builder.append(" AND ");
				}
				
				if (hasOrConnector) builder.append("(");
				builder.append(clause);
				if (hasOrConnector) builder.append(") ");
			}
		}
	}
	
	/**
	 * Single-rule form of the HAVING joiner. A null rule, or a rule whose clause is null, leaves
	 * the builder unchanged.
	 */
	private void addOptionalHavingClauseForRule(StringBuilder builder, FilterRule rule) {
		if (rule == null) return;
		
		final boolean hasOrConnector = (isOrFilter != null && isOrFilter == 1);
		final String clause = rule.filterHavingClause(hasOrConnector);
		if (clause != null) {
			if (builder.length() > 0) {
				if (hasOrConnector) builder.append(" OR ");
				else builder.append(" AND ");
			}
			
			if (hasOrConnector) builder.append("(");
			builder.append(clause);
			if (hasOrConnector) builder.append(") ");
		}
	}
	
	/**
	 * Appends the rule's arguments in the order the rule returns them. A null rule or a null
	 * argument list adds nothing, which matches the clause methods skipping that rule.
	 */
	private void addOptionalWhereArgsForRule(List<String> args, FilterRule rule) {
		if (rule == null) return;
		
		final boolean hasOrConnector = (isOrFilter != null && isOrFilter == 1);
		// The connector flag is passed to the rule so its arguments are built for the same AND/OR
		// mode as the clause produced from it.
		final List<String> ruleArgs = rule.filterWhereArgs(hasOrConnector);
		if (ruleArgs != null) {
			args.addAll(ruleArgs);
		}
	}
	
	private void addOptionalWhereClauseForRule(StringBuilder builder, FilterRule rule) {
		if (rule == null) return;
		
		final boolean hasOrConnector = (isOrFilter != null && isOrFilter == 1);
		final String clause = rule.filterWhereClause(hasOrConnector);
		if (clause != null) {
			if (builder.length() > 0) {
				if (hasOrConnector) builder.append(" OR ");
				else builder.append(" AND ");
			}
			
			if (hasOrConnector) builder.append("(");
			builder.append(clause);
			if (hasOrConnector) builder.append(") ");
		}
	}
	
	/**
	 * Runs addOptionalWhereArgsForRule() for each element in list order, which matches the order
	 * in which addAndWhereClausesForRules() emits the clauses.
	 */
	private void addWhereArgsForRules(List<String> args, List<? extends FilterRule> rules) {
		final ArrayList<? extends FilterRule> theRules = new ArrayList<>(rules);
		for (FilterRule rule : theRules) {
			addOptionalWhereArgsForRule(args, rule);
		}
	}
	
	/**
	 * Reads each key only if it is present; absent keys leave the field at its default. The reads
	 * run in sequence inside one try block, so an exception, such as a key holding the wrong JSON
	 * type, is logged and stops reading at that point. Rules parsed before it stay set, and the
	 * conversion of old rules at the end is skipped.
	 */
	private void initWithJsonObject(Context context, JSONObject jfilter) {
		try {
			// getInt() throws if the stored value cannot be read as a number, which ends the whole
			// read through the catch below.
			if (jfilter.has(IS_OR_FILTER)) isOrFilter = jfilter.getInt(IS_OR_FILTER);
			if (jfilter.has(GAME_TYPE)) gameType = jfilter.getInt(GAME_TYPE);
			
			if (jfilter.has(COLLECTION_RULES)) {
				// addAll appends to the list. Because this runs right after construction, the list
				// starts empty and ends up holding exactly the stored rules.
				collectionRulesAnd.addAll(FilterRuleCollection.createInstances(
						jfilter.getJSONArray(COLLECTION_RULES)));
			}
			
			// If the first collection rule is a negation, it needs to be preceded by a rule that includes all,
			// in order for the results to be right.
			if (collectionRulesAnd.size() > 0) {
				// Example: stored rules [negated status] become [new FilterRuleCollection(),
				// negated status]. Because this leaves two entries, isAdvancedStatusFilter() later
				// returns true for any loaded filter that starts with a negation.
				if (collectionRulesAnd.get(0).isNegation()) {
					collectionRulesAnd.add(0, new FilterRuleCollection());
				}
			}
			
			if (jfilter.has(PLAY_RULES)) {
				playRulesAnd.addAll(FilterRulePlay.createInstances(jfilter.getJSONArray(PLAY_RULES)));
			}
			
			if (jfilter.has(TAG_RULES)) {
				// Tag rules are the only list rules built with the Context.
				tagRulesAnd.addAll(FilterRuleTag.createInstances(context, jfilter.getJSONArray(TAG_RULES)));
			}
			
			if (jfilter.has(PLAYER_COUNT_RULE)) {
				// fillInstance() returns the filled rule, so the new instance can be assigned in
				// one step.
				playerCountRule = new FilterRulePlayerCount().fillInstance(jfilter.getJSONObject(PLAYER_COUNT_RULE));
			}
			if (jfilter.has(PLAY_TIME_RULE)) {
				playTimeRule = new FilterRulePlayTime().fillInstance(jfilter.getJSONObject(PLAY_TIME_RULE));
			}
			if (jfilter.has(AGE_RULE)) {
				ageRule = new FilterRuleAge().fillInstance(jfilter.getJSONObject(AGE_RULE));
			}
			if (jfilter.has(YEAR_PUBLISHED_RULE)) {
				yearPublishedRule = new FilterRuleYearPublished().fillInstance(jfilter.getJSONObject(YEAR_PUBLISHED_RULE));
			}
			if (jfilter.has(PURCHASE_DATE_RULE)) {
				datePurchasedRule = new FilterRuleDatePurchased().fillInstance(jfilter.getJSONObject(PURCHASE_DATE_RULE));
			}
			if (jfilter.has(LANGUAGE_RULE)) {
				// The key LANGUAGE_RULE fills bggLanguageRule, and the next two blocks likewise
				// fill the bgg-prefixed weight and type rules.
				bggLanguageRule = new FilterRuleBggLanguage().fillInstance(jfilter.getJSONObject(LANGUAGE_RULE));
			}
			if (jfilter.has(WEIGHT_RULE)) {
				bggWeightRule = new FilterRuleBggWeight().fillInstance(jfilter.getJSONObject(WEIGHT_RULE));
			}
			if (jfilter.has(TYPE_RULE)) {
				bggTypeRule = new FilterRuleBggType().fillInstance(jfilter.getJSONObject(TYPE_RULE));
			}
			if (jfilter.has(BGG_RATING_RULE)) {
				bggRatingRule = new FilterRuleBggRating().fillInstance(jfilter.getJSONObject(BGG_RATING_RULE));
			}
			if (jfilter.has(PUBLISHED_PLAYER_COUNT_RULE)) {
				// The same rule class serves three fields; only the JSON key decides which field
				// is filled.
				publishedPlayerCountRule = new FilterRuleBggPlayerCount().fillInstance(jfilter.getJSONObject(PUBLISHED_PLAYER_COUNT_RULE));
			}
			if (jfilter.has(RECOMMENDED_PLAYER_COUNT_RULE)) {
				recommendedPlayerCountRule = new FilterRuleBggPlayerCount().fillInstance(jfilter.getJSONObject(RECOMMENDED_PLAYER_COUNT_RULE));
			}
			if (jfilter.has(BEST_PLAYER_COUNT_RULE)) {
				bestPlayerCountRule = new FilterRuleBggPlayerCount().fillInstance(jfilter.getJSONObject(BEST_PLAYER_COUNT_RULE));
			}
			if (jfilter.has(BGG_AGE_RULE)) {
				bggMinAgeRule = new FilterRuleBggMinAge().fillInstance(jfilter.getJSONObject(BGG_AGE_RULE));
			}
			if (jfilter.has(BGG_YEAR_PUBLISHED_RULE)) {
				bggYearPublishedRule = new FilterRuleBggYearPublished().fillInstance(jfilter.getJSONObject(BGG_YEAR_PUBLISHED_RULE));
			}
			
			if (jfilter.has(DESIGNER_RULES)) {
				// Every list-based rule type shares FilterRuleBggList.createInstances(). Which
				// list an array lands in is decided only by the key it was stored under.
				designerRulesAnd.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(DESIGNER_RULES)));
			}
			if (jfilter.has(ARTIST_RULES)) {
				artistRulesAnd.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(ARTIST_RULES)));
			}
			if (jfilter.has(PUBLISHER_RULES)) {
				publisherRulesAnd.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(PUBLISHER_RULES)));
			}
			if (jfilter.has(CATEGORY_RULES)) {
				categoryRulesAnd.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(CATEGORY_RULES)));
			}
			if (jfilter.has(MECHANIC_RULES)) {
				mechanicRulesAnd.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(MECHANIC_RULES)));
			}
			if (jfilter.has(FAMILY_RULES)) {
				familyRulesAnd.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(FAMILY_RULES)));
			}
			if (jfilter.has(PRIMARY_PUBLISHERS_RULE)) {
				primaryPublishersRule.addAll(FilterRuleBggList.createInstances(jfilter.getJSONArray(PRIMARY_PUBLISHERS_RULE)));
			}
			
			// This runs after all newer rules are read, so a converted old rule replaces any
			// publishedPlayerCountRule or bggMinAgeRule that was stored next to it.
			if (playerCountRule != null || ageRule != null) {
				// Old-type rules are defined. These need to be converted.
				convertToBggBasedRules();
			}
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), "Exception reading filterDefinition from JSON: " + ex, ex);
		}
	}
	
	/**
	 * Rules whose jsonObject() returns null are left out, so the array can be shorter than the
	 * list. An empty list gives an empty array rather than null.
	 */
	public static JSONArray jsonValuesForFilterRules(List<? extends FilterRule> rules)
		throws JSONException {
		
		// A fresh array per call; jsonObject() puts one of these under each list key.
		final JSONArray jrules = new JSONArray();
		
		final ArrayList<? extends FilterRule> theRules = new ArrayList<>(rules);
		for (FilterRule rule : theRules) {
			final JSONObject jval = rule.jsonObject();
			if (jval != null) {
				jrules.put(jval);
			}
		}
		
		return jrules;
	}
	
	/**
	 * A Boolean is returned as it is, and an Integer is true only when it equals 1. Any other
	 * input, including null, a Long or a string such as "true", gives false.
	 */
	public static Boolean toBool(Object val) {
		if (val instanceof Boolean) return (Boolean) val;
		if (val instanceof Integer) return ((Integer) val) == 1;
		
		return false;
	}
	
	/**
	 * Counts active groups, not individual rules. Example: gameType BASE, two tag rules with
	 * positive tags, and an enabled, active weight rule give 3. Old-style single rules count when
	 * they are non-null. The newer single rules count only if they are enabled and also active or
	 * have a selection.
	 */
	public int activeFilterCount() {
		int filterCount = 0;
		if (gameType != GAME_TYPE_ANY) ++filterCount;
		
		// A collection rule is active if it has no status or at least one status. The break makes
		// the whole list count once, however many rules match.
		for (FilterRuleCollection rule : collectionRulesAnd) {
			if (rule.hasNoStatus() || rule.statusCount() > 0) {
				++filterCount;
				break;
			}
		}
		boolean hasTagRule = false;
		for (FilterRuleTag rule : tagRulesAnd) {
			if (rule.getPositiveTags().size() > 0 || rule.getNegativeTags().size() > 0) {
				hasTagRule = true;
				break;
			}
		}
		if (hasTagRule) ++filterCount;
		
		// Play rules count as soon as the list has any element, whatever their content.
		if (playRulesAnd.size() > 0) ++filterCount;
		if (playerCountRule != null) ++filterCount;
		if (playTimeRule != null) ++filterCount;
		if (ageRule != null) ++filterCount;
		if (yearPublishedRule != null) ++filterCount;
		if (datePurchasedRule != null) ++filterCount;
		
		if (publishedPlayerCountRule != null && publishedPlayerCountRule.isEnabled()) {
			if (publishedPlayerCountRule.isActive()) ++filterCount;
		}
		if (recommendedPlayerCountRule != null && recommendedPlayerCountRule.isEnabled()) {
			if (recommendedPlayerCountRule.isActive()) ++filterCount;
		}
		if (bestPlayerCountRule != null && bestPlayerCountRule.isEnabled()) {
			if (bestPlayerCountRule.isActive()) ++filterCount;
		}
		if (bggMinAgeRule != null && bggMinAgeRule.isEnabled()) {
			if (bggMinAgeRule.isActive()) ++filterCount;
		}
		if (bggYearPublishedRule != null && bggYearPublishedRule.isEnabled()) {
			if (bggYearPublishedRule.hasSelection()) ++filterCount;
		}
		if (bggLanguageRule != null && bggLanguageRule.isEnabled()) {
			if (bggLanguageRule.hasSelection()) ++filterCount;
		}
		if (bggWeightRule != null && bggWeightRule.isEnabled()) {
			if (bggWeightRule.isActive()) ++filterCount;
		}
		if (bggTypeRule != null && bggTypeRule.isEnabled()) {
			if (bggTypeRule.hasSelection()) ++filterCount;
		}
		if (bggRatingRule != null && bggRatingRule.isEnabled()) {
			if (bggRatingRule.isActive()) ++filterCount;
		}
		
		boolean hasDesignerRule = false;
		// Designer rules add at most one to the count, and only when at least one of them is
		// enabled and has a selection. The other list types below follow the same pattern.
		for (FilterRuleBggList rule : designerRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasDesignerRule = true;
					break;
				}
			}
		}
		if (hasDesignerRule) ++filterCount;
		
		boolean hasArtistRule = false;
		for (FilterRuleBggList rule : artistRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasArtistRule = true;
					break;
				}
			}
		}
		if (hasArtistRule) ++filterCount;
		
		boolean hasPublisherRule = false;
		for (FilterRuleBggList rule : publisherRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasPublisherRule = true;
					break;
				}
			}
		}
		if (hasPublisherRule) ++filterCount;
		
		boolean hasCategoryRule = false;
		for (FilterRuleBggList rule : categoryRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasCategoryRule = true;
					break;
				}
			}
		}
		if (hasCategoryRule) ++filterCount;
		
		boolean hasMechanicRule = false;
		for (FilterRuleBggList rule : mechanicRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasMechanicRule = true;
					break;
				}
			}
		}
		if (hasMechanicRule) ++filterCount;
		
		boolean hasFamilyRule = false;
		for (FilterRuleBggList rule : familyRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasFamilyRule = true;
					break;
				}
			}
		}
		if (hasFamilyRule) ++filterCount;
		
		boolean hasPrimaryPublisherRule = false;
		for (FilterRuleBggList rule : primaryPublishersRule) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					hasPrimaryPublisherRule = true;
					break;
				}
			}
		}
		if (hasPrimaryPublisherRule) ++filterCount;
		
		return filterCount;
	}
	
	/**
	 * Adds to the list returned by the getter, which is the stored list itself. Returns this so
	 * calls can be chained.
	 */
	public FilterDefinition addCollectionRuleAnd(FilterRuleCollection rule) {
		getCollectionRulesAnd().add(rule);
		return this;
	}
	
	public FilterDefinition addPlayRulesAnd(FilterRulePlay rule) {
		getPlayRulesAnd().add(rule);
		return this;
	}
	
	public FilterDefinition addTagRulesAnd(FilterRuleTag rule) {
		getTagRulesAnd().add(rule);
		return this;
	}
	
	public FilterDefinition ageRule(FilterRuleAge ageRule) {
		setAgeRule(ageRule);
		return this;
	}
	
	/**
	 * Second, in-memory pass for rules that the SQL cannot express on its own. In AND mode a game
	 * is kept only if it passes every post rule that is set. Here a rule is applied when it is
	 * non-null; whether it is enabled is not checked. hasPostFilter() reports whether any of these
	 * rules would apply.
	 */
	public ArrayList<Game> applyPostFilter(List<Game> games) {
		final boolean hasOrConnector = (isOrFilter != null && isOrFilter == 1);
		
		if (hasOrConnector) {
			// In OR mode no post rule is applied and a new list holding all games is returned.
			// Callers may change the result without touching the input.
			return new ArrayList<>(games);
		}
		
		final ArrayList<Game> out = new ArrayList<>();
		for (Game game : games) {
			if (datePurchasedRule != null) {
				if (!datePurchasedRule.postFilterMatchFunction(game)) continue;
			}
			if (bestPlayerCountRule != null) {
				if (!bestPlayerCountRule.postFilterMatchFunction(game)) continue;
			}
			if (recommendedPlayerCountRule != null) {
				if (!recommendedPlayerCountRule.postFilterMatchFunction(game)) continue;
			}
			if (bggLanguageRule != null) {
				if (!bggLanguageRule.postFilterMatchFunction(game)) continue;
			}
			if (bggYearPublishedRule != null) {
				if (!bggYearPublishedRule.postFilterMatchFunction(game)) continue;
			}
			
			// All publisher rules have to match.
			if (!publisherRulesAnd.isEmpty()) {
				// A single failing publisher rule drops the game. Example: rules for two
				// publishers keep only games that pass both checks.
				boolean doesMatch = true;
				for (FilterRuleBggList rule : publisherRulesAnd) {
					if (!rule.postFilterMatchFunction(game)) {
						doesMatch = false;
						break;
					}
				}
				if (!doesMatch) continue;
			}
			// The rating rule is applied only while the EnableRatings preference is true.
			// hasPostFilter() reads the same preference with the same default of false.
			if (bggRatingRule != null
				&& AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false)) {
				
				if (!bggRatingRule.postFilterMatchFunction(game)) continue;
			}
			
			// Reached only after every non-null post rule accepted the game.
			out.add(game);
		}
		
		return out;
	}
	
	/**
	 * Clean up, in order to reduce SQL complexity for cases where filters are actually
	 * irrelevant, such as lists without any enabled rule that has a selection.
	 */
	public void cleanupEmptyFilters() {
		// Each list is either cleared completely or kept whole. If any collection rule has no
		// status or at least one status, every collection rule stays, including inactive ones.
		// Play rules, playTimeRule, yearPublishedRule, datePurchasedRule and the old player count
		// and age rules are not touched.
		boolean noActiveRule = true;
		for (FilterRuleCollection rule : collectionRulesAnd) {
			if (rule.hasNoStatus() || rule.statusCount() > 0) {
				noActiveRule = false;
				break;
			}
		}
		if (noActiveRule) collectionRulesAnd.clear();
		
		noActiveRule = true;
		// Tag rules are cleared only when no rule has either a positive or a negative tag.
		for (FilterRuleTag rule : tagRulesAnd) {
			if (!rule.getPositiveTags().isEmpty() || !rule.getNegativeTags().isEmpty()) {
				noActiveRule = false;
				break;
			}
		}
		if (noActiveRule) tagRulesAnd.clear();
		
		// Drop single rules that have no effect.
		if (publishedPlayerCountRule != null && !publishedPlayerCountRule.isActive()) {
			// Single rules are dropped based on isActive() or hasSelection(), not on isEnabled().
			// A disabled rule that is still active keeps its field.
			publishedPlayerCountRule = null;
		}
		if (recommendedPlayerCountRule != null && !recommendedPlayerCountRule.isActive()) {
			recommendedPlayerCountRule = null;
		}
		if (bestPlayerCountRule != null && !bestPlayerCountRule.isActive()) {
			bestPlayerCountRule = null;
		}
		if (bggMinAgeRule != null && !bggMinAgeRule.isActive()) {
			bggMinAgeRule = null;
		}
		if (bggYearPublishedRule != null && !bggYearPublishedRule.hasSelection()) {
			bggYearPublishedRule = null;
		}
		if (bggLanguageRule != null && !bggLanguageRule.hasSelection()) {
			bggLanguageRule = null;
		}
		if (bggWeightRule != null && !bggWeightRule.isActive()) {
			bggWeightRule = null;
		}
		if (bggTypeRule != null && !bggTypeRule.hasSelection()) {
			bggTypeRule = null;
		}
		if (bggRatingRule != null && !bggRatingRule.isActive()) {
			bggRatingRule = null;
		}
		
		noActiveRule = true;
		// A list is kept only if at least one rule in it is both enabled and has a selection. The
		// same test is repeated below for each list type, ending with primaryPublishersRule.
		for (FilterRuleBggList rule : designerRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) designerRulesAnd.clear();
		
		noActiveRule = true;
		for (FilterRuleBggList rule : artistRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) artistRulesAnd.clear();
		
		noActiveRule = true;
		for (FilterRuleBggList rule : publisherRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) publisherRulesAnd.clear();
		
		noActiveRule = true;
		for (FilterRuleBggList rule : categoryRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) categoryRulesAnd.clear();
		
		noActiveRule = true;
		for (FilterRuleBggList rule : mechanicRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) mechanicRulesAnd.clear();
		
		noActiveRule = true;
		for (FilterRuleBggList rule : familyRulesAnd) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) familyRulesAnd.clear();
		
		noActiveRule = true;
		for (FilterRuleBggList rule : primaryPublishersRule) {
			if (rule.isEnabled()) {
				if (rule.hasSelection()) {
					noActiveRule = false;
					break;
				}
			}
		}
		if (noActiveRule) primaryPublishersRule.clear();
	}
	
	/**
	 * Converts the old rules into their newer forms and clears the old fields. Example: supported
	 * counts [2, 3, 5] give a published rule of range type "entirely" from 2 to 5. A null or empty
	 * count list leaves playerCountRule in place. Any existing publishedPlayerCountRule or
	 * bggMinAgeRule is replaced.
	 */
	public void convertToBggBasedRules() {
		Log.d("FilterDefinition", "Converting to BGG-based rules");
		if (playerCountRule != null) {
			final List<Integer> supportedCounts = playerCountRule.getSupportedPlayerCounts();
			if (supportedCounts != null && !supportedCounts.isEmpty()) {
				// Starting values for the minimum and maximum scan. Each supported count lowers
				// the minimum below 1000 or raises the maximum above 0.
				int minCount = 1000;
				int maxCount = 0;
				for (int count : supportedCounts) {
					minCount = Math.min(minCount, count);
					maxCount = Math.max(maxCount, count);
				}
				final FilterRuleBggPlayerCount newRule = new FilterRuleBggPlayerCount();
				newRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.published);
				newRule.setRangeType(FilterRuleBggPlayerCount.PlayerCountRangeType.entirely);
				newRule.setMinPlayerCount(minCount);
				newRule.setMaxPlayerCount(maxCount);
				publishedPlayerCountRule = newRule;
				
				playerCountRule = null;
			}
		}
		
		if (ageRule != null) {
			FilterRuleBggMinAge newRule = new FilterRuleBggMinAge();
			newRule.setFilterType(FilterRuleBggMinAge.MinAgeFilterType.official);
			// The old minimum age becomes the upper bound of the official minimum-age rule.
			newRule.setAtMost(ageRule.minAge());
			bggMinAgeRule = newRule;
			
			ageRule = null;
		}
	}
	
	/**
	 * Returns the first rule that is set, checking best, then recommended, then published. For
	 * example, with published and best both set, best is returned. Whether a rule is enabled is
	 * not considered. If none is set, a published rule is created and stored, so this call can
	 * change the filter.
	 */
	public FilterRuleBggPlayerCount createSinglePlayerCountFilter() {
		FilterRuleBggPlayerCount rule = null;
		if (publishedPlayerCountRule != null) {
			rule = publishedPlayerCountRule;
		}
		if (recommendedPlayerCountRule != null) {
			rule = recommendedPlayerCountRule;
		}
		if (bestPlayerCountRule != null) {
			rule = bestPlayerCountRule;
		}
		if (rule == null) {
			// If all are null, initialize the published count filter.
			publishedPlayerCountRule = new FilterRuleBggPlayerCount();
			publishedPlayerCountRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.published);
			
			rule = publishedPlayerCountRule;
		}
		
		return rule;
	}
	
	public FilterDefinition datePurchasedRule(FilterRuleDatePurchased datePurchasedRule) {
		setDatePurchasedRule(datePurchasedRule);
		return this;
	}
	
	/**
	 * Appends HAVING clauses in a fixed order and returns null rather than an empty string when no
	 * rule produced a clause. gameType plays no part here; it is handled only in
	 * filterWhereClause().
	 */
	public String filterHavingClause() {
		final StringBuilder builder = new StringBuilder();
		addAndHavingClausesForRules(builder, collectionRulesAnd);
		addAndHavingClausesForRules(builder, tagRulesAnd);
		addAndHavingClausesForRules(builder, playRulesAnd);
		addOptionalHavingClauseForRule(builder, playerCountRule);
		addOptionalHavingClauseForRule(builder, playTimeRule);
		addOptionalHavingClauseForRule(builder, ageRule);
		addOptionalHavingClauseForRule(builder, yearPublishedRule);
		addOptionalHavingClauseForRule(builder, datePurchasedRule);
		addOptionalHavingClauseForRule(builder, publishedPlayerCountRule);
		addOptionalHavingClauseForRule(builder, recommendedPlayerCountRule);
		addOptionalHavingClauseForRule(builder, bestPlayerCountRule);
		addOptionalHavingClauseForRule(builder, bggMinAgeRule);
		addOptionalHavingClauseForRule(builder, bggYearPublishedRule);
		addOptionalHavingClauseForRule(builder, bggLanguageRule);
		addOptionalHavingClauseForRule(builder, bggWeightRule);
		addOptionalHavingClauseForRule(builder, bggTypeRule);
		addOptionalHavingClauseForRule(builder, bggRatingRule);
		
		addAndHavingClausesForRules(builder, designerRulesAnd);
		addAndHavingClausesForRules(builder, artistRulesAnd);
		addAndHavingClausesForRules(builder, publisherRulesAnd);
		addAndHavingClausesForRules(builder, categoryRulesAnd);
		addAndHavingClausesForRules(builder, mechanicRulesAnd);
		addAndHavingClausesForRules(builder, familyRulesAnd);
		addAndHavingClausesForRules(builder, primaryPublishersRule);
		
		if (builder.length() == 0) return null;
		
		return builder.toString();
	}
	
	/**
	 * Returns the stored list itself, so adding to or removing from it changes this filter. With
	 * createIfNone, an empty list gets a fresh rule of the requested type added before it is
	 * returned. A null listType throws NullPointerException at the switch, and an unhandled
	 * constant throws the error in the default branch.
	 */
	public List<FilterRuleBggList> filterRulesForType(FilterRuleBggList.BggFilterListType listType, boolean createIfNone) {
		List<FilterRuleBggList> allListRules;
		switch (listType) {
			case designer:
				allListRules = designerRulesAnd;
				break;
			case artist:
				allListRules = artistRulesAnd;
				break;
			case publisher:
				allListRules = publisherRulesAnd;
				break;
			case category:
				allListRules = categoryRulesAnd;
				break;
			case mechanic:
				allListRules = mechanicRulesAnd;
				break;
			case family:
				allListRules = familyRulesAnd;
				break;
			case primaryPublisher:
				allListRules = primaryPublishersRule;
				break;
			default:
				throw new IncompatibleClassChangeError();
		}
		if (allListRules.isEmpty() && createIfNone) {
			final FilterRuleBggList bggListRule = new FilterRuleBggList();
			bggListRule.setFilterType(listType);
			
			allListRules.add(bggListRule);
		}
		return allListRules;
	}
	
	/**
	 * Builds a comma-separated, human-readable summary from the same activity tests as
	 * activeFilterCount(). It returns an empty string, never null, when nothing is active.
	 */
	public String filterSummary(Context context) {
		final StringBuilder builder = new StringBuilder();
		
		if (gameType != GAME_TYPE_ANY) {
			if (builder.length() > 0) builder.append(", ");
			
			// A gameType value other than these three appends no label.
			if (gameType == GAME_TYPE_BASE) builder.append(context.getString(R.string.base_game));
			if (gameType == GAME_TYPE_EXPANSION) builder.append(context.getString(R.string.expansion));
			if (gameType == GAME_TYPE_EXPANSION_ONLY) builder.append(context.getString(R.string.expansion_only));
		}
		
		// Unlike tag and play rules, which are summarized by one combined label, each active
		// collection rule adds its own label.
		for (FilterRuleCollection rule : collectionRulesAnd) {
			if (rule.hasNoStatus() || rule.statusCount() > 0) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(rule.labelAll(context));
			}
		}
		
		boolean hasTagRule = false;
		for (FilterRuleTag rule : tagRulesAnd) {
			if (!rule.getPositiveTags().isEmpty() || !rule.getNegativeTags().isEmpty()) {
				hasTagRule = true;
				break;
			}
		}
		if (hasTagRule) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(FilterRuleTag.labelForRules(context, tagRulesAnd, context.getString(R.string.advanced), false));
		}
		
		if (!playRulesAnd.isEmpty()) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(FilterRulePlay.labelForRules(context, playRulesAnd));
		}
		
		// The localized "any" text is handed to each rule's getLabel() as the fallback wording.
		final String defaultLabel = context.getString(R.string.any);
		if (playerCountRule != null) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(playerCountRule.getLabel(context, defaultLabel));
		}
		if (playTimeRule != null) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(playTimeRule.getLabel(context, defaultLabel));
		}
		if (ageRule != null) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(ageRule.getLabel(context, defaultLabel));
		}
		if (yearPublishedRule != null) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(yearPublishedRule.getLabel(context, defaultLabel));
		}
		if (datePurchasedRule != null) {
			if (builder.length() > 0) builder.append(", ");
			builder.append(datePurchasedRule.getLabel(context, defaultLabel));
		}
		if (publishedPlayerCountRule != null && publishedPlayerCountRule.isEnabled()) {
			if (publishedPlayerCountRule.isActive()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(publishedPlayerCountRule.getLabel(context, defaultLabel));
			}
		}
		if (recommendedPlayerCountRule != null && recommendedPlayerCountRule.isEnabled()) {
			if (recommendedPlayerCountRule.isActive()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(recommendedPlayerCountRule.getLabel(context, defaultLabel));
			}
		}
		if (bestPlayerCountRule != null && bestPlayerCountRule.isEnabled()) {
			if (bestPlayerCountRule.isActive()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(bestPlayerCountRule.getLabel(context, defaultLabel));
			}
		}
		if (bggMinAgeRule != null && bggMinAgeRule.isEnabled()) {
			if (bggMinAgeRule.isActive()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(bggMinAgeRule.getLabel(context, defaultLabel));
			}
		}
		if (bggYearPublishedRule != null && bggYearPublishedRule.isEnabled()) {
			if (bggYearPublishedRule.hasSelection()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(bggYearPublishedRule.getLabel(context, defaultLabel));
			}
		}
		if (bggLanguageRule != null && bggLanguageRule.isEnabled()) {
			if (bggLanguageRule.hasSelection()) {
				if (builder.length() > 0) builder.append(", ");
				// Language, type and list rules supply their text through getActiveFilterText()
				// instead of getLabel().
				builder.append(bggLanguageRule.getActiveFilterText(context));
			}
		}
		if (bggWeightRule != null && bggWeightRule.isEnabled()) {
			if (bggWeightRule.isActive()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(bggWeightRule.getLabel(context, defaultLabel));
			}
		}
		if (bggTypeRule != null && bggTypeRule.isEnabled()) {
			if (bggTypeRule.hasSelection()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(bggTypeRule.getActiveFilterText(context));
			}
		}
		if (bggRatingRule != null && bggRatingRule.isEnabled()) {
			if (bggRatingRule.isActive()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(bggRatingRule.getLabel(context, defaultLabel));
			}
		}
		
		// Every enabled list rule with a selection adds its own entry, so two designer rules give
		// two entries in the summary.
		for (FilterRuleBggList bggListRule : designerRulesAnd) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		for (FilterRuleBggList bggListRule : artistRulesAnd) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		for (FilterRuleBggList bggListRule : publisherRulesAnd) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		for (FilterRuleBggList bggListRule : categoryRulesAnd) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		for (FilterRuleBggList bggListRule : mechanicRulesAnd) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		for (FilterRuleBggList bggListRule : familyRulesAnd) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		for (FilterRuleBggList bggListRule : primaryPublishersRule) {
			if (bggListRule.isEnabled()) {
				if (bggListRule.hasSelection()) {
					if (builder.length() > 0) builder.append(", ");
					builder.append(bggListRule.getActiveFilterText(context));
				}
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Collects arguments in exactly the order filterWhereClause() emits the clauses, so the
	 * placeholders and values line up. Returns null instead of an empty list when no rule has
	 * arguments. The game type condition is literal SQL and adds no arguments.
	 */
	public List<String> filterWhereArgs() {
		final List<String> out = new ArrayList<>();
		addWhereArgsForRules(out, collectionRulesAnd);
		addWhereArgsForRules(out, tagRulesAnd);
		addWhereArgsForRules(out, playRulesAnd);
		addOptionalWhereArgsForRule(out, playerCountRule);
		addOptionalWhereArgsForRule(out, playTimeRule);
		addOptionalWhereArgsForRule(out, ageRule);
		addOptionalWhereArgsForRule(out, yearPublishedRule);
		addOptionalWhereArgsForRule(out, datePurchasedRule);
		addOptionalWhereArgsForRule(out, publishedPlayerCountRule);
		addOptionalWhereArgsForRule(out, recommendedPlayerCountRule);
		addOptionalWhereArgsForRule(out, bestPlayerCountRule);
		addOptionalWhereArgsForRule(out, bggMinAgeRule);
		addOptionalWhereArgsForRule(out, bggYearPublishedRule);
		addOptionalWhereArgsForRule(out, bggLanguageRule);
		addOptionalWhereArgsForRule(out, bggWeightRule);
		addOptionalWhereArgsForRule(out, bggTypeRule);
		addOptionalWhereArgsForRule(out, bggRatingRule);
		
		addWhereArgsForRules(out, designerRulesAnd);
		addWhereArgsForRules(out, artistRulesAnd);
		addWhereArgsForRules(out, publisherRulesAnd);
		addWhereArgsForRules(out, categoryRulesAnd);
		addWhereArgsForRules(out, mechanicRulesAnd);
		addWhereArgsForRules(out, familyRulesAnd);
		addWhereArgsForRules(out, primaryPublishersRule);
		
		if (out.size() == 0) return null;
		
		return out;
	}
	
	/**
	 * Joins all rule clauses first, then puts the game type condition in front. Returns null when
	 * there is neither a rule clause nor a game type condition.
	 */
	public String filterWhereClause() {
		final StringBuilder builder = new StringBuilder();
		addAndWhereClausesForRules(builder, collectionRulesAnd);
		addAndWhereClausesForRules(builder, tagRulesAnd);
		addAndWhereClausesForRules(builder, playRulesAnd);
		addOptionalWhereClauseForRule(builder, playerCountRule);
		addOptionalWhereClauseForRule(builder, playTimeRule);
		addOptionalWhereClauseForRule(builder, ageRule);
		addOptionalWhereClauseForRule(builder, yearPublishedRule);
		addOptionalWhereClauseForRule(builder, datePurchasedRule);
		addOptionalWhereClauseForRule(builder, publishedPlayerCountRule);
		addOptionalWhereClauseForRule(builder, recommendedPlayerCountRule);
		addOptionalWhereClauseForRule(builder, bestPlayerCountRule);
		addOptionalWhereClauseForRule(builder, bggMinAgeRule);
		addOptionalWhereClauseForRule(builder, bggYearPublishedRule);
		addOptionalWhereClauseForRule(builder, bggLanguageRule);
		addOptionalWhereClauseForRule(builder, bggWeightRule);
		addOptionalWhereClauseForRule(builder, bggTypeRule);
		addOptionalWhereClauseForRule(builder, bggRatingRule);
		
		addAndWhereClausesForRules(builder, designerRulesAnd);
		addAndWhereClausesForRules(builder, artistRulesAnd);
		addAndWhereClausesForRules(builder, publisherRulesAnd);
		addAndWhereClausesForRules(builder, categoryRulesAnd);
		addAndWhereClausesForRules(builder, mechanicRulesAnd);
		addAndWhereClausesForRules(builder, familyRulesAnd);
		addAndWhereClausesForRules(builder, primaryPublishersRule);
		
		String groupClause = null;
		if (gameType == GAME_TYPE_BASE) {
			// Matches rows flagged as base games, and rows whose base flag is unknown and that are
			// not flagged as expansions.
			groupClause = " (is_base_game = 1 OR (is_base_game IS NULL AND (is_expansion = 0 OR is_expansion IS NULL))) ";
		}
		if (gameType == GAME_TYPE_EXPANSION) {
			groupClause = " is_expansion = 1 ";
		}
		if (gameType == GAME_TYPE_EXPANSION_ONLY) {
			// Expansions that are not also base games.
			groupClause = " (is_base_game = 0 and is_expansion = 1) ";
		}
		// Example: rule text "x OR y" with GAME_TYPE_EXPANSION becomes " is_expansion = 1  AND (x
		// OR y)". The parentheses keep OR-joined rules from escaping the game type condition. With
		// no rule text, the game type condition is returned alone.
		if (groupClause != null) {
			if (builder.length() != 0) {
				builder.insert(0, " AND (");
				builder.append(")");
			}
			builder.insert(0, groupClause);
		}
		
		if (builder.length() == 0) return null;
		
		return builder.toString();
	}
	
	public FilterDefinition gameType(int gameType) {
		setGameType(gameType);
		return this;
	}
	
	public FilterRuleAge getAgeRule() {
		return ageRule;
	}
	
	public List<FilterRuleBggList> getArtistRulesAnd() {
		return artistRulesAnd;
	}
	
	public FilterRuleBggPlayerCount getBestPlayerCountRule() {
		return bestPlayerCountRule;
	}
	
	public FilterRuleBggLanguage getBggLanguageRule() {
		return bggLanguageRule;
	}
	
	public FilterRuleBggMinAge getBggMinAgeRule() {
		return bggMinAgeRule;
	}
	
	public FilterRuleBggRating getBggRatingRule() {
		return bggRatingRule;
	}
	
	public FilterRuleBggType getBggTypeRule() {
		return bggTypeRule;
	}
	
	public FilterRuleBggWeight getBggWeightRule() {
		return bggWeightRule;
	}
	
	public FilterRuleBggYearPublished getBggYearPublishedRule() {
		return bggYearPublishedRule;
	}
	
	public List<FilterRuleBggList> getCategoryRulesAnd() {
		return categoryRulesAnd;
	}
	
	public List<FilterRuleCollection> getCollectionRulesAnd() {
		return collectionRulesAnd;
	}
	
	public FilterRuleDatePurchased getDatePurchasedRule() {
		return datePurchasedRule;
	}
	
	public List<FilterRuleBggList> getDesignerRulesAnd() {
		return designerRulesAnd;
	}
	
	public List<FilterRuleBggList> getFamilyRulesAnd() {
		return familyRulesAnd;
	}
	
	public int getGameType() {
		return gameType;
	}
	
	/**
	 * Null means AND mode. isOrFilter(false) stores 0, which also gives AND but is written to
	 * JSON.
	 */
	public Integer getIsOrFilter() {
		return isOrFilter;
	}
	
	public List<FilterRuleBggList> getMechanicRulesAnd() {
		return mechanicRulesAnd;
	}
	
	public List<FilterRulePlay> getPlayRulesAnd() {
		return playRulesAnd;
	}
	
	public FilterRulePlayTime getPlayTimeRule() {
		return playTimeRule;
	}
	
	public FilterRulePlayerCount getPlayerCountRule() {
		return playerCountRule;
	}
	
	public List<FilterRuleBggList> getPrimaryPublishersRule() {
		return primaryPublishersRule;
	}
	
	public FilterRuleBggPlayerCount getPublishedPlayerCountRule() {
		return publishedPlayerCountRule;
	}
	
	public List<FilterRuleBggList> getPublisherRulesAnd() {
		return publisherRulesAnd;
	}
	
	public FilterRuleBggPlayerCount getRecommendedPlayerCountRule() {
		return recommendedPlayerCountRule;
	}
	
	/**
	 * Returns the one enabled player count rule. It returns null when none is enabled or when two
	 * or more are enabled. createSinglePlayerCountFilter() ignores the enabled flag, so the two
	 * methods can return different rules.
	 */
	public FilterRuleBggPlayerCount getSingleEnabledPlayerCountFilter() {
		FilterRuleBggPlayerCount filter = null;
		if (publishedPlayerCountRule != null && publishedPlayerCountRule.isEnabled()) {
			filter = publishedPlayerCountRule;
		}
		if (recommendedPlayerCountRule != null && recommendedPlayerCountRule.isEnabled()) {
			if (filter != null) {
				// More than one is enabled.
				return null;
			}
			filter = recommendedPlayerCountRule;
		}
		if (bestPlayerCountRule != null && bestPlayerCountRule.isEnabled()) {
			if (filter != null) {
				// More than one is enabled.
				return null;
			}
			filter = bestPlayerCountRule;
		}
		
		return filter;
	}
	
	public List<FilterRuleTag> getTagRulesAnd() {
		return tagRulesAnd;
	}
	
	public FilterRuleYearPublished getYearPublishedRule() {
		return yearPublishedRule;
	}
	
	/**
	 * Mirrors the checks in applyPostFilter(): a non-null rule counts, the publisher list counts
	 * when non-empty, and the rating rule counts only with the EnableRatings preference.
	 * isOrFilter is not considered here, although applyPostFilter() filters nothing in OR mode.
	 */
	public boolean hasPostFilter() {
		final boolean showRatingControl = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),
			"EnableRatings", false);
		
		return (datePurchasedRule != null
				|| bestPlayerCountRule != null
				|| recommendedPlayerCountRule != null
				|| bggLanguageRule != null
				|| bggYearPublishedRule != null
				|| (!publisherRulesAnd.isEmpty())
				|| (showRatingControl && bggRatingRule != null)
		);
	}
	
	/**
	 * Determine whether some of the filter data requires the advanced screen to be opened.
	 */
	public boolean isAdvanced() {
		// OR mode and any game type restriction are settings the simple screen does not offer, so
		// each of them alone makes the filter advanced.
		if (isOrFilter != null && isOrFilter == 1) return true;
		if (gameType != GAME_TYPE_ANY) return true;
		
		if (isAdvancedStatusFilter()) return true;
		if (isAdvancedTagFilter()) return true;
		if (isAdvancedPlayCountFilter()) return true;
		if (yearPublishedRule != null) return true;
		if (datePurchasedRule != null) return true;
		// Only the first primary publisher rule is checked, and it needs only to be enabled; a
		// selection is not required.
		if (!primaryPublishersRule.isEmpty() && primaryPublishersRule.get(0).isEnabled()) return true;
		if (isAdvancedPlayerCountFilter()) return true;
		
		// One rule per list type fits the simple screen, whatever its content. A second rule of
		// the same type needs the advanced screen.
		if (designerRulesAnd.size() > 1) return true;
		if (artistRulesAnd.size() > 1) return true;
		if (publisherRulesAnd.size() > 1) return true;
		if (categoryRulesAnd.size() > 1) return true;
		if (mechanicRulesAnd.size() > 1) return true;
		if (familyRulesAnd.size() > 1) return true;
		
		return false;
	}
	
	/**
	 * Two simple play count rules fit the simple screen, while any other combination of two or
	 * more rules does not. A single simple rule gives false whatever its rule type, because the
	 * final check is true only for a non-simple rule. An empty list gives false.
	 */
	public boolean isAdvancedPlayCountFilter() {
		if (playRulesAnd.size() == 2
			&& playRulesAnd.get(0).isSimplePlayCountRule() && playRulesAnd.get(1).isSimplePlayCountRule()) {
			
			return false;
		}
		if (playRulesAnd.size() > 1) return true;
		if (playRulesAnd.size() == 1 && playRulesAnd.get(0).isSimplePlayCountRule()) {
			if (playRulesAnd.get(0).getRuleType() == 1
				|| playRulesAnd.get(0).getRuleType() == 0) {
				
				return false;
			}
		}
		
		return playRulesAnd.size() > 0 && !playRulesAnd.get(0).isSimplePlayCountRule();
	}
	
	/**
	 * Counts enabled rules among the published, recommended and best player count rules. The
	 * filter is advanced only when two or more are enabled.
	 */
	public boolean isAdvancedPlayerCountFilter() {
		int playerCountFilters = 0;
		if (publishedPlayerCountRule != null && publishedPlayerCountRule.isEnabled()) ++playerCountFilters;
		if (recommendedPlayerCountRule != null && recommendedPlayerCountRule.isEnabled()) ++playerCountFilters;
		if (bestPlayerCountRule != null && bestPlayerCountRule.isEnabled()) ++playerCountFilters;
		
		return playerCountFilters > 1;
	}
	
	/**
	 * More than one collection rule, or a first rule that negates, needs the advanced screen.
	 * Loaded filters whose first rule is a negation always have two rules, because
	 * initWithJsonObject() adds one.
	 */
	public boolean isAdvancedStatusFilter() {
		if (collectionRulesAnd.size() > 1) return true;
		if (collectionRulesAnd.size() > 0) {
			if (collectionRulesAnd.get(0).isNegation()) return true;
		}
		
		return false;
	}
	
	public boolean isAdvancedTagFilter() {
		// If there is one, just make sure that there are no negative rules.
		if (tagRulesAnd.size() > 1) {
			// With several tag rules, any rule with more than one positive tag or with any
			// negative tag makes the filter advanced.
			for (FilterRuleTag rule : tagRulesAnd) {
				if (rule.getPositiveTags().size() > 1) return true;
				if (rule.getNegativeTags().size() > 0) return true;
			}
		}
		else if (tagRulesAnd.size() > 0) {
			// A single tag rule is advanced only if it has negative tags. Many positive tags in
			// one rule stay simple.
			if (tagRulesAnd.get(0).getNegativeTags().size() > 0) return true;
		}
		
		return false;
	}
	
	/**
	 * Based on activeFilterCount(), so a filter holding only disabled or inactive rules counts as
	 * empty.
	 */
	public boolean isEmpty() {
		return (activeFilterCount() == 0);
	}
	
	public FilterDefinition isOrFilter(boolean isOr) {
		// Stores 1 or 0 rather than null, so jsonObject() will write the isOrFilter key for both
		// values.
		setIsOrFilter(isOr ? 1 : 0);
		return this;
	}
	
	/**
	 * isOrFilter is written only when it is non-null. gameType and every list key are always
	 * written, empty lists as empty arrays. putOpt with a null value adds no key, so absent single
	 * rules leave no trace. Reading the result back re-runs the conversion if old rules are still
	 * present. Returns null if writing fails.
	 */
	public JSONObject jsonObject() {
		try {
			final JSONObject jfilter = new JSONObject();
			if (isOrFilter != null) jfilter.put(IS_OR_FILTER, isOrFilter);
			jfilter.put(GAME_TYPE, gameType);
			jfilter.put(COLLECTION_RULES, jsonValuesForFilterRules(collectionRulesAnd));
			jfilter.put(TAG_RULES, jsonValuesForFilterRules(tagRulesAnd));
			jfilter.put(PLAY_RULES, jsonValuesForFilterRules(playRulesAnd));
			jfilter.putOpt(PLAYER_COUNT_RULE, playerCountRule == null ? null : playerCountRule.jsonObject());
			jfilter.putOpt(PLAY_TIME_RULE, playTimeRule == null ? null : playTimeRule.jsonObject());
			jfilter.putOpt(AGE_RULE, ageRule == null ? null : ageRule.jsonObject());
			jfilter.putOpt(YEAR_PUBLISHED_RULE, yearPublishedRule == null ? null : yearPublishedRule.jsonObject());
			jfilter.putOpt(PURCHASE_DATE_RULE, datePurchasedRule == null ? null : datePurchasedRule.jsonObject());
			jfilter.putOpt(LANGUAGE_RULE, bggLanguageRule == null ? null : bggLanguageRule.jsonObject());
			jfilter.putOpt(WEIGHT_RULE, bggWeightRule == null ? null : bggWeightRule.jsonObject());
			jfilter.putOpt(TYPE_RULE, bggTypeRule == null ? null : bggTypeRule.jsonObject());
			jfilter.putOpt(BGG_RATING_RULE, bggRatingRule == null ? null : bggRatingRule.jsonObject());
			jfilter.putOpt(PUBLISHED_PLAYER_COUNT_RULE, publishedPlayerCountRule == null ? null : publishedPlayerCountRule.jsonObject());
			jfilter.putOpt(RECOMMENDED_PLAYER_COUNT_RULE, recommendedPlayerCountRule == null ? null : recommendedPlayerCountRule.jsonObject());
			jfilter.putOpt(BEST_PLAYER_COUNT_RULE, bestPlayerCountRule == null ? null : bestPlayerCountRule.jsonObject());
			jfilter.putOpt(BGG_AGE_RULE, bggMinAgeRule == null ? null : bggMinAgeRule.jsonObject());
			jfilter.putOpt(BGG_YEAR_PUBLISHED_RULE, bggYearPublishedRule == null ? null : bggYearPublishedRule.jsonObject());
			jfilter.put(DESIGNER_RULES, jsonValuesForFilterRules(designerRulesAnd));
			jfilter.put(ARTIST_RULES, jsonValuesForFilterRules(artistRulesAnd));
			jfilter.put(PUBLISHER_RULES, jsonValuesForFilterRules(publisherRulesAnd));
			jfilter.put(CATEGORY_RULES, jsonValuesForFilterRules(categoryRulesAnd));
			jfilter.put(MECHANIC_RULES, jsonValuesForFilterRules(mechanicRulesAnd));
			jfilter.put(FAMILY_RULES, jsonValuesForFilterRules(familyRulesAnd));
			jfilter.put(PRIMARY_PUBLISHERS_RULE, jsonValuesForFilterRules(primaryPublishersRule));
			
			return jfilter;
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), "Exception writing filterDefinition to JSON: " + ex, ex);
		}
		
		return null;
	}
	
	public String jsonValue() {
		// Serializes the object built by jsonObject().
		return jsonObject().toString();
	}
	
	public FilterDefinition playTimeRule(FilterRulePlayTime playTimeRule) {
		setPlayTimeRule(playTimeRule);
		return this;
	}
	
	public FilterDefinition playerCountRule(FilterRulePlayerCount playerCountRule) {
		setPlayerCountRule(playerCountRule);
		return this;
	}
	
	public FilterDefinition ratingRule(FilterRuleBggRating filterRatingRule) {
		setBggRatingRule(filterRatingRule);
		return this;
	}
	
	public void setAgeRule(FilterRuleAge ageRule) {
		this.ageRule = ageRule;
	}
	
	public void setArtistRulesAnd(List<FilterRuleBggList> artistRulesAnd) {
		// Stores the given list itself, so later changes the caller makes to that list are seen by
		// this filter. The other list setters behave the same way.
		this.artistRulesAnd = artistRulesAnd;
	}
	
	public void setBestPlayerCountRule(FilterRuleBggPlayerCount bestPlayerCountRule) {
		this.bestPlayerCountRule = bestPlayerCountRule;
	}
	
	public void setBggLanguageRule(FilterRuleBggLanguage bggLanguageRule) {
		this.bggLanguageRule = bggLanguageRule;
	}
	
	public void setBggMinAgeRule(FilterRuleBggMinAge bggMinAgeRule) {
		this.bggMinAgeRule = bggMinAgeRule;
	}
	
	public void setBggRatingRule(FilterRuleBggRating bggRatingRule) {
		this.bggRatingRule = bggRatingRule;
	}
	
	public void setBggTypeRule(FilterRuleBggType bggTypeRule) {
		this.bggTypeRule = bggTypeRule;
	}
	
	public void setBggWeightRule(FilterRuleBggWeight bggWeightRule) {
		this.bggWeightRule = bggWeightRule;
	}
	
	public void setBggYearPublishedRule(FilterRuleBggYearPublished bggYearPublishedRule) {
		this.bggYearPublishedRule = bggYearPublishedRule;
	}
	
	public void setCategoryRulesAnd(List<FilterRuleBggList> categoryRulesAnd) {
		this.categoryRulesAnd = categoryRulesAnd;
	}
	
	public void setCollectionRulesAnd(List<FilterRuleCollection> collectionRulesAnd) {
		this.collectionRulesAnd = collectionRulesAnd;
	}
	
	public void setDatePurchasedRule(FilterRuleDatePurchased datePurchasedRule) {
		this.datePurchasedRule = datePurchasedRule;
	}
	
	public void setDesignerRulesAnd(List<FilterRuleBggList> designerRulesAnd) {
		this.designerRulesAnd = designerRulesAnd;
	}
	
	public void setFamilyRulesAnd(List<FilterRuleBggList> familyRulesAnd) {
		this.familyRulesAnd = familyRulesAnd;
	}
	
	/**
	 * Replaces the list for the given type with the caller's list object. A type not matched here
	 * changes nothing.
	 */
	public void setFilterRulesForType(List<FilterRuleBggList> listRules, FilterRuleBggList.BggFilterListType listType) {
		if (listType == FilterRuleBggList.BggFilterListType.designer) designerRulesAnd = listRules;
		if (listType == FilterRuleBggList.BggFilterListType.artist) artistRulesAnd = listRules;
		if (listType == FilterRuleBggList.BggFilterListType.publisher) publisherRulesAnd = listRules;
		if (listType == FilterRuleBggList.BggFilterListType.category) categoryRulesAnd = listRules;
		if (listType == FilterRuleBggList.BggFilterListType.mechanic) mechanicRulesAnd = listRules;
		if (listType == FilterRuleBggList.BggFilterListType.family) familyRulesAnd = listRules;
		if (listType == FilterRuleBggList.BggFilterListType.primaryPublisher) primaryPublishersRule = listRules;
	}
	
	public void setGameType(int gameType) {
		this.gameType = gameType;
	}
	
	/**
	 * Only the value 1 selects OR in the clause builders and applyPostFilter(). Null, 0 and any
	 * other value mean AND.
	 */
	public void setIsOrFilter(Integer isOrFilter) {
		this.isOrFilter = isOrFilter;
	}
	
	public void setMechanicRulesAnd(List<FilterRuleBggList> mechanicRulesAnd) {
		this.mechanicRulesAnd = mechanicRulesAnd;
	}
	
	public void setPlayRulesAnd(List<FilterRulePlay> playRulesAnd) {
		this.playRulesAnd = playRulesAnd;
	}
	
	public void setPlayTimeRule(FilterRulePlayTime playTimeRule) {
		this.playTimeRule = playTimeRule;
	}
	
	public void setPlayerCountRule(FilterRulePlayerCount playerCountRule) {
		this.playerCountRule = playerCountRule;
	}
	
	public void setPrimaryPublishersRule(List<FilterRuleBggList> primaryPublishersRule) {
		this.primaryPublishersRule = primaryPublishersRule;
	}
	
	public void setPublishedPlayerCountRule(FilterRuleBggPlayerCount publishedPlayerCountRule) {
		this.publishedPlayerCountRule = publishedPlayerCountRule;
	}
	
	public void setPublisherRulesAnd(List<FilterRuleBggList> publisherRulesAnd) {
		this.publisherRulesAnd = publisherRulesAnd;
	}
	
	public void setRecommendedPlayerCountRule(FilterRuleBggPlayerCount recommendedPlayerCountRule) {
		this.recommendedPlayerCountRule = recommendedPlayerCountRule;
	}
	
	public void setTagRulesAnd(List<FilterRuleTag> tagRulesAnd) {
		this.tagRulesAnd = tagRulesAnd;
	}
	
	public void setYearPublishedRule(FilterRuleYearPublished yearPublishedRule) {
		this.yearPublishedRule = yearPublishedRule;
	}
	
	public FilterDefinition yearPublishedRule(FilterRuleYearPublished yearPublishedRule) {
		setYearPublishedRule(yearPublishedRule);
		return this;
	}
}
