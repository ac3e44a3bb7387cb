/*
 * Parses a JSON score sheet template into a model of rounds (or groups) that hold rows, plus
 * optional variants that each carry their own rounds and scoring settings, and looks up localized
 * labels. newInstance is the entry point: parse reads the top-level fields first, then builds
 * either each variant's rounds or the object's own rounds through parseRounds, parseRound,
 * parseRows and parseRow. One map of group ids and one of row ids are shared across that whole
 * parse, so an "include" entry can copy an earlier definition by id. After parsing,
 * activateVariant swaps in a variant's rounds and settings, and getScoreTypeRaw checks the active
 * variant before the top-level value. A second constructor builds the model from an existing
 * ScoreSheet instead of JSON.
 */
package nl.pelnotia.boardgamestats.sheet;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreSheetTemplate {
    /**
     * Id of the variant last chosen by activateVariant, or null while the top-level settings
     * apply; getScoreTypeRaw uses it to find the variant's own score type.
     */
    protected String activeVariantId = null;
    /**
     * Set during parse to the id of a variant flagged originalVariant; when several carry the
     * flag, the last one in the array wins because each overwrites it.
     */
    private String originalVariantId = null;
    /**
     * Starts empty and is filled by parse or the ScoreSheet constructor; activateVariant replaces
     * it with the chosen variant's own list, so the template and that variant then share one list
     * object.
     */
    @NotNull private List<ScoreSheetTemplateRound> rounds = new ArrayList<>();
    /**
     * Stays null when the JSON has no variants key or when built from a ScoreSheet; a present but
     * empty array gives an empty list instead.
     */
    @Nullable private List<ScoreSheetTemplateVariant> variants = null;
    static final String JSON_VERSION = "version";

    static final String JSON_LABEL = "label";
    /**
     * Prefix for localized label keys: a key such as "label-nl" is read into the label's
     * localizations under "nl", and writeLocalizations adds the prefix back.
     */
    static final String JSON_LABEL_ = JSON_LABEL + "-";
    public static final String JSON_VARIANT_LABEL = "variantLabel";
    /**
     * Prefix that callers can pass to the three-argument parseLocalizations and
     * writeLocalizations; parse itself reads variant label localizations with JSON_LABEL_.
     */
    static final String JSON_VARIANT_LABEL_ = JSON_VARIANT_LABEL + "-";
    /**
     * Null only before parse or when the source ScoreSheet has no version; isRoundsSheet treats -1
     * and 0 as fixed answers.
     */
    @Nullable private Integer version;
    @NotNull private String gameName;
    @Nullable private Integer bggId;
    /**
     * Top-level score type; getScoreTypeRaw returns it unless the active variant has one of its
     * own.
     */
    @Nullable private String scoreTypeRaw;
    /**
     * Null when the JSON has no bestScore key; variants parsed afterwards copy this value when
     * they lack their own.
     */
    @Nullable private String bestScore;
    private boolean canWinWhenLost;
    private boolean showRowSums;
    @Nullable private String defaultLangCode;

    /**
     * ROW_TYPE_INCLUDE and ROUND_TYPE_INCLUDE share the value "include"; the first is tested
     * against a row's type in parseRows, the second against a round's type in parseRounds.
     */
    public static final String ROW_TYPE_INCLUDE = "include";
    public static final String ROUND_TYPE_INCLUDE = "include";
    /**
     * A round of this type is given hasSubTotal true in parseRounds and may list the group ids it
     * covers under JSON_GROUP_IDS.
     */
    public static final String ROUND_TYPE_SUBTOTAL = "subtotal";
    static final String JSON_ROWS = "rows";
    static final String JSON_REPETITION = "repetition";
    static final String JSON_INCLUDED_ROW_ID = "includedRowId";
    static final String JSON_INCLUDED_GROUP_ID = "includedGroupId";
    static final String JSON_ROUNDS = "rounds";
    static final String JSON_GROUP_IDS = "groupIds";
    static final String JSON_TYPE = "type";
    static final String JSON_GROUPS = "groups";

    static final String JSON_ID = "id";

    static final String JSON_TEMPLATE_ID = "templateId";
    static final String JSON_BGG_ID = "bggId";
    static final String JSON_BEST_SCORE = "bestScore";
    static final String JSON_SCORE_TYPE = "scoreType";
    static final String JSON_NAME = "name";
    static final String JSON_CAN_WIN_WHEN_LOST = "canWinWhenLost";
    static final String JSON_SCORES = "scores";
    static final String JSON_MIN_PLAYER_COUNT = "minPlayerCount";
    static final String JSON_MAX_PLAYER_COUNT = "maxPlayerCount";
    static final String JSON_MIN_REAL_PLAYER_COUNT = "minRealPlayerCount";
    static final String JSON_MAX_REAL_PLAYER_COUNT = "maxRealPlayerCount";
    static final String JSON_REPEATABLE = "repeatable";
    static final String JSON_MIN_REPEAT = "minRepeat";
    static final String JSON_MAX_REPEAT = "maxRepeat";
    static final String JSON_NEGATIVE = "negative";
    static final String JSON_COLOR = "color";
    static final String JSON_TEXT_COLOR = "textColor";
    static final String JSON_VALUE = "value";
    static final String JSON_HAS_SUB_TOTAL = "hasSubTotal";
    static final String JSON_HAS_SUB_TOTAL_OF_NON_SCORING_FIELDS = "hasSubTotalOfNonScoringFields";
    static final String JSON_HEADER_COLOR = "headerColor";
    static final String JSON_FOOTER_COLOR = "footerColor";
    static final String JSON_HEADER_TEXT_COLOR = "headerTextColor";
    static final String JSON_FOOTER_TEXT_COLOR = "footerTextColor";
    static final String JSON_HIDE_SINGLE_GROUP_LABEL = "hideSingleGroupLabel";
    static final String JSON_DEFAULT_LANG_CODE = "defaultLanguage";
    static final String JSON_LANG_CODE = "langCode";
    static final String JSON_PLAY_ID = "playId";
    static final String JSON_MANUAL_WINNER_UUIDS = "manualWinners";
    public static final String JSON_VARIANTS = "variants";
    public static final String JSON_VARIANT_ID = "variantId";
    public static final String JSON_ORIGINAL_VARIANT = "originalVariant";
    static final String JSON_INCLUDED_EXPANSIONS = "includedExpansions";
    static final String JSON_SHOW_WITH_EXPANSIONS = "showWithExpansions";
    static final String JSON_HIDE_WITH_EXPANSIONS = "hideWithExpansions";
    /**
     * Read from includedExpansions with JSON null entries dropped; stays null when the key is
     * absent.
     */
    private List<Integer> includedExpansions;
    static final String JSON_SHOW_ROW_SUMS = "showRowSums";
    static final String JSON_IS_EXTRA = "isExtra";
    public static final String EXTRA_ROW_TEMPLATE_ID = "extraRow";
    public static final String EXTRA_ROUND_TEMPLATE_ID = "extraRound";
    public static final String SCORE_BEST_SCORE_LOWEST = "lowest";
    public static final String SCORE_BEST_SCORE_HIGHEST = "highest";
    public static final String SCORE_TYPE_TOTAL_ONLY = "total";
    public static final String SCORE_TYPE_MOST_BEST_ROUNDS_WINS = "mostBestRoundsWins";
    public static final String SCORE_TYPE_BEST_SINGLE_ROUND_WINS = "bestSingleRoundWins";
    public static final String SCORE_TYPE_WORST_SINGLE_ROUND_WINS = "worstSingleRoundWins";
    public static final String SCORE_TYPE_BEST_TOTAL_WINS = "bestTotalWins";
    public static final String SCORE_VALUE_WIN = "win";
    public static final String SCORE_VALUE_LOSE = "lose";
    public static final String ROW_TYPE_RADIO = "radio";
    public static final String ROW_TYPE_RADIO_OVERALL = "radioOverall";
    public static final String ROW_TYPE_CHECKBOX = "checkbox";
    public static final String ROW_TYPE_IGNORED = "ignoredForTotal";
    public static final String COLOR_NAME_HEADER_FOOTER_BACKGROUND = "headerFooterBackground";
    public static final String COLOR_NAME_SHEET_BACKGROUND = "sheetBackground";
    /**
     * Placeholders replaced by ScoreSheetLabel.parseTemplate: {round} and {row} become plain
     * numbers, and {roundLabel} becomes the formatted round_x string resource, which is only done
     * when a Context is given.
     */
    public static final String TEMPLATE_ROW_NUM = "{row}";
    public static final String TEMPLATE_ROUND_NUM = "{round}";
    public static final String TEMPLATE_ROUND_WITH_NUM = "{roundLabel}";


    /**
     * Leaves gameName unset and rounds empty; newInstance fills the object through parse.
     */
    public ScoreSheetTemplate() {
    }

    /**
     * Builds a template from an existing sheet, copying its game id, version, scoring settings and
     * language, then rebuilding each round with its rows. ScoreSheetRound and ScoreSheetRow
     * objects go into the template's round and row lists, so they are subtypes of
     * ScoreSheetTemplateRound and ScoreSheetTemplateRow. variants, includedExpansions and
     * activeVariantId stay null, so getScoreTypeRaw returns the sheet's score type.
     */
    public ScoreSheetTemplate(@NotNull ScoreSheet sheet, @NotNull String gameName) {
        bggId = sheet.getGameBggId();
        this.gameName = gameName;
        version = sheet.getTemplateVersion();
        scoreTypeRaw = sheet.getScoreTypeRaw();
        bestScore = sheet.getBestScore();
        canWinWhenLost = sheet.isCanWinWhenLost();
        showRowSums = sheet.isShowRowSums();
        defaultLangCode = sheet.getLangCode();
        for (ScoreSheet.ScoreSheetRound round : sheet.getRounds()) {
            // Each new round is built from the source round, then its template rows are filled
            // from the source round's getRows(); e.g. two rounds of three rows give two rounds
            // that each hold three new ScoreSheetRow objects in the same order.
            ScoreSheet.ScoreSheetRound newRound = new ScoreSheet.ScoreSheetRound(round);
            for (ScoreSheet.ScoreSheetRow row : round.getRows()) {
                ScoreSheet.ScoreSheetRow newRow = new ScoreSheet.ScoreSheetRow(row);
                newRound.getTemplateRows().add(newRow);
            }
            rounds.add(newRound);
        }
    }

    /**
     * Writes the values in list order; reading the array back with jsonArrayToIntegers gives the
     * same list when it holds no nulls.
     */
    static JSONArray integersToJsonArray(List<Integer> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Integer value : list) {
            array.put(value);
        }
        return array;
    }

    @NotNull
    static List<Integer> jsonArrayToIntegers(@NotNull JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) {
                list.add(array.getInt(i));
            }
        }
        return list;
    }

    @NotNull
    static List<String> jsonArrayToStrings(@NotNull JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    @Nullable
    public static ScoreSheetTemplate newInstance(@Nullable Context context, @Nullable String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        ScoreSheetTemplate scoreSheetTemplate = new ScoreSheetTemplate();
        try {
            scoreSheetTemplate.parse(context, json);
            return scoreSheetTemplate;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Reads the top-level fields before any variant, because each variant falls back to the
	 * bestScore, canWinWhenLost and showRowSums read here. bggId, name, version and scoreType use
	 * getInt or getString, so a template missing any of them throws and newInstance returns null;
	 * the other keys are optional.
	 */
	private void parse(@Nullable Context context, @NotNull String json) throws JSONException {
        json = json.replaceAll(",\\s*\\}", "}"); // strip trailing commas before closing braces
		JSONObject object = new JSONObject(json);
		this.bggId = (object.getInt(JSON_BGG_ID));
		this.gameName = (object.getString(JSON_NAME));

		this.version = (object.getInt(JSON_VERSION));
		this.scoreTypeRaw = (object.getString(JSON_SCORE_TYPE));
		this.bestScore = (object.has(JSON_BEST_SCORE) ? object.getString(JSON_BEST_SCORE) : null);
		this.canWinWhenLost = (object.has(JSON_CAN_WIN_WHEN_LOST) && object.getBoolean(JSON_CAN_WIN_WHEN_LOST));
        this.showRowSums = (object.has(JSON_SHOW_ROW_SUMS) && object.getBoolean(JSON_SHOW_ROW_SUMS));
        this.defaultLangCode = (object.has(JSON_DEFAULT_LANG_CODE) ? object.getString(JSON_DEFAULT_LANG_CODE) : null);
        if (object.has(JSON_INCLUDED_EXPANSIONS)) {
            this.includedExpansions = jsonArrayToIntegers(object.getJSONArray(JSON_INCLUDED_EXPANSIONS));
        }

        // groupsMap holds round objects and roomsMap holds row objects, both by id. They live for
        // one parse call and are passed to every parseRounds call, so a group or row defined in
        // one variant can be included by a later variant. They are filled as parsing goes, so an
        // include only finds ids that appear earlier in the document.
        Map<String, JSONObject> groupsMap = new HashMap<>();
        Map<String, JSONObject> roomsMap = new HashMap<>();

        if (object.has(JSON_VARIANTS)) {
            variants = new ArrayList<>();
            JSONArray variantsArray = object.getJSONArray(JSON_VARIANTS);
            for (int i = 0; i < variantsArray.length(); i++) {
                if (!variantsArray.isNull(i)) {
                    JSONObject variantObject = variantsArray.getJSONObject(i);
                    // A variant without an id is named by its 1-based position, so the third entry
                    // becomes "3"; a missing label becomes "Unlabeled".
                    String variantId = variantObject.has(JSON_ID) ? variantObject.getString(JSON_ID) : "" + (i + 1);
                    ScoreSheetLabel variantLabel = new ScoreSheetLabel(variantObject.optString(JSON_LABEL, "Unlabeled"));
                    parseLocalizations(variantObject, variantLabel);
                    // scoreType stays null when absent so getScoreTypeRaw can fall back to the
                    // top-level value at read time, while bestScore, canWinWhenLost and
                    // showRowSums are resolved now by copying the top-level values.
                    String scoreType = variantObject.has(JSON_SCORE_TYPE) ? variantObject.getString(JSON_SCORE_TYPE) : null;
                    String variantBestScore = variantObject.has(JSON_BEST_SCORE) ? variantObject.getString(JSON_BEST_SCORE) : this.bestScore;
                    boolean variantCanWinWhenLost = variantObject.has(JSON_CAN_WIN_WHEN_LOST) ? variantObject.getBoolean(JSON_CAN_WIN_WHEN_LOST) : this.canWinWhenLost;
                    boolean variantShowRowSums = variantObject.has(JSON_SHOW_ROW_SUMS) ? variantObject.getBoolean(JSON_SHOW_ROW_SUMS) : this.showRowSums;
                    boolean originalVariant = variantObject.has(JSON_ORIGINAL_VARIANT) && variantObject.getBoolean(JSON_ORIGINAL_VARIANT);
                    List<ScoreSheetTemplateRound> extraRounds = parseRounds(context, variantObject, groupsMap, roomsMap);
                    ScoreSheetTemplateVariant scoreSheetTemplateVariant = new ScoreSheetTemplateVariant(variantId, variantLabel, scoreType, extraRounds, variantBestScore);
                    scoreSheetTemplateVariant.canWinWhenLost = variantCanWinWhenLost;
                    scoreSheetTemplateVariant.showRowSums = variantShowRowSums;
                    if (variantObject.has(JSON_SHOW_WITH_EXPANSIONS)) {
                        scoreSheetTemplateVariant.setShowWithExpansions(jsonArrayToIntegers(variantObject.getJSONArray(JSON_SHOW_WITH_EXPANSIONS)));
                    }
                    if (variantObject.has(JSON_HIDE_WITH_EXPANSIONS)) {
                        scoreSheetTemplateVariant.setHideWithExpansions(jsonArrayToIntegers(variantObject.getJSONArray(JSON_HIDE_WITH_EXPANSIONS)));
                    }
                    // Variant player counts are set even when null, unlike parseRound, which only
                    // sets them when present.
                    Integer minPlayerCount = variantObject.has(JSON_MIN_PLAYER_COUNT) ? variantObject.getInt(JSON_MIN_PLAYER_COUNT) : null;
                    Integer maxPlayerCount = variantObject.has(JSON_MAX_PLAYER_COUNT) ? variantObject.getInt(JSON_MAX_PLAYER_COUNT) : null;
                    scoreSheetTemplateVariant.setMinPlayerCount(minPlayerCount);
                    scoreSheetTemplateVariant.setMaxPlayerCount(maxPlayerCount);
                    Integer minRealPlayerCount = variantObject.has(JSON_MIN_REAL_PLAYER_COUNT) ? variantObject.getInt(JSON_MIN_REAL_PLAYER_COUNT) : null;
                    Integer maxRealPlayerCount = variantObject.has(JSON_MAX_REAL_PLAYER_COUNT) ? variantObject.getInt(JSON_MAX_REAL_PLAYER_COUNT) : null;
                    scoreSheetTemplateVariant.setMinRealPlayerCount(minRealPlayerCount);
                    scoreSheetTemplateVariant.setMaxRealPlayerCount(maxRealPlayerCount);
                    this.variants.add(scoreSheetTemplateVariant);
                    if (originalVariant) {
                        originalVariantId = scoreSheetTemplateVariant.variantId;
                    }
                    // The rounds of the entry at index 0 become the template's initial rounds, so
                    // getRounds has content before activateVariant is called; if that entry is
                    // JSON null, rounds stays empty until a variant is activated.
                    if (i == 0) {
                        rounds.addAll(extraRounds);
                    }
                }
            }

        }
        else {
            // Without variants the top-level object itself holds the rounds, groups or plain rows.
            rounds.addAll(parseRounds(context, object, groupsMap, roomsMap));
        }

    }

    static void parseLocalizations(@NotNull JSONObject object, @NotNull ScoreSheetLabel scoreSheetLabel) throws JSONException {
        parseLocalizations(object, scoreSheetLabel, JSON_LABEL_);
    }

    /**
     * Copies every key made of the prefix plus a locale into the label's localizations, keyed by
     * the locale part; with prefix "label-", "label-de" is stored under "de" and a bare "label-"
     * is skipped by the length test. A locale already present is overwritten.
     */
    static void parseLocalizations(@NotNull JSONObject object, @NotNull ScoreSheetLabel scoreSheetLabel, String label_) throws JSONException {
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(label_) && key.length() > label_.length()) {
                String localeString = key.substring(label_.length());
                scoreSheetLabel.localizations.put(localeString, object.getString(key));
            }
        }
    }

	/**
	 * Applies one JSON round or group object onto round. The template round id and both repeat
	 * bounds are always set, even to null, while every other field is only set when its key
	 * exists. parseRounds relies on this when it applies an included group first and the including
	 * object second: the including object replaces the id and repeat bounds, and replaces other
	 * fields only where it has its own keys.
	 */
	static void parseRound(@NotNull ScoreSheetTemplateRound round, @NotNull JSONObject object, @NotNull String roundId) throws JSONException {
		Integer minRepeat = (object.has(JSON_MIN_REPEAT) ? object.getInt(JSON_MIN_REPEAT) : null);
		Integer maxRepeat = (object.has(JSON_MAX_REPEAT) ? object.getInt(JSON_MAX_REPEAT) : null);
		round.setTemplateRoundId(roundId);
		round.setMinRepeat(minRepeat);
		round.setMaxRepeat(maxRepeat);
        if (object.has(JSON_HAS_SUB_TOTAL)) {
            round.setHasSubTotal(object.getBoolean(JSON_HAS_SUB_TOTAL));
        }
        if (object.has(JSON_HAS_SUB_TOTAL_OF_NON_SCORING_FIELDS)) {
            round.setHasSubTotalOfNonScoringFields(object.getBoolean(JSON_HAS_SUB_TOTAL_OF_NON_SCORING_FIELDS));
        }
        if (object.has(JSON_HIDE_SINGLE_GROUP_LABEL)) {
            round.setHideSingleGroupLabel(object.getBoolean(JSON_HIDE_SINGLE_GROUP_LABEL));
        }
        if (object.has(JSON_HEADER_COLOR)) {
            round.setHeaderColor(object.getString(JSON_HEADER_COLOR));
        }
        if (object.has(JSON_FOOTER_COLOR)) {
            round.setFooterColor(object.getString(JSON_FOOTER_COLOR));
        }
        if (object.has(JSON_HEADER_TEXT_COLOR)) {
            round.setHeaderTextColor(object.getString(JSON_HEADER_TEXT_COLOR));
        }
        if (object.has(JSON_FOOTER_TEXT_COLOR)) {
            round.setFooterTextColor(object.getString(JSON_FOOTER_TEXT_COLOR));
        }
        if (object.has(JSON_SHOW_WITH_EXPANSIONS)) {
            round.setShowWithExpansions(jsonArrayToIntegers(object.getJSONArray(JSON_SHOW_WITH_EXPANSIONS)));
        }
        if (object.has(JSON_HIDE_WITH_EXPANSIONS)) {
            round.setHideWithExpansions(jsonArrayToIntegers(object.getJSONArray(JSON_HIDE_WITH_EXPANSIONS)));
        }
        Integer minPlayerCount = object.has(JSON_MIN_PLAYER_COUNT) ? object.getInt(JSON_MIN_PLAYER_COUNT) : null;
        Integer maxPlayerCount = object.has(JSON_MAX_PLAYER_COUNT) ? object.getInt(JSON_MAX_PLAYER_COUNT) : null;
        // The null checks keep values taken from an included group when the including object
        // leaves these keys out.
        if (minPlayerCount != null) {
            round.setMinPlayerCount(minPlayerCount);
        }
        if (maxPlayerCount != null) {
            round.setMaxPlayerCount(maxPlayerCount);
        }
        Integer minRealPlayerCount = object.has(JSON_MIN_REAL_PLAYER_COUNT) ? object.getInt(JSON_MIN_REAL_PLAYER_COUNT) : null;
        Integer maxRealPlayerCount = object.has(JSON_MAX_REAL_PLAYER_COUNT) ? object.getInt(JSON_MAX_REAL_PLAYER_COUNT) : null;
        if (minRealPlayerCount != null) {
            round.setMinRealPlayerCount(minRealPlayerCount);
        }
        if (maxRealPlayerCount != null) {
            round.setMaxRealPlayerCount(maxRealPlayerCount);
        }
        // Localizations are read only when a plain label key exists; setLabelString keeps a label
        // object made earlier, so localizations from an included group stay and only same-locale
        // keys are replaced.
        if (object.has(JSON_LABEL)) {
            round.setLabelString(object.getString(JSON_LABEL));
            parseLocalizations(object, round.getScoreSheetLabel());
        }
	}

    /**
     * Builds the rounds of one object. A rounds array takes precedence over groups and marks every
     * round built from it with isRounds true; a groups array gives false. Without either, one
     * round with id "1" is made from the object's rows, or from a single "score" row labeled with
     * the score_header resource, which needs a non-null context.
     */
    private List<ScoreSheetTemplateRound> parseRounds(@Nullable Context context, @NotNull JSONObject object, @NotNull Map<String, JSONObject> groupsMap, @NotNull Map<String, JSONObject> roomsMap) throws JSONException {
        List<ScoreSheetTemplateRound> rounds = new ArrayList<>();
        if (object.has(ScoreSheetTemplate.JSON_ROUNDS) || object.has(ScoreSheetTemplate.JSON_GROUPS)) {
            boolean isRounds = object.has(ScoreSheetTemplate.JSON_ROUNDS);
            JSONArray roundsArray = object.has(ScoreSheetTemplate.JSON_ROUNDS) ? object.getJSONArray(ScoreSheetTemplate.JSON_ROUNDS) : object.getJSONArray(ScoreSheetTemplate.JSON_GROUPS);
            for (int i = 0; i < roundsArray.length(); i++) {
                if (!roundsArray.isNull(i)) {
                    JSONObject roundObject = roundsArray.getJSONObject(i);
                    // The first object seen with a given id is kept, so a later object reusing
                    // that id does not replace it as an include target.
                    String groupId = roundObject.has(ScoreSheetTemplate.JSON_ID) ? roundObject.getString(ScoreSheetTemplate.JSON_ID) : null;
                    if (groupId != null && !groupsMap.containsKey(groupId)) {
                        groupsMap.put(groupId, roundObject);
                    }
                    String type = roundObject.has(ScoreSheetTemplate.JSON_TYPE) ? roundObject.getString(ScoreSheetTemplate.JSON_TYPE) : null;
                    ScoreSheetTemplateRound round = new ScoreSheetTemplateRound(isRounds);

                    // For an include round the referenced group's settings and rows are applied
                    // first; an unknown or missing includedGroupId leaves the round to be built
                    // from roundObject alone.
                    if (ScoreSheetTemplate.ROUND_TYPE_INCLUDE.equals(type)) {
                        String includedGroupId = roundObject.has(ScoreSheetTemplate.JSON_INCLUDED_GROUP_ID) ? roundObject.getString(ScoreSheetTemplate.JSON_INCLUDED_GROUP_ID) : null;
                        JSONObject includedObject = includedGroupId == null ? null : groupsMap.get(includedGroupId);
                        if (includedObject != null) {
                            // The round id comes from roundObject's own id, else the included
                            // group's id, else the 1-based position; e.g. an id-less include of
                            // group "base" at index 2 gets "base", and an id-less round at index 2
                            // without a resolved include gets "3".
                            if (groupId == null) {
                                groupId = includedObject.has(ScoreSheetTemplate.JSON_ID) ? includedObject.getString(ScoreSheetTemplate.JSON_ID) : null;
                            }
                            parseRound(round, includedObject, groupId != null ? groupId : "" + (i + 1));
                            if (includedObject.has(ScoreSheetTemplate.JSON_ROWS)) {
                                parseRows(round, includedObject.getJSONArray(ScoreSheetTemplate.JSON_ROWS), roomsMap);
                            }
                        }
                    }
                    // Applied after the included group so that roundObject's own keys take effect
                    // over the included values.
                    parseRound(round, roundObject, groupId != null ? groupId : (1 + i) + "");
                    // Only subtotal rounds get a type here; include rounds and ordinary rounds
                    // keep a null type.
                    if (ScoreSheetTemplate.ROUND_TYPE_SUBTOTAL.equals(type)) {
                        round.setType(ScoreSheetTemplate.ROUND_TYPE_SUBTOTAL);
                        round.setHasSubTotal(true);
                        if (roundObject.has(ScoreSheetTemplate.JSON_GROUP_IDS)) {
                            round.setSubtotalGroupIds(ScoreSheetTemplate.jsonArrayToStrings(roundObject.getJSONArray(ScoreSheetTemplate.JSON_GROUP_IDS)));
                        }
                    }
                    // Rows from an included group were added before this point, so roundObject's
                    // own rows follow them.
                    rounds.add(round);
                    if (roundObject.has(ScoreSheetTemplate.JSON_ROWS)) {
                        parseRows(round, roundObject.getJSONArray(ScoreSheetTemplate.JSON_ROWS), roomsMap);
                    }
                }
            }
        }
        else {
            ScoreSheetTemplateRound round = new ScoreSheetTemplateRound(false);
            round.setTemplateRoundId("1");
            rounds.add(round);
            if (object.has(ScoreSheetTemplate.JSON_ROWS)) {
                parseRows(round, object.getJSONArray(ScoreSheetTemplate.JSON_ROWS), roomsMap);
            } else {
                round.getTemplateRows().add(new ScoreSheetTemplateRow("score", context.getString(R.string.score_header)));
            }
        }
        return rounds;
    }

	/**
	 * Copies row attributes from object. Player counts, minimum repeat, type, value and both
	 * colors are set even when absent, so they become null, and repeatable and negative become
	 * false; the expansion lists are only set when present.
	 */
	static void parseRow(@NotNull ScoreSheetTemplateRow row, @NotNull JSONObject object) throws JSONException {
		Integer minPlayerCount = (object.has(JSON_MIN_PLAYER_COUNT) ? object.getInt(JSON_MIN_PLAYER_COUNT) : null);
		Integer maxPlayerCount = (object.has(JSON_MAX_PLAYER_COUNT) ? object.getInt(JSON_MAX_PLAYER_COUNT) : null);
		row.setMinPlayerCount(minPlayerCount);
		row.setMaxPlayerCount(maxPlayerCount);
        Integer minRealPlayerCount = object.has(JSON_MIN_REAL_PLAYER_COUNT) ? object.getInt(JSON_MIN_REAL_PLAYER_COUNT) : null;
        Integer maxRealPlayerCount = object.has(JSON_MAX_REAL_PLAYER_COUNT) ? object.getInt(JSON_MAX_REAL_PLAYER_COUNT) : null;
        row.setMinRealPlayerCount(minRealPlayerCount);
        row.setMaxRealPlayerCount(maxRealPlayerCount);
        if (object.has(JSON_SHOW_WITH_EXPANSIONS)) {
            row.setShowWithExpansions(jsonArrayToIntegers(object.getJSONArray(JSON_SHOW_WITH_EXPANSIONS)));
        }
        if (object.has(JSON_HIDE_WITH_EXPANSIONS)) {
            row.setHideWithExpansions(jsonArrayToIntegers(object.getJSONArray(JSON_HIDE_WITH_EXPANSIONS)));
        }
        row.setRepeatable(object.has(JSON_REPEATABLE) && object.getBoolean(JSON_REPEATABLE));
		row.setMinRepeat(object.has(JSON_MIN_REPEAT) ? object.getInt(JSON_MIN_REPEAT) : null);
		row.setNegative(object.has(JSON_NEGATIVE) && object.getBoolean(JSON_NEGATIVE));
		row.setType(object.has(JSON_TYPE) ? object.getString(JSON_TYPE) : null);
		row.setValue(object.has(JSON_VALUE) ? object.getString(JSON_VALUE) : null);
		row.setColor(object.has(JSON_COLOR) ? object.getString(JSON_COLOR) : null);
		row.setTextColor(object.has(JSON_TEXT_COLOR) ? object.getString(JSON_TEXT_COLOR) : null);
        // The default label comes from the ScoreSheetTemplateRow constructor; only its
        // localizations are read here.
        parseLocalizations(object, row.getScoreSheetLabel());
	}

    /**
     * Appends one row per non-null entry in rowsArray, in array order. Each entry's id is
     * registered in roomsMap before its type is checked, and the first definition of an id is
     * kept.
     */
    private void parseRows(@NotNull ScoreSheetTemplateRound round, @NotNull JSONArray rowsArray, @NotNull Map<String, JSONObject> roomsMap) throws JSONException {
        for (int j = 0; j < rowsArray.length(); j++) {
            if (!rowsArray.isNull(j)) {
                JSONObject rowObject = rowsArray.getJSONObject(j);
                String roomId = rowObject.optString(ScoreSheetTemplate.JSON_ID);
                if (!roomId.isEmpty() && !roomsMap.containsKey(roomId)) {
                    roomsMap.put(roomId, rowObject);
                }
                // An entry without an id gets the placeholder "UnknownId"; registration above ran
                // with the empty id, so the placeholder is not registered for this entry.
                roomId = roomId.length() == 0 ? "UnknownId" : roomId;
                String type = rowObject.has(ScoreSheetTemplate.JSON_TYPE) ? rowObject.getString(ScoreSheetTemplate.JSON_TYPE) : null;
                // A resolved include builds the row entirely from the referenced record, taking
                // its id, label and attributes; the include entry's own label and attributes are
                // not read.
                if (ScoreSheetTemplate.ROW_TYPE_INCLUDE.equals(type)) {
                    String includedRowId = rowObject.has(ScoreSheetTemplate.JSON_INCLUDED_ROW_ID) ? rowObject.getString(ScoreSheetTemplate.JSON_INCLUDED_ROW_ID) : null;
                    // Only ids registered earlier in this parse resolve, which includes rows from
                    // earlier rounds and earlier variants.
                    JSONObject includedRecord = includedRowId == null ? null : roomsMap.get(includedRowId);
                    if (includedRecord != null) {
                        roomId = includedRowId;
                        String label = includedRecord.optString(ScoreSheetTemplate.JSON_LABEL);
                        label = label.length() == 0 ? "Unlabeled" : label;
                        ScoreSheetTemplateRow row = new ScoreSheetTemplateRow(roomId, label);
                        parseRow(row, includedRecord);
                        round.getTemplateRows().add(row);
                        continue;
                    }
                }
                // rows that are no include, or whose included row is unknown, are parsed as-is
                String label = rowObject.optString(ScoreSheetTemplate.JSON_LABEL);
                label = label.length() == 0 ? "Unlabeled" : label;
                ScoreSheetTemplateRow row = new ScoreSheetTemplateRow(roomId, label);
                parseRow(row, rowObject);
                round.getTemplateRows().add(row);
            }
        }
    }

    /**
     * Writes the strings in list order; reading the array back with jsonArrayToStrings gives the
     * same list when it holds no nulls.
     */
    static JSONArray stringsToJsonArray(List<String> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (String value : list) {
            array.put(value);
        }
        return array;
    }

    static void writeLocalizations(JSONObject object, @Nullable ScoreSheetLabel scoreSheetLabel) throws JSONException {
        writeLocalizations(object, scoreSheetLabel, JSON_LABEL_);
    }

    /**
     * Writes each localization as prefix plus locale, e.g. "nl" becomes "label-nl" with the
     * default prefix; a null label writes nothing.
     */
    static void writeLocalizations(JSONObject object, @Nullable ScoreSheetLabel scoreSheetLabel, String label_) throws JSONException {
        if (scoreSheetLabel != null) {
            for (String key : scoreSheetLabel.localizations.keySet()) {
                object.put(label_ + key, scoreSheetLabel.localizations.get(key));
            }
        }
    }

    /**
     * Switches the template to the variant with the given id by pointing rounds at that variant's
     * list, so later edits through getRounds also change the variant. bestScore is only replaced
     * when the variant has one, while canWinWhenLost and showRowSums are always taken from it. The
     * score type is not copied; getScoreTypeRaw reads it through activeVariantId. A null id, a
     * template without variants or an unknown id leaves everything unchanged.
     */
    public void activateVariant(@Nullable String variantId) {
        if (variantId == null || variants == null) {
            return;
        }
        for (ScoreSheetTemplateVariant scoreSheetTemplateVariant : variants) {
            if (scoreSheetTemplateVariant.variantId.equals(variantId)) {
                rounds = scoreSheetTemplateVariant.templateRounds;
                activeVariantId = variantId;
                if (scoreSheetTemplateVariant.bestScore != null) {
                    bestScore = scoreSheetTemplateVariant.bestScore;
                }
                canWinWhenLost = scoreSheetTemplateVariant.canWinWhenLost;
                showRowSums = scoreSheetTemplateVariant.showRowSums;
                return;
            }
        }
    }

    @Nullable
    public String getBestScore() {
        return bestScore;
    }

    @Nullable
    public Integer getBggId() {
        return bggId;
    }

    @Nullable
    public String getDefaultLangCode() {
        return defaultLangCode;
    }

    @NotNull
    public String getGameName() {
        return gameName;
    }

    @Nullable
    public List<Integer> getIncludedExpansions() {
        return includedExpansions;
    }

    /**
     * Null unless a parsed variant carried the originalVariant flag.
     */
    public String getOriginalVariantId() {
        return originalVariantId;
    }

    /**
     * Returns the list the template holds, not a copy; after activateVariant this is the active
     * variant's list.
     */
    @NotNull
    public List<ScoreSheetTemplateRound> getRounds() {
        return rounds;
    }

    /**
     * Looks up the active variant by id; if it has its own score type that is returned, otherwise
     * the top-level value is. Without an active variant the loop is skipped.
     */
    @Nullable
    public String getScoreTypeRaw() {
        if (activeVariantId != null) {
            for (ScoreSheetTemplateVariant scoreSheetTemplateVariant : variants) {
                if (scoreSheetTemplateVariant.variantId.equals(activeVariantId)) {
                    if (scoreSheetTemplateVariant.getScoreTypeRaw() != null) {
                        return scoreSheetTemplateVariant.getScoreTypeRaw();
                    }
                    break;
                }
            }
        }
        return scoreTypeRaw;
    }

    @Nullable
    public List<ScoreSheetTemplateVariant> getVariants() {
        return variants;
    }

    @Nullable
    public Integer getVersion() {
        return version;
    }

    public boolean isCanWinWhenLost() {
        return canWinWhenLost;
    }

    /**
     * Version -1 forces a rounds sheet and 0 forces a groups sheet; any other version, or none, is
     * decided by whether at least one round was built from a rounds array. E.g. version 3 with all
     * rounds parsed from "groups" gives false.
     */
    public boolean isRoundsSheet() {
        if (getVersion() != null && getVersion().intValue() == -1) {
            return true;
        }
        if (getVersion() != null && getVersion().intValue() == 0) {
            return false;
        }
        return getRounds().stream().filter(round -> round.isRounds()).count() > 0;
    }

    public boolean isShowRowSums() {
        return showRowSums;
    }

    public void setBestScore(@Nullable String bestScore) {
        this.bestScore = bestScore;
    }

    public void setBggId(@Nullable Integer bggId) {
        this.bggId = bggId;
    }

    public void setCanWinWhenLost(boolean canWinWhenLost) {
        this.canWinWhenLost = canWinWhenLost;
    }

    public void setDefaultLangCode(@Nullable String defaultLangCode) {
        this.defaultLangCode = defaultLangCode;
    }

    public void setGameName(@NotNull String gameName) {
        this.gameName = gameName;
    }

    public void setIncludedExpansions(@Nullable List<Integer> includedExpansions) {
        this.includedExpansions = includedExpansions;
    }

    /**
     * Stores the given list itself; later changes to it show in getRounds.
     */
    public void setRounds(@NotNull List<ScoreSheetTemplateRound> rounds) {
        this.rounds = rounds;
    }

    public void setScoreTypeRaw(@Nullable String scoreTypeRaw) {
        this.scoreTypeRaw = scoreTypeRaw;
    }

    public void setShowRowSums(boolean showRowSums) {
        this.showRowSums = showRowSums;
    }

    public void setVersion(@Nullable Integer version) {
        this.version = version;
    }

    // subtypes

    public static class ScoreSheetTemplateRow {
        /**
         * Raw type string from the JSON; null for a row without a type, and "include" remains here
         * when parseRows could not resolve the included row.
         */
        @Nullable private String type;
        @Nullable private String value;
        /**
         * The id from the JSON, the included row's id, "UnknownId" when none was given, or "score"
         * for the default row of a template without rows.
         */
        @NotNull private String templateRowId;
        /**
         * Never null after construction: created in the constructor with the default label and
         * given localizations by parseRow.
         */
        @NotNull ScoreSheetLabel scoreSheetLabel;
        @Nullable private String color;
        @Nullable private String textColor;
        private boolean negative;
        @Nullable private Integer minPlayerCount;
        @Nullable private Integer maxPlayerCount;
        @Nullable private Integer minRealPlayerCount;
        @Nullable private Integer maxRealPlayerCount;
        @Nullable private List<Integer> showWithExpansions;
        @Nullable private List<Integer> hideWithExpansions;
        private boolean repeatable;
        @Nullable private Integer minRepeat;

        public ScoreSheetTemplateRow(@NotNull String templateRowId, @NotNull String label) {
            this.templateRowId = templateRowId;
            this.scoreSheetLabel = new ScoreSheetLabel(label);
        }

        @Nullable
        public String getColor() {
            return color;
        }

        @Nullable
        public List<Integer> getHideWithExpansions() {
            return hideWithExpansions;
        }

        /**
         * Returns only the default text; getScoreSheetLabel().getString(langCode) gives a
         * localized one.
         */
        public String getLabel() {
            return scoreSheetLabel.getDefaultLabel();
        }

        @Nullable
        public Integer getMaxPlayerCount() {
            return maxPlayerCount;
        }

        @Nullable
        public Integer getMaxRealPlayerCount() {
            return maxRealPlayerCount;
        }

        @Nullable
        public Integer getMinPlayerCount() {
            return minPlayerCount;
        }

        @Nullable
        public Integer getMinRealPlayerCount() {
            return minRealPlayerCount;
        }

        @Nullable
        public Integer getMinRepeat() {
            return minRepeat;
        }

        @NotNull
        public ScoreSheetLabel getScoreSheetLabel() {
            return scoreSheetLabel;
        }

        @Nullable
        public List<Integer> getShowWithExpansions() {
            return showWithExpansions;
        }

        @NotNull
        public String getTemplateRowId() {
            return templateRowId;
        }

        @Nullable
        public String getTextColor() {
            return textColor;
        }

        @Nullable
        public String getType() {
            return type;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        public boolean isNegative() {
            return negative;
        }

        public boolean isRepeatable() {
            return repeatable;
        }

        public void setColor(@Nullable String color) {
            this.color = color;
        }

        public void setHideWithExpansions(@Nullable List<Integer> hideWithExpansions) {
            this.hideWithExpansions = hideWithExpansions;
        }

        public void setMaxPlayerCount(@Nullable Integer maxPlayerCount) {
            this.maxPlayerCount = maxPlayerCount;
        }

        public void setMaxRealPlayerCount(@Nullable Integer maxRealPlayerCount) {
            this.maxRealPlayerCount = maxRealPlayerCount;
        }

        public void setMinPlayerCount(@Nullable Integer minPlayerCount) {
            this.minPlayerCount = minPlayerCount;
        }

        public void setMinRealPlayerCount(@Nullable Integer minRealPlayerCount) {
            this.minRealPlayerCount = minRealPlayerCount;
        }

        public void setMinRepeat(@Nullable Integer minRepeat) {
            this.minRepeat = minRepeat;
        }

        public void setNegative(boolean negative) {
            this.negative = negative;
        }

        public void setRepeatable(boolean repeatable) {
            this.repeatable = repeatable;
        }

        public void setShowWithExpansions(@Nullable List<Integer> showWithExpansions) {
            this.showWithExpansions = showWithExpansions;
        }

        public void setTemplateRowId(@NotNull String templateRowId) {
            this.templateRowId = templateRowId;
        }

        public void setTextColor(@Nullable String textColor) {
            this.textColor = textColor;
        }

        public void setType(@Nullable String type) {
            this.type = type;
        }

        public void setValue(@Nullable String value) {
            this.value = value;
        }
    }

	/**
	 * One round or group of rows; isRounds records whether it came from a rounds array (true) or
	 * from a groups array or plain rows (false).
	 */
	public static class ScoreSheetTemplateRound {
        @NotNull private List<ScoreSheetTemplateRow> templateRows = new ArrayList<>();
        /**
         * Group ids listed by a subtotal round; null for other rounds or when the key is absent.
         */
        @Nullable private List<String> subtotalGroupIds;
        @Nullable private String type;
        @Nullable private String templateRoundId;
        private boolean isRounds;
        @Nullable private String footerColor;
        @Nullable private String headerColor;
        @Nullable private String headerTextColor;
        @Nullable private String footerTextColor;
        @Nullable private Integer minPlayerCount;
        @Nullable private Integer maxPlayerCount;
        @Nullable private Integer minRealPlayerCount;
        @Nullable private Integer maxRealPlayerCount;
        @Nullable private List<Integer> showWithExpansions;
        @Nullable private List<Integer> hideWithExpansions;
		@Nullable private Integer minRepeat;
		@Nullable private Integer maxRepeat;
		/**
		 * Null until setLabelString or setScoreSheetLabel is called, which parseRound only does
		 * when the object has a label key.
		 */
		@Nullable ScoreSheetLabel scoreSheetLabel;
        private boolean hasSubTotal;
        private boolean hasSubTotalOfNonScoringFields;
        private boolean hideSingleGroupLabel;

        public ScoreSheetTemplateRound(boolean isRounds) {
            this.isRounds = isRounds;
        }

        @Nullable
        public String getFooterColor() {
            return footerColor;
        }

        @Nullable
        public String getFooterTextColor() {
            return footerTextColor;
        }

        @Nullable
        public String getHeaderColor() {
            return headerColor;
        }

        @Nullable
        public String getHeaderTextColor() {
            return headerTextColor;
        }

        @Nullable
        public List<Integer> getHideWithExpansions() {
            return hideWithExpansions;
        }

        @Nullable
        public String getLabelString() {
            // Null when the round has no label object.
            return scoreSheetLabel == null ? null : scoreSheetLabel.getDefaultLabel();
        }

        @Nullable
        public Integer getMaxPlayerCount() {
            return maxPlayerCount;
        }

        @Nullable
        public Integer getMaxRealPlayerCount() {
            return maxRealPlayerCount;
        }

        @Nullable
        public Integer getMaxRepeat() {
            return maxRepeat;
        }

        @Nullable
        public Integer getMinPlayerCount() {
            return minPlayerCount;
        }

        @Nullable
        public Integer getMinRealPlayerCount() {
            return minRealPlayerCount;
        }

        @Nullable
        public Integer getMinRepeat() {
            return minRepeat;
        }

        @Nullable
        public ScoreSheetLabel getScoreSheetLabel() {
            return scoreSheetLabel;
        }

        @Nullable
        public List<Integer> getShowWithExpansions() {
            return showWithExpansions;
        }

        @Nullable
        public List<String> getSubtotalGroupIds() {
            return subtotalGroupIds;
        }

        @Nullable
        public String getTemplateRoundId() {
            return templateRoundId;
        }

        @NotNull
        public List<ScoreSheetTemplateRow> getTemplateRows() {
            return templateRows;
        }

        @Nullable
        public String getType() {
            return type;
        }

        public boolean isHasSubTotal() {
            return hasSubTotal;
        }

        public boolean isHasSubTotalOfNonScoringFields() {
            return hasSubTotalOfNonScoringFields;
        }

        public boolean isHideSingleGroupLabel() {
            return hideSingleGroupLabel;
        }

        public boolean isRounds() {
            return isRounds;
        }

        public void setFooterColor(@Nullable String footerColor) {
            this.footerColor = footerColor;
        }

        public void setFooterTextColor(@Nullable String footerTextColor) {
            this.footerTextColor = footerTextColor;
        }

        public void setHasSubTotal(boolean hasSubTotal) {
            this.hasSubTotal = hasSubTotal;
        }

        public void setHasSubTotalOfNonScoringFields(boolean hasSubTotalOfNonScoringFields) {
            this.hasSubTotalOfNonScoringFields = hasSubTotalOfNonScoringFields;
        }

        public void setHeaderColor(@Nullable String headerColor) {
            this.headerColor = headerColor;
        }

        public void setHeaderTextColor(@Nullable String headerTextColor) {
            this.headerTextColor = headerTextColor;
        }

        public void setHideSingleGroupLabel(boolean hideSingleGroupLabel) {
            this.hideSingleGroupLabel = hideSingleGroupLabel;
        }

        public void setHideWithExpansions(@Nullable List<Integer> hideWithExpansions) {
            this.hideWithExpansions = hideWithExpansions;
        }

        /**
         * Creates the label object on first use; later calls only change its default text and keep
         * its localizations.
         */
        public void setLabelString(@Nullable String labelString) {
            if (scoreSheetLabel == null) {
                scoreSheetLabel = new ScoreSheetLabel(labelString);
            }
            else {
                scoreSheetLabel.setDefaultLabel(labelString);
            }
        }

        public void setMaxPlayerCount(@Nullable Integer maxPlayerCount) {
            this.maxPlayerCount = maxPlayerCount;
        }

        public void setMaxRealPlayerCount(@Nullable Integer maxRealPlayerCount) {
            this.maxRealPlayerCount = maxRealPlayerCount;
        }

        public void setMaxRepeat(@Nullable Integer maxRepeat) {
            this.maxRepeat = maxRepeat;
        }

        public void setMinPlayerCount(@Nullable Integer minPlayerCount) {
            this.minPlayerCount = minPlayerCount;
        }

        public void setMinRealPlayerCount(@Nullable Integer minRealPlayerCount) {
            this.minRealPlayerCount = minRealPlayerCount;
        }

        public void setMinRepeat(@Nullable Integer minRepeat) {
            this.minRepeat = minRepeat;
        }

        public void setRounds(boolean rounds) {
            isRounds = rounds;
        }

        public void setScoreSheetLabel(@Nullable ScoreSheetLabel scoreSheetLabel) {
            this.scoreSheetLabel = scoreSheetLabel;
        }

        public void setShowWithExpansions(@Nullable List<Integer> showWithExpansions) {
            this.showWithExpansions = showWithExpansions;
        }

        public void setSubtotalGroupIds(@Nullable List<String> subtotalGroupIds) {
            this.subtotalGroupIds = subtotalGroupIds;
        }

        public void setTemplateRoundId(@Nullable String templateRoundId) {
            this.templateRoundId = templateRoundId;
        }

        public void setTemplateRows(@NotNull List<ScoreSheetTemplateRow> templateRows) {
            this.templateRows = templateRows;
        }

        public void setType(@Nullable String type) {
            this.type = type;
        }
    }

    /**
     * Default text plus a map from locale code to translated text, as filled by
     * parseLocalizations.
     */
    public static class ScoreSheetLabel {
        Map<String, String> localizations = new HashMap<>();

        String defaultLabel;

        public ScoreSheetLabel(@Nullable String defaultLabel) {
            this.defaultLabel = defaultLabel;
        }

        /**
         * Stores the given map itself rather than a copy.
         */
        public ScoreSheetLabel(@Nullable String defaultLabel, Map<String, String> localizations) {
            this.defaultLabel = defaultLabel;
            this.localizations = localizations;
        }

        /**
         * Joins labels with " / ": the default texts of all labels in order, and per locale only
         * the texts of the labels that have that locale. E.g. A{nl:"a"}, B{} and C{nl:"c"} give
         * default "A / B / C" and nl "a / c". An empty list gives an empty default text and no
         * localizations.
         */
        public static ScoreSheetLabel combinedLabel(List<ScoreSheetLabel> list) {
            Map<String, String> localisations = new HashMap<>();
            StringBuilder defaultLabel = new StringBuilder();
            for (ScoreSheetLabel scoreSheetLabel : list) {
                if (defaultLabel.length() > 0) {
                    defaultLabel.append(" / ");
                }
                defaultLabel.append(scoreSheetLabel.defaultLabel);
                for (String langKey : scoreSheetLabel.localizations.keySet()) {
                    String string = localisations.get(langKey);
                    if (string == null) {
                        string = "";
                    }
                    if (string.length() > 0) {
                        string = string + " / ";
                    }
                    string = string + scoreSheetLabel.localizations.get(langKey);
                    localisations.put(langKey, string);
                }
            }
            return new ScoreSheetLabel(defaultLabel.toString(), localisations);
        }

        /**
         * Fills placeholders in label: {round} becomes roundNum, {roundLabel} becomes the round_x
         * resource formatted with roundNum when context is non-null, and {row} becomes rowNum.
         * E.g. "Pass {row}" with rowNum 4 gives "Pass 4". A null number leaves its placeholders in
         * place, as does a null context for {roundLabel}. "{round}" does not occur inside
         * "{roundLabel}", so the two replacements do not interfere.
         */
        private static String parseTemplate(@Nullable Context context, @Nullable String label, @Nullable Integer roundNum, @Nullable Integer rowNum) {
            if (label == null) {
                return null;
            }
            if (roundNum != null) {
                if (label.contains(TEMPLATE_ROUND_NUM)) {
                    label = label.replace(TEMPLATE_ROUND_NUM, roundNum.toString());
                }
                if (label.contains(TEMPLATE_ROUND_WITH_NUM) && context != null) {
                    label = label.replace(TEMPLATE_ROUND_WITH_NUM, String.format(context.getString(R.string.round_x), roundNum));
                }
            }
            if (rowNum != null && label.contains(TEMPLATE_ROW_NUM)) {
                label = label.replace(TEMPLATE_ROW_NUM, rowNum.toString());
            }
            return label;
        }

        public String getDefaultLabel() {
            return defaultLabel;
        }

        public Map<String, String> getLocalizations() {
            return localizations;
        }

        public String getString() {
            return getDefaultLabel();
        }

        /**
         * Picks the text for langCode, first under the exact code and then under the code followed
         * by "-", falling back to the default text, and then fills the placeholders. E.g. with
         * localizations {"de": "Runde {round}"}, langCode "de" and roundNum 2 give "Runde 2",
         * while langCode "fr" uses the default text.
         */
        public String getString(@Nullable Context context, @Nullable String langCode, @Nullable Integer roundNum, @Nullable Integer rowNum) {
            if (langCode == null) {
                return parseTemplate(context, getString(), roundNum, rowNum);
            }
            String label = localizations.get(langCode);
            if (label == null) {
                label = localizations.get(langCode + "-");
            }
            if (label == null) {
                return parseTemplate(context, getString(), roundNum, rowNum);
            }
            return parseTemplate(context, label, roundNum, rowNum);
        }

        /**
         * Same lookup and fallback as the four-argument getString, but the text is returned with
         * its placeholders left in place.
         */
        public String getString(@Nullable String langCode) {
            if (langCode == null) {
                return getString();
            }
            String label = localizations.get(langCode);
            if (label == null) {
                label = localizations.get(langCode + "-");
            }
            if (label == null) {
                return getString();
            }
            return label;
        }

        public void setDefaultLabel(String defaultLabel) {
            this.defaultLabel = defaultLabel;
        }
    }

    /**
     * One alternative setup of the template with its own rounds and scoring settings; parse builds
     * one for each non-null entry of the variants array.
     */
    public static class ScoreSheetTemplateVariant {
		private final String variantId;
		private final ScoreSheetLabel label;
		/**
		 * Null when the variant JSON has no scoreType, which makes getScoreTypeRaw fall back to
		 * the template's own value.
		 */
		@Nullable private final String scoreTypeRaw;
		/**
		 * Becomes the template's rounds list when this variant is activated; the list is shared,
		 * not copied.
		 */
		@NotNull private final List<ScoreSheetTemplateRound> templateRounds;
        /**
         * Already defaulted to the template's bestScore at parse time, so it is null only when
         * neither level sets one.
         */
        @Nullable private final String bestScore;
        private boolean canWinWhenLost;
        private boolean showRowSums;
        @Nullable private Integer minPlayerCount;
        @Nullable private Integer maxPlayerCount;
        @Nullable private Integer minRealPlayerCount;
        @Nullable private Integer maxRealPlayerCount;
        @Nullable private List<Integer> showWithExpansions;
        @Nullable private List<Integer> hideWithExpansions;

        public ScoreSheetTemplateVariant(@NotNull String variantId, @NotNull ScoreSheetLabel label, @Nullable String scoreTypeRaw, @NotNull List<ScoreSheetTemplateRound> templateRounds, @Nullable String bestScore) {
            this.variantId = variantId;
            this.label = label;
            this.scoreTypeRaw = scoreTypeRaw;
            this.templateRounds = templateRounds;
            this.bestScore = bestScore;
        }

        @Nullable
        public String getBestScore() {
            return bestScore;
        }

        @Nullable
        public List<Integer> getHideWithExpansions() {
            return hideWithExpansions;
        }

        @NotNull
        public ScoreSheetLabel getLabel() {
            return label;
        }

        @Nullable
        public Integer getMaxPlayerCount() {
            return maxPlayerCount;
        }

        @Nullable
        public Integer getMaxRealPlayerCount() {
            return maxRealPlayerCount;
        }

        @Nullable
        public Integer getMinPlayerCount() {
            return minPlayerCount;
        }

        @Nullable
        public Integer getMinRealPlayerCount() {
            return minRealPlayerCount;
        }

        @Nullable
        public String getScoreTypeRaw() {
            return scoreTypeRaw;
        }

        @Nullable
        public List<Integer> getShowWithExpansions() {
            return showWithExpansions;
        }

        @NotNull
        public List<ScoreSheetTemplateRound> getTemplateRounds() {
            return templateRounds;
        }

        @NotNull
        public String getVariantId() {
            return variantId;
        }

        public void setHideWithExpansions(@Nullable List<Integer> hideWithExpansions) {
            this.hideWithExpansions = hideWithExpansions;
        }

        public void setMaxPlayerCount(@Nullable Integer maxPlayerCount) {
            this.maxPlayerCount = maxPlayerCount;
        }

        public void setMaxRealPlayerCount(@Nullable Integer maxRealPlayerCount) {
            this.maxRealPlayerCount = maxRealPlayerCount;
        }

        public void setMinPlayerCount(@Nullable Integer minPlayerCount) {
            this.minPlayerCount = minPlayerCount;
        }

        public void setMinRealPlayerCount(@Nullable Integer minRealPlayerCount) {
            this.minRealPlayerCount = minRealPlayerCount;
        }

        public void setShowWithExpansions(@Nullable List<Integer> showWithExpansions) {
            this.showWithExpansions = showWithExpansions;
        }
    }
}
