/*
 * Holds the score sheet of a play (rounds of rows, each row keeping a text score per score uuid)
 * and can also build a statistics sheet that sums up many plays. A play sheet is either parsed
 * from its stored JSON through getInstance and parse, or built from a template by the template
 * constructor, which carries over the play's existing scores; toJsonString writes the same JSON
 * shape back. updateScoresAndWinners turns the row texts into round totals, sheet totals, lost
 * uuids and winners according to the score type; calculatedTotals, winnerUuids and lostUuids are
 * only valid after it has run. The statistics constructor parses each play's sheet and runs
 * updateScoresAndWinners on it. It then collects ScoreInfo entries, and one of the two
 * processSheetsData overloads turns them into rows of MIN, MAX, AVG and COUNT values, with
 * per-player keys ending in "_" plus the player uuid.
 */
package nl.pelnotia.boardgamestats.sheet;

import android.content.Context;

import java.util.stream.Collectors;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sheet instance is either a single play's sheet or a statistics sheet; the statistics kind
 * fills playerUuids and the play counts and keys calculatedTotals by statistic name instead of by
 * score uuid.
 */
public class ScoreSheet {
    /**
     * Statistic key names; they match the literal keys written by putStats, putStatScores and the
     * template processSheetsData, where per-player variants append "_" and the player uuid, for
     * example "AVG_WIN_" plus a uuid.
     */
    public final static String STAT_TYPE_ALL = "ALL";
    public final static String STAT_TYPE_PLAYER = "PLAYER";
    public final static String STAT_TYPE_MIN = "MIN";
    public final static String STAT_TYPE_MIN_WIN = "MIN_WIN";
    public final static String STAT_TYPE_MIN_LOSE = "MIN_LOSE";
    public final static String STAT_TYPE_MAX = "MAX";
    public final static String STAT_TYPE_MAX_WIN = "MAX_WIN";
    public final static String STAT_TYPE_MAX_LOSE = "MAX_LOSE";
    public final static String STAT_TYPE_AVG = "AVG";
    public final static String STAT_TYPE_AVG_WIN = "AVG_WIN";
    public final static String STAT_TYPE_COUNT = "COUNT";

    /**
     * Set to 0 by the statistics constructor when no id is given; parse requires it in the JSON.
     */
    private Integer gameBggId;
    /**
     * Two values are special: isRoundsSheet treats -1 as a rounds sheet and 0 as groups only, and
     * the statistics constructor only matches sheets of version 1 or higher with a template and
     * sheets below 1 without one.
     */
    private Integer templateVersion;
    private List<Integer> includedExpansions;
    private String langCode;
    private String defaultLangCode;
    private String variantId;
    private ScoreSheetTemplate.ScoreSheetLabel variantLabel;
    /**
     * updateScoresAndWinners recognises "bestSingleRoundWins", "worstSingleRoundWins",
     * "mostBestRoundsWins", "total" and "bestTotalWins"; any other value gives rounds totals but
     * no sheet total.
     */
    private String scoreTypeRaw;
    /**
     * "highest" or "lowest" overrides the highestScoreWins flag passed to the constructors; any
     * other value leaves that flag in force.
     */
    private String bestScore;
    /**
     * When false, updateScoresAndWinners removes every lost uuid from the winners found through
     * "win" rows.
     */
    private boolean canWinWhenLost;
    /**
     * Null means winners come from the scores. When set, the set replaces the computed winners,
     * and updateScoresAndWinners resets it to null as soon as it equals them.
     */
    private Set<String> manualWinnerUuids = null;
    private boolean showRowSums;
    /**
     * Becomes true once a visible row that affects the total exists; for a statistics sheet it is
     * true when any included play's sheet has it.
     */
    private boolean hasTotal = false;

    private List<ScoreSheetRound> rounds = new ArrayList<>();
    /**
     * Rebuilt on every updateScoresAndWinners call, from manualWinnerUuids when set, otherwise
     * from the computed winners.
     */
    private final Set<String> winnerUuids = new HashSet<>();
    private final Set<String> lostUuids = new HashSet<>();
    /**
     * In a play sheet the keys are score uuids; in a statistics sheet they are statistic keys such
     * as "MIN", "AVG_" plus a player uuid, or "COUNT".
     */
    private final Map<String, BigDecimal> calculatedTotals = new HashMap<>();
    /**
     * Refilled by each getLangCodes call.
     */
    private List<String> unofficialLangCodes = new ArrayList<>();
    /**
     * Only filled by the statistics constructor; play sheets keep it null.
     */
    private Set<String> playerUuids = null;
    private int countPlaysWithSheet;
    private int countPlaysWithSheetVariant;

    // Configuration, not stored
    private Boolean highestScoreWins;

    /**
     * Combines the plays in one pass: it skips plays that don't match the template or variant,
     * computes each remaining play's totals and winners, and files a ScoreInfo per player under
     * the sheet total, the round key and the row key. Afterwards the overall and per-player total
     * stats go into calculatedTotals and the rounds are built by the processSheetsData overload
     * that fits the template.
     */
    public ScoreSheet(Context context, List<Play> plays, ScoreSheetTemplate template, boolean highestScoreWins,
            String filterVariantId, Integer bggId, String displayLangCode) {
        // Statistics sheet: combines the score sheets of the given plays
        HashMap<String, HashMap<String, ArrayList<ScoreInfo>>> roundRowScores = new HashMap<>();
        // Row key to entries over all rounds; the template path reads this map, while the rounds
        // path reads roundRowScores, which keeps the entries per round key.
        HashMap<String, ArrayList<ScoreInfo>> rowScores = new HashMap<>();
        // Round key to the round totals of each player; also drives which template rounds appear
        // at all.
        HashMap<String, ArrayList<ScoreInfo>> roundScores = new HashMap<>();
        // Distinct labels per row template id, gathered only when no variant filter is set, so one
        // row shown for several variants can carry a combined label.
        HashMap<String, List<ScoreSheetTemplate.ScoreSheetLabel>> rowLabels = new HashMap<>();
        // Sheet totals of every player of every included play.
        ArrayList<ScoreInfo> totalScores = new ArrayList<>();
        playerUuids = new HashSet<>();
        countPlaysWithSheet = 0;
        countPlaysWithSheetVariant = 0;
        // Occurrence counts used to label rounds and rows with how often they were seen;
        // roundsPerPlay holds the number of non-generic visible rounds of each play that had any.
        HashMap<String, Integer> roundCounts = new HashMap<>();
        HashMap<String, Integer> rowCounts = new HashMap<>();
        ArrayList<Integer> roundsPerPlay = new ArrayList<>();
        // A null id is stored as 0.
        gameBggId = bggId == null ? 0 : bggId;
        // Without a template the sheet is version 1.
        templateVersion = template == null ? 1 : template.getVersion();
        includedExpansions = template == null ? null : template.getIncludedExpansions();
        defaultLangCode = template == null ? null : template.getDefaultLangCode();
        // Without a template the sheet defaults to summing totals.
        scoreTypeRaw = template == null ? "bestTotalWins" : template.getScoreTypeRaw();
        this.highestScoreWins = highestScoreWins;
        variantId = template == null ? null : template.activeVariantId;
        // The label of the active variant is looked up by id; the last match wins and the label
        // stays null when no variant matches.
        if (template != null && template.activeVariantId != null) {
            for (ScoreSheetTemplate.ScoreSheetTemplateVariant variant : template.getVariants()) {
                if (variant.getVariantId().equals(template.activeVariantId)) {
                    variantLabel = variant.getLabel();
                }
            }
        }

        // Determine which rows can be shown as checkbox or radio percentages (same value in all variants)
        List<String> checkboxRowIds = new ArrayList<>();
        // A row id can occur many times across rounds and variants. It stays in checkboxRowIds
        // only while every occurrence is a checkbox with the same value, and in radioRowIds only
        // while every occurrence is a radio row with the same value. The "not" lists make a
        // rejection final, so a later matching occurrence cannot bring the id back.
        List<String> radioRowIds = new ArrayList<>();
        List<String> notRadioRowIds = new ArrayList<>();
        List<String> notCheckboxRowIds = new ArrayList<>();
        // Holds the first value seen for each row id; a player score equal to it counts as
        // checked.
        Map<String, String> rowValues = new HashMap<>();
        // Without a template both lists stay empty, so no row is turned into percentages.
        if (template != null) {
            for (ScoreSheetTemplate.ScoreSheetTemplateRound tRound : template.getRounds()) {
                for (ScoreSheetTemplate.ScoreSheetTemplateRow tRow : tRound.getTemplateRows()) {
                    String rowId = tRow.getTemplateRowId();
                    // Checkbox occurrences of an id that was already rejected as checkbox fall
                    // through to the other branches.
                    if ("checkbox".equals(tRow.getType()) && !notCheckboxRowIds.contains(rowId)) {
                        // Any checkbox occurrence rules the id out as a radio row.
                        if (radioRowIds.contains(rowId)) {
                            radioRowIds.removeIf(id -> id.equals(rowId));
                        }
                        notRadioRowIds.add(rowId);
                        // getOrDefault with the row's own value makes the first occurrence match
                        // itself; for values "a" then "b" the second occurrence moves the id to
                        // notCheckboxRowIds. A null value never rejects.
                        if (tRow.getValue() != null && !tRow.getValue().equals(rowValues.getOrDefault(rowId, tRow.getValue()))) {
                            notCheckboxRowIds.add(rowId);
                            checkboxRowIds.removeIf(id -> id.equals(rowId));
                        } else {
                            // The id may be added more than once; removeIf drops every copy and
                            // contains only needs one.
                            checkboxRowIds.add(rowId);
                            rowValues.put(rowId, tRow.getValue());
                        }
                    } else if (!"radio".equals(tRow.getType()) && !"radioOverall".equals(tRow.getType()) || notRadioRowIds.contains(rowId)) {
                        // A row id used with a non-choice type anywhere is dropped from both
                        // lists, but only when it was listed before; a first non-choice occurrence
                        // adds nothing.
                        if (checkboxRowIds.contains(rowId) || radioRowIds.contains(rowId)) {
                            notRadioRowIds.add(rowId);
                            radioRowIds.removeIf(id -> id.equals(rowId));
                            notCheckboxRowIds.add(rowId);
                            checkboxRowIds.removeIf(id -> id.equals(rowId));
                        }
                    } else if (tRow.getValue() != null && !tRow.getValue().equals(rowValues.getOrDefault(rowId, tRow.getValue()))) {
                        notRadioRowIds.add(rowId);
                        notCheckboxRowIds.add(rowId);
                        radioRowIds.removeIf(id -> id.equals(rowId));
                    } else {
                        // A radio row with a matching or null value keeps or adds its id as a
                        // radio row.
                        radioRowIds.add(rowId);
                        rowValues.put(rowId, tRow.getValue());
                    }
                }
            }
        }

        for (Play play : plays) {
            // Plays flagged to be ignored are skipped before being counted anywhere.
            if (play.getIgnoreStats() != null && play.getIgnoreStats()) continue;
            // When a play has no win or lose, its entries get won and lost both false, so they
            // only count in the MIN, MAX and AVG values without win or lose.
            boolean hasWinLose = !play.isNoWinLose();
            String scoresheet = play.getScoresheet();
            if (scoresheet == null || scoresheet.length() == 0) continue;
            // The play's own bestScore in its JSON can override highestScoreWins for that sheet.
            ScoreSheet sheet = getInstance(play, scoresheet, highestScoreWins);
            if (sheet == null) continue;
            // By operator precedence a sheet is skipped when it has version below 1 while a
            // template is given, version above 0 while no template is given, or no entered values
            // at all.
            if (sheet.getTemplateVersion() < 1 && template != null || sheet.getTemplateVersion() > 0 && template == null || sheet.isEmpty()) {
                continue;
            }
            // Sheets made from the template before it had variants get the template's original
            // variant id. The template is never null here because versions above 0 without a
            // template were skipped.
            if (sheet.getTemplateVersion() > 0 && sheet.variantId == null && template.getOriginalVariantId() != null) {
                sheet.variantId = template.getOriginalVariantId();
            }
            // countPlaysWithSheet counts every matching sheet before the variant filter;
            // countPlaysWithSheetVariant counts only those that pass it.
            countPlaysWithSheet++;
            if (filterVariantId != null && !filterVariantId.equals(sheet.getVariantId())) continue;
            countPlaysWithSheetVariant++;
            // The statistics sheet has a total as soon as one included sheet has one.
            if (sheet.isHasTotal()) {
                hasTotal = true;
            }

            List<String> scoreUuids = new ArrayList<>();
            List<String> playPlayerUuids = new ArrayList<>();
            Map<String, List<String>> playerUuidsForScore = new HashMap<>();
            // With teams the score uuid is the team id, each team is listed once, and each member
            // receives a copy of the team's values.
            if (play.getUsesTeams() != null && play.getUsesTeams()) {
                for (Play.PlayerScore score : play.getScores()) {
                    if (!scoreUuids.contains(score.getTeam())) {
                        scoreUuids.add(score.getTeam());
                    }
                    List<String> teamPlayerUuids = playerUuidsForScore.get(score.getTeam());
                    if (teamPlayerUuids == null) {
                        teamPlayerUuids = new ArrayList<>();
                        playerUuidsForScore.put(score.getTeam(), teamPlayerUuids);
                    }
                    teamPlayerUuids.add(score.getPlayer().getUuid());
                    playPlayerUuids.add(score.getPlayer().getUuid());
                }
            } else {
                // Without teams an empty score uuid falls back to the player uuid, the same key
                // used by parse for manual winners and by hasScores.
                for (Play.PlayerScore score : play.getScores()) {
                    String scoreUuid = score.getUuid();
                    if (scoreUuid.isEmpty()) {
                        scoreUuid = score.getPlayer().getUuid();
                    }
                    scoreUuids.add(scoreUuid);
                    playerUuidsForScore.put(scoreUuid, Collections.singletonList(score.getPlayer().getUuid()));
                    playPlayerUuids.add(score.getPlayer().getUuid());
                }
            }
            // Every player of every included play is recorded, whether or not they have any score.
            playerUuids.addAll(playPlayerUuids);
            // Must run before the loops below, which read the sheet's totals and winnerUuids.
            sheet.updateScoresAndWinners(scoreUuids);

            // Totals of this play
            for (String scoreUuid : scoreUuids) {
                // Score uuids without any numeric round score have no total and add no entry.
                BigDecimal total = sheet.calculatedTotals.get(scoreUuid);
                if (total == null) continue;
                boolean won = sheet.winnerUuids.contains(scoreUuid);
                List<String> scorePlayerUuids = playerUuidsForScore.get(scoreUuid);
                if (scorePlayerUuids == null) continue;
                for (String playerUuid : scorePlayerUuids) {
                    // A non-winner counts as lost whenever the play has win and lose, whatever
                    // lostUuids holds.
                    totalScores.add(new ScoreInfo(total, playerUuid, hasWinLose && won, hasWinLose && !won));
                }
            }

            // Counts the visible non-generic rounds of this play for the rounds-per-play row.
            int roundCount = 0;
            for (int i = 0; i < sheet.getRounds().size(); i++) {
                ScoreSheetRound round = sheet.getRounds().get(i);
                if (round.isHidden()) continue;
                String roundKey;
                // A template-less sheet with at most one round is pooled under "generic"; other
                // rounds are keyed by template round id, and a null id becomes "group".
                if (template == null && sheet.getRounds().size() <= 1) {
                    roundKey = "generic";
                } else {
                    roundKey = round.getTemplateRoundId();
                }
                if (roundKey == null) {
                    roundKey = "group";
                }
                // Counts how many visible rounds of each key were seen across plays.
                Integer roundKeyCount = roundCounts.get(roundKey);
                roundCounts.put(roundKey, roundKeyCount == null ? 1 : roundKeyCount + 1);
                // Generic rounds never count towards the number of rounds per play.
                if (!roundKey.equals("generic")) {
                    roundCount++;
                }

                // Round totals of this play
                ArrayList<ScoreInfo> roundInfos = roundScores.get(roundKey);
                // Lists are created lazily and put back into the map after filling.
                if (roundInfos == null) {
                    roundInfos = new ArrayList<>();
                }
                for (String scoreUuid : scoreUuids) {
                    BigDecimal total = round.getCalculatedTotals().get(scoreUuid);
                    if (total == null) continue;
                    // Round entries carry the win or loss of the whole play, not of the round.
                    boolean won = sheet.winnerUuids.contains(scoreUuid);
                    List<String> scorePlayerUuids = playerUuidsForScore.get(scoreUuid);
                    if (scorePlayerUuids == null) continue;
                    for (String playerUuid : scorePlayerUuids) {
                        roundInfos.add(new ScoreInfo(total, playerUuid, hasWinLose && won, hasWinLose && !won));
                    }
                }
                roundScores.put(roundKey, roundInfos);

                // Row entries of this round key; rowScores below gets the same ScoreInfo objects,
                // keyed by row key only.
                HashMap<String, ArrayList<ScoreInfo>> rowInfosForRound = roundRowScores.get(roundKey);
                if (rowInfosForRound == null) {
                    rowInfosForRound = new HashMap<>();
                }
                for (int j = 0; j < round.getRows().size(); j++) {
                    ScoreSheetRow row = round.getRows().get(j);
                    if (row.isHidden()) continue;
                    // Labels are deduplicated by default label text, so a row id with two
                    // different labels gets both and is later shown with a combined label.
                    if (filterVariantId == null) {
                        List<ScoreSheetTemplate.ScoreSheetLabel> labels = rowLabels.get(row.getTemplateRowId());
                        if (labels == null) {
                            labels = new ArrayList<>();
                        }
                        if (!labels.stream().anyMatch(label -> label.defaultLabel.equals(row.scoreSheetLabel.defaultLabel))) {
                            labels.add(row.scoreSheetLabel);
                            rowLabels.put(row.getTemplateRowId(), labels);
                        }
                    }
                    // Both flags are false without a template, since the lists stay empty then.
                    boolean isCheckbox = checkboxRowIds.contains(row.getTemplateRowId());
                    boolean isRadio = radioRowIds.contains(row.getTemplateRowId());
                    String rowValue = rowValues.get(row.getTemplateRowId());
                    // For group templates the key is the row template id, with the ids of its
                    // round's expansions appended, so the same row under rounds for different
                    // expansions stays apart, for example an id followed by "[12,34]".
                    String rowKey = row.getTemplateRowId();
                    if (template != null && !template.isRoundsSheet()) {
                        if (round.getShowWithExpansions() != null && !round.getShowWithExpansions().isEmpty()) {
                            String expansions = round.getShowWithExpansions().stream().map(id -> "" + id).collect(Collectors.joining(","));
                            rowKey = row.getTemplateRowId() + "[" + expansions + "]";
                        }
                    } else {
                        // For rounds sheets and template-less sheets the key is the label text
                        // produced by getString with the round and row positions, so rows are
                        // merged by what they show.
                        rowKey = row.getScoreSheetLabel().getString(context, displayLangCode, i + 1, j + 1);
                    }
                    // Counts every occurrence of the row key over all rounds and plays, used for
                    // the "(n rounds)" label suffix.
                    Integer rowKeyCount = rowCounts.get(rowKey);
                    rowCounts.put(rowKey, rowKeyCount == null ? 1 : rowKeyCount + 1);
                    ArrayList<ScoreInfo> rowInfos = rowInfosForRound.get(rowKey);
                    ArrayList<ScoreInfo> allRowInfos = rowScores.get(rowKey);
                    if (rowInfos == null) {
                        rowInfos = new ArrayList<>();
                    }
                    if (allRowInfos == null) {
                        allRowInfos = new ArrayList<>();
                    }
                    // Number of score uuids in this play whose value equals the checked value.
                    int valueCount = 0;
                    for (String scoreUuid : scoreUuids) {
                        String score = row.scores.get(scoreUuid);
                        // For checkbox and radio rows every score uuid yields an entry: the
                        // checked value becomes 100 and anything else, including no value, becomes
                        // 0. The average per player is then a percentage.
                        if (isCheckbox || isRadio) {
                            // Checked rows count as 100, unchecked as 0
                            if (score != null && score.equals(rowValue)) {
                                valueCount++;
                                score = "100";
                            } else {
                                score = "0";
                            }
                        }
                        // Ordinary rows skip missing and empty scores, so they neither count nor
                        // pull averages down.
                        if (score == null || score.isEmpty()) continue;
                        // Scores that calculateScore cannot turn into a number are skipped.
                        BigDecimal scoreNumber = Play.calculateScore(score);
                        if (scoreNumber == null) continue;
                        boolean won = sheet.winnerUuids.contains(scoreUuid);
                        List<String> scorePlayerUuids = playerUuidsForScore.get(scoreUuid);
                        if (scorePlayerUuids == null) continue;
                        for (String playerUuid : scorePlayerUuids) {
                            ScoreInfo info = new ScoreInfo(scoreNumber, playerUuid, hasWinLose && won, hasWinLose && !won);
                            rowInfos.add(info);
                            allRowInfos.add(info);
                        }
                    }
                    // One extra entry with a null player uuid is added per play. For checkbox rows
                    // it is the share of score uuids that checked the row, using integer division,
                    // so 1 of 3 gives 33; for radio rows it is 100 when anyone chose it and 0
                    // otherwise. These are the only entries counted when calculateStats runs with
                    // onlyOverall.
                    if (isCheckbox) {
                        ScoreInfo info = new ScoreInfo(new BigDecimal(valueCount * 100 / scoreUuids.size()), null, false, false);
                        rowInfos.add(info);
                        allRowInfos.add(info);
                    } else if (isRadio) {
                        ScoreInfo info = new ScoreInfo(new BigDecimal(valueCount <= 0 ? 0 : 100), null, false, false);
                        rowInfos.add(info);
                        allRowInfos.add(info);
                    }
                    rowInfosForRound.put(rowKey, rowInfos);
                    rowScores.put(rowKey, allRowInfos);
                }
                roundRowScores.put(roundKey, rowInfosForRound);
            }
            // Plays with only generic rounds add no entry, so they don't lower the rounds-per-play
            // minimum or average.
            if (roundCount > 0) {
                roundsPerPlay.add(roundCount);
            }
        }

        // Overall stats over all totals, then the same stats per player under keys ending in "_"
        // plus the player uuid; the player list may repeat a uuid, which only recomputes the same
        // values.
        ScoreStats stats = calculateStats(totalScores, null, false);
        putStats(calculatedTotals, stats, "");
        // COUNT is the number of totals, that is, player results, not plays.
        calculatedTotals.put("COUNT", new BigDecimal(stats.count));
        for (String playerUuid : stats.playerUuids) {
            ScoreStats playerStats = calculateStats(totalScores, playerUuid, false);
            putStats(calculatedTotals, playerStats, "_" + playerUuid);
            calculatedTotals.put("COUNT_" + playerUuid, new BigDecimal(playerStats.count));
        }
        // Group templates get stats laid out like the template; rounds templates and template-less
        // sheets get rounds built from the collected keys.
        if (template != null && !template.isRoundsSheet()) {
            processSheetsData(context, template, filterVariantId, rowScores, rowLabels, roundScores, checkboxRowIds, radioRowIds);
        } else {
            processSheetsData(context, roundRowScores, roundScores, countPlaysWithSheet, roundCounts, rowCounts, roundsPerPlay);
        }
    }

    /**
     * Values from the JSON are read first, so the sheet's bestScore can override the flag passed
     * in.
     */
    private ScoreSheet(Play play, String jsonString, boolean highestScoreWins) throws JSONException {
        parse(play, jsonString);

        if ("highest".equals(bestScore)) {
            highestScoreWins = true;
        } else if ("lowest".equals(bestScore)) {
            highestScoreWins = false;
        }
        this.highestScoreWins = highestScoreWins;
    }

    /**
     * Returns null for a null string, the literal text "null", or JSON that parse rejects, after
     * printing the exception.
     */
    public static ScoreSheet getInstance(Play play, String jsonString, boolean highestScoreWins) {
        if (jsonString == null || jsonString.equals("null")) {
            return null;
        } else {
            try {
                return new ScoreSheet(play, jsonString, highestScoreWins);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Fills the fields from the stored JSON. The keys "bggId", "version" and "scoreType", one of
     * "rounds" or "groups", and per row "templateId", "label", "repetition" and "scores" are
     * required; a missing one throws JSONException, which makes getInstance return null.
     */
    private void parse(Play play, String jsonString) throws JSONException {
        JSONObject sheet = new JSONObject(jsonString);
        gameBggId = sheet.getInt("bggId");
        templateVersion = sheet.getInt("version");
        langCode = sheet.has("langCode") ? sheet.getString("langCode") : null;
        // Without "defaultLanguage" the default language is the sheet's own language, which may
        // itself be null.
        defaultLangCode = sheet.has("defaultLanguage") ? sheet.getString("defaultLanguage") : langCode;
        variantId = sheet.has("variantId") ? sheet.getString("variantId") : null;
        // The variant label's translations are read from keys starting with "variantLabel-", the
        // same prefix toJsonString writes.
        if (sheet.has("variantLabel")) {
            variantLabel = new ScoreSheetTemplate.ScoreSheetLabel(sheet.getString("variantLabel"));
            ScoreSheetTemplate.parseLocalizations(sheet, variantLabel, "variantLabel-");
        }
        scoreTypeRaw = sheet.getString("scoreType");
        if (sheet.has("bestScore")) {
            bestScore = sheet.getString("bestScore");
        }
        if (sheet.has("canWinWhenLost")) {
            canWinWhenLost = sheet.getBoolean("canWinWhenLost");
        }
        if (sheet.has("showRowSums")) {
            showRowSums = sheet.getBoolean("showRowSums");
        }
        if (sheet.has("includedExpansions")) {
            includedExpansions = ScoreSheetTemplate.jsonArrayToIntegers(sheet.getJSONArray("includedExpansions"));
        }
        // Winners marked on the play itself take precedence over the sheet's stored
        // "manualWinners". They are keyed like the scores: team id with teams, otherwise the score
        // uuid or, when it is empty, the player uuid.
        if (play.getManualWinner() != null && play.getManualWinner()) {
            HashSet<String> winners = new HashSet<>();
            for (Play.PlayerScore score : play.getScores()) {
                if (score.getWin() != null && score.getWin()) {
                    String winnerUuid = score.getUuid();
                    if (play.getUsesTeams() != null && play.getUsesTeams()) {
                        winnerUuid = score.getTeam();
                    } else if (winnerUuid.isEmpty()) {
                        winnerUuid = score.getPlayer().getUuid();
                    }
                    winners.add(winnerUuid);
                }
            }
            manualWinnerUuids = winners;
        } else if (sheet.has("manualWinners")) {
            HashSet<String> winners = new HashSet<>();
            JSONArray winnerList = sheet.getJSONArray("manualWinners");
            for (int i = 0; i < winnerList.length(); i++) {
                String winner = winnerList.optString(i);
                if (!winner.isEmpty()) {
                    winners.add(winner);
                }
            }
            manualWinnerUuids = winners;
        }

        // The presence of "rounds" decides whether every round is a round or a group; toJsonString
        // writes the same key back.
        boolean isRounds = sheet.has("rounds");
        JSONArray roundsJson = sheet.getJSONArray(isRounds ? "rounds" : "groups");
        for (int i = 0; i < roundsJson.length(); i++) {
            // Null entries are skipped, but the position-based id still counts them, so the round
            // after a null first entry gets "2".
            if (roundsJson.isNull(i)) continue;
            JSONObject roundJson = roundsJson.getJSONObject(i);
            // Rounds without "templateId" get their 1-based position as id.
            String templateRoundId = roundJson.optString("templateId", "" + (i + 1));
            ScoreSheetRound round = new ScoreSheetRound(isRounds);
            ScoreSheetTemplate.parseRound(round, roundJson, templateRoundId);
            if (roundJson.has("type")) {
                round.setType(roundJson.getString("type"));
            }
            if (roundJson.has("groupIds")) {
                round.setSubtotalGroupIds(ScoreSheetTemplate.jsonArrayToStrings(roundJson.getJSONArray("groupIds")));
            }
            // Repetition defaults to 1 when absent.
            round.setRepetition(roundJson.optInt("repetition", 1));
            // Hiding depends on the play's player counts and expansions, not on stored flags, so
            // it is recomputed on every parse.
            round.setHidden(shouldBeHiddenFor(play, round.getMinPlayerCount(), round.getMaxPlayerCount(), round.getMinRealPlayerCount(), round.getMaxRealPlayerCount(), round.getShowWithExpansions(), round.getHideWithExpansions(), includedExpansions));
            round.setExtra(roundJson.optBoolean("isExtra"));
            // Round-level "scores" go into the sum row, which updateScoresAndWinners uses when no
            // row of the round has a value.
            JSONObject sumScoresJson = roundJson.has("scores") ? roundJson.getJSONObject("scores") : null;
            Map<String, String> sumScores = new HashMap<>();
            if (sumScoresJson != null) {
                Iterator<String> keys = sumScoresJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    sumScores.put(key, sumScoresJson.getString(key));
                }
            }
            round.sumRow.setScores(sumScores);
            rounds.add(round);

            JSONArray rowsJson = roundJson.getJSONArray("rows");
            for (int j = 0; j < rowsJson.length(); j++) {
                if (rowsJson.isNull(j)) continue;
                JSONObject rowJson = rowsJson.getJSONObject(j);
                // Both "templateId" and "label" are required for every row.
                ScoreSheetRow row = new ScoreSheetRow(rowJson.getString("templateId"), rowJson.getString("label"));
                ScoreSheetTemplate.parseRow(row, rowJson);
                row.setRepetition(rowJson.getInt("repetition"));
                row.setExtra(rowJson.optBoolean("isExtra"));
                JSONObject scoresJson = rowJson.getJSONObject("scores");
                Map<String, String> scores = new HashMap<>();
                Iterator<String> keys = scoresJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    scores.put(key, scoresJson.getString(key));
                }
                row.setScores(scores);
                row.setHidden(shouldBeHiddenFor(play, row.getMinPlayerCount(), row.getMaxPlayerCount(), row.getMinRealPlayerCount(), row.getMaxRealPlayerCount(), row.getShowWithExpansions(), row.getHideWithExpansions(), includedExpansions));
                // By the grouping, a visible row in a visible round makes the sheet have a total
                // unless it is a checkbox or radio row valued "win" or "lose", or an
                // ignoredForTotal row.
                if (!row.isHidden() && !round.isHidden()
                        && (!"checkbox".equals(row.getType()) && !"radio".equals(row.getType()) && !"radioOverall".equals(row.getType())
                        || !"win".equals(row.getValue()) && !"lose".equals(row.getValue()))
                        && !"ignoredForTotal".equals(row.getType())) {
                    hasTotal = true;
                }
                round.getRows().add(row);
            }
            // A round with rows that are all hidden is hidden too; a round without rows keeps the
            // flag from its conditions.
            if (round.getRows().size() > 0 && round.getVisibleRowCount() == 0) {
                round.setHidden(true);
            }
        }

        // Only for rounds sheets. Example with [E1 empty, H1 hidden with scores, E2 empty, H2
        // hidden with scores]: E1 waits in emptyRounds, E2 takes H1's rows, and the loop below
        // gives H2's rows to E1.
        if (isRoundsSheet()) {
            // Move the rows with scores of hidden rounds to visible rounds without scores
            List<ScoreSheetRound> hiddenRounds = new ArrayList<>();
            // Visible rounds that have scores and hidden rounds without scores are left as they
            // are.
            List<ScoreSheetRound> emptyRounds = new ArrayList<>();
            for (ScoreSheetRound round : rounds) {
                // The field is read directly; it equals isHidden().
                if (round.hidden && round.hasScores()) {
                    hiddenRounds.add(round);
                } else if (!round.hidden && !round.hasScores()) {
                    if (hiddenRounds.isEmpty()) {
                        emptyRounds.add(round);
                    } else {
                        ScoreSheetRound hiddenRound = hiddenRounds.remove(0);
                        round.setRows(hiddenRound.getRows());
                        hiddenRound.setRows(new ArrayList<>());
                    }
                }
            }
            // Empty visible rounds found before any hidden round with scores are filled here,
            // first empty round with the rows of the first remaining hidden round. Rows left over
            // when no empty round remains stay in their hidden round.
            while (!emptyRounds.isEmpty() && !hiddenRounds.isEmpty()) {
                // Pairs waiting rounds in list order; moved rows keep their own hidden flags.
                ScoreSheetRound hiddenRound = hiddenRounds.remove(0);
                emptyRounds.remove(0).setRows(hiddenRound.getRows());
                hiddenRound.setRows(new ArrayList<>());
            }
        }
    }


    /**
     * Builds a fresh sheet from the template. It first gathers each score uuid's existing scores
     * as one list entry per row, from the play's score strings or from previousSheet. It then
     * creates the template's rounds and rows with their minimum repetitions and hands the list
     * entries to the rows in order. Entries left over get extra rows or round repetitions.
     */
    public ScoreSheet(Play play, ScoreSheetTemplate template, boolean highestScoreWins, ScoreSheet previousSheet) {
        // Create the score sheet based on this template, fill it as much as possible with the existing score structure
        HashMap<String, List<String>> existingScores = new HashMap<>();
        // Ordered list of score uuids to fill, including team ids once each.
        ArrayList<String> existingScoreUuids = new ArrayList<>();
        DecimalFormat format = new DecimalFormat();
        // Add existing scores, create missing scores
        boolean usesTeams = play.getUsesTeams() != null && play.getUsesTeams();
        int maxExistingScores = 0;

        // When the play already has a sheet and no previousSheet is given, nothing is copied and
        // only the empty structure is built.
        if (play.getScoresheet() == null || play.getScoresheet().isEmpty() || previousSheet != null) {
            // Only copy the scores if there is no sheet yet (for swapping templates) or if there is a sheet
            // and we are converting the previous sheet instead, so that we don't end up with dual data
            for (Play.PlayerScore score : play.getScores()) {
                // Scores without a player are ignored.
                if (score.getPlayer() != null) {
                    // Use the scoreUuid if there is one (it exists when this score was changed before)
                    String scoreUuid = score.getUuid();
                    // The new score uuid is written into the score's metadata, so later lookups of
                    // this score find the same key. A second score of the same player gets a
                    // random uuid.
                    if (scoreUuid.length() == 0) {
                        // If we don't have scores for this player yet, use the player uuid,
                        // otherwise make a new uuid; store it in this score entry
                        if (existingScoreUuids.contains(score.getPlayer().getUuid())) {
                            scoreUuid = UUID.randomUUID().toString();
                        } else {
                            scoreUuid = score.getPlayer().getUuid();
                        }
                        score.setMetaData(AppUtils.setValueForKeyInMetaData("scoreUuid", scoreUuid, score.getMetaData()));
                    }
                    existingScoreUuids.add(scoreUuid);
                    String teamUuid = null;
                    if (usesTeams && score.getTeam() != null && score.getTeam().length() > 0) {
                        teamUuid = score.getTeam();
                        // A team id is added once, however many members the team has.
                        if (!existingScoreUuids.contains(teamUuid)) {
                            existingScoreUuids.add(teamUuid);
                        }
                    }
                    // When we have a previous sheet, we'll be copying the scores from there
                    if (previousSheet == null) {
                        // Fill in the existing scores per player
                        List<String> scores = Play.splitScore(score.getScore());
                        // A single empty part means the player has no score; the player's team is
                        // then not filled from this member either.
                        if (scores.size() == 1 && score.getScore().isEmpty()) continue;
                        maxExistingScores = Math.max(maxExistingScores, scores.size());
                        existingScores.put(scoreUuid, scores);
                        if (teamUuid != null) {
                            // Only add team scores if there are actually scores (for existing play views)
                            if (existingScores.get(teamUuid) == null) {
                                // A team takes the parts of the first member that has scores.
                                existingScores.put(teamUuid, scores);
                            }
                        }
                    }
                }
            }
        }
        // When true, each previous round was merged into a single value, so only the first row of
        // each new round is filled.
        boolean previousSheetUsesRounds = false;
        if (previousSheet != null) {
            // With both sheets being rounds sheets, each visible previous round becomes one value
            // per uuid, its row scores joined with "+" unless a score starts with "-". Example:
            // rows "5", "-2", "3" give "5-2+3". Otherwise each visible previous row becomes one
            // list entry, "" when empty.
            boolean mergeRounds = previousSheet.isRoundsSheet() && template.isRoundsSheet();
            previousSheetUsesRounds = mergeRounds;
            for (ScoreSheetRound previousRound : previousSheet.getRounds()) {
                if (previousRound.isHidden()) continue;
                // Only uuids of the play's current scores are carried over; values under other
                // keys in the previous sheet are dropped.
                for (String scoreUuid : existingScoreUuids) {
                    List<String> scores = existingScores.get(scoreUuid);
                    if (scores == null) scores = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();
                    for (ScoreSheetRow previousRow : previousRound.getRows()) {
                        if (previousRow.isHidden()) continue;
                        String score = previousRow.getScoreForScoreUuid(scoreUuid);
                        if (mergeRounds) {
                            if (score != null) {
                                // getScoreForScoreUuid returns "" rather than null, so empty rows
                                // add nothing and no "+".
                                if (builder.length() > 0 && score.length() > 0 && !score.startsWith("-")) {
                                    builder.append("+");
                                }
                                builder.append(score);
                            }
                        } else {
                            if (score == null) score = "";
                            scores.add(score);
                        }
                    }
                    if (mergeRounds) {
                        scores.add(builder.toString());
                    }
                    // existingScores starts empty in this case, because the play-score copy above
                    // is skipped when previousSheet is set.
                    maxExistingScores = Math.max(maxExistingScores, scores.size());
                    existingScores.put(scoreUuid, scores);
                }
            }
        }
        // The sheet settings come from the template; langCode is not set here.
        gameBggId = template.getBggId();
        templateVersion = template.getVersion();
        includedExpansions = template.getIncludedExpansions();
        scoreTypeRaw = template.getScoreTypeRaw();
        defaultLangCode = template.getDefaultLangCode();
        bestScore = template.getBestScore();
        canWinWhenLost = template.isCanWinWhenLost();
        showRowSums = template.isShowRowSums();
        // The template's bestScore overrides the flag passed in, as in the JSON constructor.
        if ("highest".equals(bestScore)) {
            highestScoreWins = true;
        } else if ("lowest".equals(bestScore)) {
            highestScoreWins = false;
        }
        this.highestScoreWins = highestScoreWins;
        variantId = template.activeVariantId;
        // The last variant with the active id provides the label.
        if (template.activeVariantId != null) {
            for (ScoreSheetTemplate.ScoreSheetTemplateVariant variant : template.getVariants()) {
                if (variant.getVariantId().equals(template.activeVariantId)) {
                    variantLabel = variant.getLabel();
                }
            }
        }

        // Index into every uuid's existing score list; it only advances when a row accepts the
        // values at that index.
        int totalRowCount = 0;
        // Create sheet (rounds, rows, repetitions) from template
        for (int i = 0; i < template.getRounds().size(); i++) {
            ScoreSheetTemplate.ScoreSheetTemplateRound tRound = template.getRounds().get(i);
            // Only the minimum number of repetitions is created; more are added later by the user
            // or the leftover step below.
            int maxRepetition = tRound.getMinRepeat() == null ? 1 : tRound.getMinRepeat();
            for (int roundRep = 1; roundRep <= maxRepetition; roundRep++) {
                ScoreSheetRound round = new ScoreSheetRound(tRound);
                round.setRepetition(roundRep);
                round.setHidden(shouldBeHiddenFor(play, round.getMinPlayerCount(), round.getMaxPlayerCount(), round.getMinRealPlayerCount(), round.getMaxRealPlayerCount(), round.getShowWithExpansions(), round.getHideWithExpansions(), includedExpansions));
                rounds.add(round);
                int rowCount = 0;
                for (ScoreSheetTemplate.ScoreSheetTemplateRow tRow : tRound.getTemplateRows()) {
                    int maxRowRepetition = tRow.getMinRepeat() == null ? 1 : tRow.getMinRepeat();
                    for (int rowRep = 1; rowRep <= maxRowRepetition; rowRep++) {
                        ScoreSheetRow row = new ScoreSheetRow(tRow);
                        row.setRepetition(rowRep);
                        // Only the last of a row's minimum repetitions stays repeatable; with
                        // minRepeat 3 only repetition 3 can be repeated.
                        row.setRepeatable(row.isRepeatable() && rowRep >= maxRowRepetition);
                        row.setHidden(shouldBeHiddenFor(play, row.getMinPlayerCount(), row.getMaxPlayerCount(), row.getMinRealPlayerCount(), row.getMaxRealPlayerCount(), row.getShowWithExpansions(), row.getHideWithExpansions(), includedExpansions));
                        // Hidden rows and rows in hidden rounds receive no existing scores.
                        if (!row.isHidden() && !round.isHidden()) {
                            // Win and lose markers and ignoredForTotal rows do not make the sheet
                            // have a total.
                            if ((("checkbox".equals(row.getType()) || "radio".equals(row.getType()) || "radioOverall".equals(row.getType())) && ("win".equals(row.getValue()) || "lose".equals(row.getValue())) || "ignoredForTotal".equals(row.getType()))) {
                                // We have a win/lose field or a row which has no effect on the total
                            } else {
                                hasTotal = true;
                            }
                            // When merging rounds, only the first row of a round gets the merged round score
                            if (rowCount == 0 || previousSheetUsesRounds == false) {
                                // rowCount counts every row added to this round repetition, hidden
                                // ones included. A false return (ignoredForTotal row or clashing
                                // choice row) keeps the index, so the same values try the next
                                // row.
                                if (addExistingScoresToRow(row, existingScores, totalRowCount)) {
                                    totalRowCount++;
                                }
                            }
                        }
                        round.getRows().add(row);
                        rowCount++;
                    }
                }
                // A round whose rows are all hidden is hidden.
                if (round.getRows().size() > 0 && round.getVisibleRowCount() == 0) {
                    round.setHidden(true);
                }
            }
        }
        if (totalRowCount < maxExistingScores) {
            // Add rows for existing scores that didn't fit in the template.
            // For rounds sheets and v0-to-v0 conversions, add round repetitions instead of extra rows
            boolean v0tov0 = previousSheet != null &&
                    previousSheet.getTemplateVersion() == 0 && // previous sheet is v0
                    template.getVersion() == -1;
            // The leftover values go to the last visible round that has visible rows.
            ScoreSheetRound lastRound = lastVisibleRound(false);
            // Each remaining index gets one new row or round repetition when any uuid has a
            // non-empty value there; the inner break stops after that one addition. Indexes where
            // every value is empty get nothing.
            for (; totalRowCount < maxExistingScores; totalRowCount++) {
                for (String uuid : existingScores.keySet()) {
                    List<String> scores = existingScores.get(uuid);
                    if (scores != null && scores.size() > totalRowCount) {
                        String score = scores.get(totalRowCount);
                        if (score != null && score.length() > 0) {
                            ScoreSheetRow row;
                            if (previousSheetUsesRounds || v0tov0) {
                                // Inserts a copy after the last visible round, then looks up the
                                // last visible round again, which is then the copy when the
                                // original was last, and fills its first visible row.
                                addRepetitionForRound(lastRound);
                                lastRound = lastVisibleRound(false);
                                row = lastRound == null ? null : lastRound.firstVisibleRow();
                            } else {
                                // Otherwise an extra repeatable row is appended to that round.
                                row = lastRound == null ? null : lastRound.addExtraRow(play.getContext());
                            }
                            if (row != null) {
                                addExistingScoresToRow(row, existingScores, totalRowCount);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the values at the given index into the row for every uuid whose list reaches that
     * far, and reports whether the row took them. ignoredForTotal rows never take values. Choice
     * rows refuse when any non-empty value is neither "0" nor the row's value; a row valued "win"
     * refuses an existing "12".
     */
    private boolean addExistingScoresToRow(ScoreSheetRow row, Map<String, List<String>> existingScores, int totalRowCount) {
        if ("ignoredForTotal".equals(row.getType())) {
            return false;
        } else if (("radio".equals(row.getType()) || "radioOverall".equals(row.getType())) || "checkbox".equals(row.getType())) {
            for (String scoreUuid : existingScores.keySet()) {
                List<String> scores = existingScores.get(scoreUuid);
                if (scores != null && scores.size() > totalRowCount) {
                    String score = scores.get(totalRowCount);
                    if (score != null && score.length() > 0) {
                        if (!score.equals("0") && !score.equals(row.getValue())) {
                            //This row is incompatible with the existing row radio values
                            return false;
                        }
                    }
                }
            }
        }
        // Values, empty ones included, are copied as text. On negative rows the sign is flipped on
        // the text, so "5" becomes "-5" and "-3" becomes "3".
        for (String scoreUuid : existingScores.keySet()) {
            List<String> scores = existingScores.get(scoreUuid);
            if (scores != null && scores.size() > totalRowCount) {
                String score = scores.get(totalRowCount);
                if (row.isNegative()) {
                    if (score.startsWith("-")) {
                        score = score.substring(1);
                    } else {
                        score = "-" + score;
                    }
                }
                row.setScoreForScoreUuid(scoreUuid, score);
            }
        }
        return true;
    }

    /**
     * Aggregates the entries, limited to one player when the uuid argument is set. With
     * onlyOverall only the entries without a player count, which are the per-play checkbox and
     * radio percentages.
     */
    private ScoreStats calculateStats(List<ScoreInfo> infos, String scoreUuid, boolean onlyOverall) {
        int count = 0;
        BigDecimal total = new BigDecimal(0);
        BigDecimal totalForWins = new BigDecimal(0);
        int winCount = 0;
        List<String> scoreUuids = new ArrayList<>();
        BigDecimal lowest = null;
        BigDecimal lowestWin = null;
        BigDecimal lowestLose = null;
        BigDecimal highest = null;
        BigDecimal highestWin = null;
        BigDecimal highestLose = null;
        // A null list gives count 0 and null values.
        if (infos != null) {
            for (ScoreInfo info : infos) {
                if (scoreUuid == null) {
                    // Only get list of scoreUUids when computing the overall list, not for each specific user
                    if (info.playerUuid != null) {
                        scoreUuids.add(info.playerUuid);
                    }
                }
                // When only the overall entries count, skip the entries of players
                if (onlyOverall && info.playerUuid != null || scoreUuid != null && !scoreUuid.equals(info.playerUuid)) {
                    continue;
                }
                // Won and lost values feed their own minimum and maximum; only wins get an average
                // of their own.
                count++;
                total = total.add(info.score);
                if (lowest == null || lowest.compareTo(info.score) > 0) lowest = info.score;
                if (highest == null || highest.compareTo(info.score) < 0) highest = info.score;
                if (info.won) {
                    winCount++;
                    totalForWins = totalForWins.add(info.score);
                    if (lowestWin == null || lowestWin.compareTo(info.score) > 0) lowestWin = info.score;
                    if (highestWin == null || highestWin.compareTo(info.score) < 0)
                        highestWin = info.score;
                }
                if (info.lost) {
                    if (lowestLose == null || lowestLose.compareTo(info.score) > 0)
                        lowestLose = info.score;
                    if (highestLose == null || highestLose.compareTo(info.score) < 0)
                        highestLose = info.score;
                }
            }
        }

        // Averages are rounded half up to one decimal: 7 and 8 give 7.5, while 1, 2 and 2 give
        // 5/3, which is 1.7. With no entries the average is null.
        BigDecimal average = count > 0 ? total.divide(new BigDecimal(count), 1, RoundingMode.HALF_UP) : null;
        BigDecimal averageForWin = winCount > 0 ? totalForWins.divide(new BigDecimal(winCount), 1, RoundingMode.HALF_UP) : null;

        return new ScoreStats(count, lowest, lowestWin, lowestLose, average, averageForWin, highestLose, highestWin, highest, scoreUuids);
    }

    // Puts the available stats as numbers, keys get the given suffix
    private static void putStats(Map<String, BigDecimal> totals, ScoreStats stats, String suffix) {
        // Missing values leave their key out; callers add the COUNT keys themselves.
        if (stats.lowest != null) totals.put("MIN" + suffix, stats.lowest);
        if (stats.lowestWin != null) totals.put("MIN_WIN" + suffix, stats.lowestWin);
        if (stats.lowestLose != null) totals.put("MIN_LOSE" + suffix, stats.lowestLose);
        if (stats.highest != null) totals.put("MAX" + suffix, stats.highest);
        if (stats.highestWin != null) totals.put("MAX_WIN" + suffix, stats.highestWin);
        if (stats.highestLose != null) totals.put("MAX_LOSE" + suffix, stats.highestLose);
        if (stats.average != null) totals.put("AVG" + suffix, stats.average);
        if (stats.averageWin != null) totals.put("AVG_WIN" + suffix, stats.averageWin);
    }

    // Puts all stats as text (empty when missing), keys get the given suffix
    private static void putStatScores(Map<String, String> scores, ScoreStats stats, String suffix) {
        // Unlike putStats every key, COUNT included, is always written, so each row has the same
        // set of columns.
        scores.put("MIN" + suffix, stats.lowest == null ? "" : stats.lowest.toString());
        scores.put("MIN_WIN" + suffix, stats.lowestWin == null ? "" : stats.lowestWin.toString());
        scores.put("MIN_LOSE" + suffix, stats.lowestLose == null ? "" : stats.lowestLose.toString());
        scores.put("MAX" + suffix, stats.highest == null ? "" : stats.highest.toString());
        scores.put("MAX_WIN" + suffix, stats.highestWin == null ? "" : stats.highestWin.toString());
        scores.put("MAX_LOSE" + suffix, stats.highestLose == null ? "" : stats.highestLose.toString());
        scores.put("AVG" + suffix, stats.average == null ? "" : stats.average.toString());
        scores.put("AVG_WIN" + suffix, stats.averageWin == null ? "" : stats.averageWin.toString());
        scores.put("COUNT" + suffix, "" + stats.count);
    }

    /**
     * Builds the statistics for rounds sheets and template-less sheets: one round per round key,
     * in natural order, with one row per row key in natural order of the labels. Each non-generic
     * round is followed by a summary round holding the stats of the round totals and the number of
     * rounds per play.
     */
    private void processSheetsData(Context context, HashMap<String, HashMap<String, ArrayList<ScoreInfo>>> roundRowScores,
            HashMap<String, ArrayList<ScoreInfo>> roundScores, int playCount, HashMap<String, Integer> roundCounts,
            HashMap<String, Integer> rowCounts, List<Integer> roundsPerPlay) {
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);
        Collator collator = Collator.getInstance();
        List<String> roundKeys = new ArrayList<>(roundRowScores.keySet());
        // Sorting uses the device collator through naturalOrderingCompare.
        Collections.sort(roundKeys, (first, second) -> AppUtils.naturalOrderingCompare(first, second, collator, false));
        for (String roundKey : roundKeys) {
            ScoreSheetRound round = new ScoreSheetRound(false);
            rounds.add(round);
            int roundPlayCount;
            // Round labels only appear when generic and other rounds are mixed. Example: 10 plays
            // with 3 generic sheets label the generic round "(3 plays)" and the rounds round "(7
            // plays)", using the singular or plural play string.
            if (roundRowScores.keySet().size() > 1) {
                Integer genericCount = roundCounts.get("generic");
                if (genericCount == null) genericCount = 0;
                roundPlayCount = roundKey.equals("generic") ? genericCount : playCount - genericCount;
                round.setLabelString(context.getString(roundKey.equals("generic") ? R.string.score_sheet_type_generic : R.string.score_sheet_type_rounds)
                        + " (" + String.format(context.getString(roundPlayCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), roundPlayCount) + ")");
            } else {
                roundPlayCount = playCount;
            }
            HashMap<String, ArrayList<ScoreInfo>> rowInfos = roundRowScores.get(roundKey);
            List<String> rowKeys = rowInfos == null ? new ArrayList<>() : new ArrayList<>(rowInfos.keySet());
            Collections.sort(rowKeys, (first, second) -> AppUtils.naturalOrderingCompare(first, second, collator, false));
            for (String rowKey : rowKeys) {
                ScoreStats stats = calculateStats(rowInfos.get(rowKey), null, false);
                // Row keys whose entries all failed to parse leave no row.
                if (stats.count <= 0) continue;
                Integer rowCount = rowCounts.get(rowKey);
                if (rowCount == null) rowCount = 0;
                String label;
                // A row seen a different number of times than its round's play count gets that
                // count added; a label seen 12 times over 7 plays gets "(12 rounds)".
                if (roundPlayCount != rowCount) {
                    label = rowKey + " (" + String.format(context.getString(rowCount == 1 ? R.string.n_round : R.string.n_rounds), rowCount) + ")";
                } else {
                    label = rowKey;
                }
                ScoreSheetRow row = new ScoreSheetRow(rowKey, label);
                putStatScores(row.getScores(), stats, "");
                // Per-player values use the same keys with "_" plus the player uuid.
                for (String playerUuid : stats.playerUuids) {
                    putStatScores(row.getScores(), calculateStats(rowInfos.get(rowKey), playerUuid, false), "_" + playerUuid);
                }
                round.getRows().add(row);
            }

            ArrayList<ScoreInfo> roundInfos = roundScores.get(roundKey);
            // Only non-generic rounds get totals and a summary round.
            if (!roundKey.equals("generic") && roundInfos != null) {
                // Extra round with the overall round stats and the number of rounds
                ScoreSheetRound summaryRound = new ScoreSheetRound(false);
                // The round-total stats go into the calculatedTotals of the data round, while the
                // summary round only shows them as an "all rounds" row.
                ScoreStats stats = calculateStats(roundInfos, null, false);
                putStats(round.getCalculatedTotals(), stats, "");
                round.getCalculatedTotals().put("COUNT", new BigDecimal(stats.count));
                ScoreSheetRow averageRow = new ScoreSheetRow("roundAverage", context.getString(R.string.all_rounds));
                putStatScores(averageRow.getScores(), stats, "");
                for (String playerUuid : stats.playerUuids) {
                    ScoreStats playerStats = calculateStats(roundInfos, playerUuid, false);
                    putStats(round.getCalculatedTotals(), playerStats, "_" + playerUuid);
                    round.getCalculatedTotals().put("COUNT_" + playerUuid, new BigDecimal(playerStats.count));
                    putStatScores(averageRow.getScores(), playerStats, "_" + playerUuid);
                }
                summaryRound.getRows().add(averageRow);

                // Rows show the minimum, maximum and average number of rounds per play; the win
                // and lose columns stay empty.
                ScoreSheetRow countRow = new ScoreSheetRow("roundCount", context.getString(R.string.number_of_rounds));
                countRow.setColor("#f0f0f0");
                // Sorting in place lets the first and last elements serve as minimum and maximum;
                // each later summary round sorts the same list again.
                Collections.sort(roundsPerPlay);
                countRow.getScores().put("MIN", roundsPerPlay.size() == 0 ? "0" : roundsPerPlay.get(0).toString());
                countRow.getScores().put("MIN_WIN", "");
                countRow.getScores().put("MIN_LOSE", "");
                countRow.getScores().put("MAX", roundsPerPlay.size() == 0 ? "0" : roundsPerPlay.get(roundsPerPlay.size() - 1).toString());
                countRow.getScores().put("MAX_WIN", "");
                countRow.getScores().put("MAX_LOSE", "");
                if (roundsPerPlay.size() == 0) {
                    countRow.getScores().put("AVG", "0");
                } else {
                    int sum = 0;
                    for (Integer count : roundsPerPlay) {
                        sum += count;
                    }
                    // Example: rounds per play 3, 5 and 4 sum to 12, and 12/3 gives 4.0, which the
                    // number format prints as "4" since it allows zero to one decimals.
                    BigDecimal average = new BigDecimal(sum).divide(new BigDecimal(roundsPerPlay.size()), 1, RoundingMode.HALF_UP);
                    countRow.getScores().put("AVG", format.format(average));
                }
                countRow.getScores().put("AVG_WIN", "");
                summaryRound.getRows().add(countRow);
                rounds.add(summaryRound);
            }
        }
    }

    /**
     * Builds the statistics for group templates in template order. Each row id appears once per
     * round key, with the same key the constructor used to collect it. Checkbox and radio rows
     * show percentages, and radio rows leave their MIN and MAX columns empty.
     */
    private void processSheetsData(Context context, ScoreSheetTemplate template, String filterVariantId,
            HashMap<String, ArrayList<ScoreInfo>> rowScores, Map<String, List<ScoreSheetTemplate.ScoreSheetLabel>> rowLabels,
            HashMap<String, ArrayList<ScoreInfo>> roundScores, List<String> checkboxRowIds, List<String> radioRowIds) {
        List<String> handledRoundIds = new ArrayList<>();
        Map<String, List<String>> handledRowIds = new HashMap<>();
        List<ScoreSheetTemplate.ScoreSheetTemplateRound> templateRounds = new ArrayList<>();
        // Combine the rounds of all variants when no variant is selected
        boolean allVariants = filterVariantId == null && template.getVariants() != null && template.getVariants().size() > 1;
        // With a variant filter or a single variant only the template's rounds are used; otherwise
        // the rounds of all variants are walked one after another.
        if (!allVariants) {
            templateRounds.addAll(template.getRounds());
        } else {
            for (ScoreSheetTemplate.ScoreSheetTemplateVariant variant : template.getVariants()) {
                templateRounds.addAll(variant.getTemplateRounds());
            }
        }
        for (ScoreSheetTemplate.ScoreSheetTemplateRound tRound : templateRounds) {
            // With one variant a repeated round id is skipped. With all variants the id is
            // recorded first, so the lookup below always runs, and it finds a round only when an
            // earlier variant already built one.
            if (tRound.getTemplateRoundId() != null) {
                if (!allVariants && handledRoundIds.contains(tRound.getTemplateRoundId())) continue;
                handledRoundIds.add(tRound.getTemplateRoundId());
            }
            // The key matches the constructor's round key; rounds never seen in any play are
            // skipped.
            final String roundKey = tRound.getTemplateRoundId() == null ? "group" : tRound.getTemplateRoundId();
            if (!roundScores.containsKey(roundKey)) continue;
            ScoreSheetRound round = null;
            if (allVariants && handledRoundIds.contains(roundKey)) {
                round = rounds.stream().filter(r -> roundKey.equals(r.getTemplateRoundId())).findFirst().orElse(null);
            }
            boolean isNewRound = false;
            if (round == null) {
                round = new ScoreSheetRound(tRound);
                isNewRound = true;
            }
            // Round totals are looked up under the round's own id, with "group" standing in for a
            // null id.
            String roundTotalsKey = round.getTemplateRoundId() != null ? round.getTemplateRoundId() : "group";
            List<String> rowIds = handledRowIds.get(roundKey);
            if (rowIds == null) {
                rowIds = new ArrayList<>();
                handledRowIds.put(roundKey, rowIds);
            }
            for (ScoreSheetTemplate.ScoreSheetTemplateRow tRow : tRound.getTemplateRows()) {
                // Row ids are tracked per round key, so a row shared by several variants is shown
                // once.
                if (rowIds.contains(tRow.getTemplateRowId())) continue;
                rowIds.add(tRow.getTemplateRowId());
                ScoreSheetRow row = new ScoreSheetRow(tRow);
                // Several distinct labels gathered from the plays are merged into one combined
                // label.
                List<ScoreSheetTemplate.ScoreSheetLabel> labels = rowLabels.get(row.getTemplateRowId());
                if (labels != null && labels.size() > 1) {
                    row.scoreSheetLabel = ScoreSheetTemplate.ScoreSheetLabel.combinedLabel(labels);
                }
                // The "{roundLabel}" placeholder is replaced by the text of the all_rounds string
                // resource.
                if (row.scoreSheetLabel.getDefaultLabel().equals("{roundLabel}")) {
                    row.scoreSheetLabel = new ScoreSheetTemplate.ScoreSheetLabel(context.getString(R.string.all_rounds));
                }
                boolean isRadio = radioRowIds.contains(tRow.getTemplateRowId());
                boolean isCheckbox = checkboxRowIds.contains(tRow.getTemplateRowId());
                // A choice row whose id did not qualify is shown as a checkbox when the id
                // qualifies as one, otherwise as a plain numeric row; a checkbox row that did not
                // qualify becomes plain.
                if (!isRadio && ("radio".equals(row.getType()) || "radioOverall".equals(row.getType()))) {
                    row.setType(isCheckbox ? "checkbox" : null);
                } else if (!isCheckbox && "checkbox".equals(row.getType())) {
                    row.setType(null);
                }
                // Rows of rounds tied to expansions use the key with the expansion ids, the same
                // way the constructor built it.
                String rowKey = row.getTemplateRowId();
                if (round.getShowWithExpansions() != null && !round.getShowWithExpansions().isEmpty()) {
                    String expansions = round.getShowWithExpansions().stream().map(id -> "" + id).collect(Collectors.joining(","));
                    rowKey = row.getTemplateRowId() + "[" + expansions + "]";
                }
                // For choice rows the overall figures come only from the per-play percentage
                // entries. Per-player figures come from that player's 100 or 0 entries, so a
                // player who checked a row in 2 of 4 plays gets AVG 50.0.
                ScoreStats stats = calculateStats(rowScores.get(rowKey), null, isCheckbox || isRadio);
                // Radio rows never show minimum or maximum values.
                row.getScores().put("MIN", !isRadio && stats.lowest != null ? stats.lowest.toString() : "");
                row.getScores().put("MIN_WIN", !isRadio && stats.lowestWin != null ? stats.lowestWin.toString() : "");
                row.getScores().put("MIN_LOSE", !isRadio && stats.lowestLose != null ? stats.lowestLose.toString() : "");
                row.getScores().put("MAX", !isRadio && stats.highest != null ? stats.highest.toString() : "");
                row.getScores().put("MAX_WIN", !isRadio && stats.highestWin != null ? stats.highestWin.toString() : "");
                row.getScores().put("MAX_LOSE", !isRadio && stats.highestLose != null ? stats.highestLose.toString() : "");
                row.getScores().put("AVG", stats.average == null ? "" : stats.average.toString());
                row.getScores().put("AVG_WIN", stats.averageWin == null ? "" : stats.averageWin.toString());
                row.getScores().put("COUNT", "" + stats.count);
                // Missing per-player values are written as "-" rather than "".
                for (String playerUuid : stats.playerUuids) {
                    ScoreStats playerStats = calculateStats(rowScores.get(rowKey), playerUuid, false);
                    row.getScores().put("AVG_" + playerUuid, playerStats.average == null ? "-" : playerStats.average.toString());
                    row.getScores().put("AVG_WIN_" + playerUuid, playerStats.averageWin == null ? "-" : playerStats.averageWin.toString());
                    // Choice rows only get per-player averages; other rows also get per-player
                    // min, max and count.
                    if (!isRadio && !isCheckbox) {
                        row.getScores().put("MIN_" + playerUuid, playerStats.lowest == null ? "-" : playerStats.lowest.toString());
                        row.getScores().put("MIN_WIN_" + playerUuid, playerStats.lowestWin == null ? "-" : playerStats.lowestWin.toString());
                        row.getScores().put("MIN_LOSE_" + playerUuid, playerStats.lowestLose == null ? "-" : playerStats.lowestLose.toString());
                        row.getScores().put("MAX_" + playerUuid, playerStats.highest == null ? "-" : playerStats.highest.toString());
                        row.getScores().put("MAX_WIN_" + playerUuid, playerStats.highestWin == null ? "-" : playerStats.highestWin.toString());
                        row.getScores().put("MAX_LOSE_" + playerUuid, playerStats.highestLose == null ? "-" : playerStats.highestLose.toString());
                        row.getScores().put("COUNT_" + playerUuid, "" + playerStats.count);
                    }
                }
                // A row is kept when neither it nor its round has conditions, or when it has data;
                // conditional rows without data are dropped.
                if (row.hasNoConditions() && round.hasNoConditions() || stats.count > 0) {
                    round.getRows().add(row);
                }
            }
            // Round totals are aggregated overall and per player into the round's
            // calculatedTotals.
            ScoreStats stats = calculateStats(roundScores.get(roundTotalsKey), null, false);
            putStats(round.getCalculatedTotals(), stats, "");
            round.getCalculatedTotals().put("COUNT", new BigDecimal(stats.count));
            for (String playerUuid : stats.playerUuids) {
                ScoreStats playerStats = calculateStats(roundScores.get(roundTotalsKey), playerUuid, false);
                putStats(round.getCalculatedTotals(), playerStats, "_" + playerUuid);
                round.getCalculatedTotals().put("COUNT_" + playerUuid, new BigDecimal(playerStats.count));
            }
            // Only new rounds with rows are added; a round reused from an earlier variant is
            // already in the list.
            if (isNewRound && !round.getRows().isEmpty()) {
                rounds.add(round);
            }
        }
    }

    /**
     * Writes the same JSON shape that parse reads. A JSONException is printed and the JSON built
     * so far is still returned.
     */
    public String toJsonString() {
        JSONObject sheet = new JSONObject();
        try {
            sheet.put("bggId", getGameBggId());
            if (includedExpansions != null) {
                sheet.put("includedExpansions", ScoreSheetTemplate.integersToJsonArray(includedExpansions));
            }
            sheet.put("version", getTemplateVersion());
            // putOpt leaves the key out when the value is null.
            sheet.putOpt("langCode", getLangCode());
            sheet.putOpt("defaultLanguage", getDefaultLangCode());
            sheet.putOpt("variantId", variantId);
            if (variantLabel != null) {
                sheet.put("variantLabel", variantLabel.getString());
            }
            ScoreSheetTemplate.writeLocalizations(sheet, variantLabel, "variantLabel-");
            sheet.put("scoreType", scoreTypeRaw);
            if (bestScore != null) {
                sheet.put("bestScore", bestScore);
            }
            if (canWinWhenLost) {
                sheet.put("canWinWhenLost", true);
            }
            if (showRowSums) {
                sheet.put("showRowSums", true);
            }
            if (manualWinnerUuids != null) {
                JSONArray winnerList = new JSONArray();
                for (String manualWinner : manualWinnerUuids) {
                    winnerList.put(manualWinner);
                }
                sheet.put("manualWinners", winnerList);
            }

            // The local name hides the rounds field inside this method.
            JSONArray rounds = new JSONArray();
            // The last round decides whether the list is written as "rounds" or "groups"; an empty
            // sheet writes "groups".
            boolean isRounds = false;
            for (ScoreSheetRound round : getRounds()) {
                isRounds = round.isRounds();
                JSONObject roundJson = new JSONObject();
                // org.json's put with a null value removes the key, so a round without id is
                // written without "templateId" and parse later gives it its 1-based position.
                roundJson.put("templateId", round.getTemplateRoundId());
                roundJson.put("type", round.getType());
                roundJson.putOpt("minRepeat", round.getMinRepeat());
                roundJson.putOpt("maxRepeat", round.getMaxRepeat());
                roundJson.put("repetition", round.getRepetition());
                roundJson.put("hasSubTotal", round.isHasSubTotal());
                roundJson.put("hasSubTotalOfNonScoringFields", round.isHasSubTotalOfNonScoringFields());
                roundJson.put("hideSingleGroupLabel", round.isHideSingleGroupLabel());
                roundJson.put("isExtra", round.isExtra());
                if (round.getHeaderColor() != null) {
                    roundJson.put("headerColor", round.getHeaderColor());
                }
                if (round.getFooterColor() != null) {
                    roundJson.put("footerColor", round.getFooterColor());
                }
                if (round.getHeaderTextColor() != null) {
                    roundJson.put("headerTextColor", round.getHeaderTextColor());
                }
                if (round.getFooterTextColor() != null) {
                    roundJson.put("footerTextColor", round.getFooterTextColor());
                }
                if (round.getSubtotalGroupIds() != null && round.getSubtotalGroupIds().size() > 0) {
                    roundJson.put("groupIds", ScoreSheetTemplate.stringsToJsonArray(round.getSubtotalGroupIds()));
                }
                if (round.getShowWithExpansions() != null && round.getShowWithExpansions().size() > 0) {
                    roundJson.put("showWithExpansions", ScoreSheetTemplate.integersToJsonArray(round.getShowWithExpansions()));
                }
                if (round.getHideWithExpansions() != null && round.getHideWithExpansions().size() > 0) {
                    roundJson.put("hideWithExpansions", ScoreSheetTemplate.integersToJsonArray(round.getHideWithExpansions()));
                }
                roundJson.putOpt("minPlayerCount", round.getMinPlayerCount());
                roundJson.putOpt("maxPlayerCount", round.getMaxPlayerCount());
                roundJson.putOpt("minRealPlayerCount", round.getMinRealPlayerCount());
                roundJson.putOpt("maxRealPlayerCount", round.getMaxRealPlayerCount());

                if (round.getLabel() != null) roundJson.put("label", round.getLabel().getString());
                ScoreSheetTemplate.writeLocalizations(roundJson, round.scoreSheetLabel);

                JSONArray rows = new JSONArray();
                for (ScoreSheetRow row : round.getRows()) {
                    JSONObject rowJson = new JSONObject();
                    rowJson.put("templateId", row.getTemplateRowId());
                    rowJson.put("label", row.getScoreSheetLabel().getString());
                    ScoreSheetTemplate.writeLocalizations(rowJson, row.scoreSheetLabel);
                    rowJson.put("repetition", row.getRepetition());
                    rowJson.putOpt("minPlayerCount", row.getMinPlayerCount());
                    rowJson.putOpt("maxPlayerCount", row.getMaxPlayerCount());
                    rowJson.putOpt("minRealPlayerCount", row.getMinRealPlayerCount());
                    rowJson.putOpt("maxRealPlayerCount", row.getMaxRealPlayerCount());
                    rowJson.put("repeatable", row.isRepeatable());
                    rowJson.putOpt("minRepeat", row.getMinRepeat());
                    rowJson.put("negative", row.isNegative());
                    rowJson.put("isExtra", row.isExtra());
                    if (row.getType() != null) {
                        rowJson.put("type", row.getType());
                    }
                    if (row.getValue() != null) {
                        rowJson.put("value", row.getValue());
                    }
                    if (row.getColor() != null) {
                        rowJson.put("color", row.getColor());
                    }
                    if (row.getTextColor() != null) {
                        rowJson.put("textColor", row.getTextColor());
                    }
                    if (row.getShowWithExpansions() != null && row.getShowWithExpansions().size() > 0) {
                        rowJson.put("showWithExpansions", ScoreSheetTemplate.integersToJsonArray(row.getShowWithExpansions()));
                    }
                    if (row.getHideWithExpansions() != null && row.getHideWithExpansions().size() > 0) {
                        rowJson.put("hideWithExpansions", ScoreSheetTemplate.integersToJsonArray(row.getHideWithExpansions()));
                    }
                    JSONObject scoresJson = new JSONObject();
                    // Null scores are left out by putOpt.
                    for (Map.Entry<String, String> entry : row.scores.entrySet()) {
                        scoresJson.putOpt(entry.getKey(), entry.getValue());
                    }
                    rowJson.put("scores", scoresJson);
                    rows.put(rowJson);
                }
                roundJson.put("rows", rows);

                // The sum row is written as the round's "scores", which parse reads back into the
                // sum row.
                JSONObject sumRow = new JSONObject();
                for (Map.Entry<String, String> entry : round.sumRow.getScores().entrySet()) {
                    sumRow.putOpt(entry.getKey(), entry.getValue());
                }
                roundJson.put("scores", sumRow);
                rounds.put(roundJson);
            }
            sheet.put(isRounds ? "rounds" : "groups", rounds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sheet.toString();
    }

    /**
     * Renumbers runs of repeatable rows with the same template id: the first row of a run keeps
     * its repetition and the following ones get 2, 3 and so on. Non-repeatable rows are skipped
     * without ending the run.
     */
    public void fixRepetitions() {
        for (ScoreSheetRound round : getRounds()) {
            String prevRowId = null;
            int extraRepetition = 1;
            for (ScoreSheetRow row : round.getRows()) {
                if (!row.isRepeatable()) {
                    continue;
                }
                if (!row.getTemplateRowId().equals(prevRowId)) {
                    extraRepetition = 1;
                    prevRowId = row.getTemplateRowId();
                    continue;
                }
                extraRepetition = extraRepetition + 1;
                row.setRepetition(extraRepetition);
            }
        }
    }


    /**
     * Template row plus per-play state: scores keyed by score uuid (player, score or team uuid),
     * repetition number, hidden flag and whether it was added beyond the template.
     */
    public static class ScoreSheetRow extends ScoreSheetTemplate.ScoreSheetTemplateRow {
        private Integer repetition;
        private boolean hidden;
        private boolean isExtra;
        private Map<String, String> scores = new HashMap<>();

        public ScoreSheetRow(String templateRowId, String label) {
            super(templateRowId, label);
        }

        /**
         * Copies the template attributes, and the hidden flag when the source is itself a sheet
         * row; scores, repetition and the extra flag are not copied, and the label object is
         * shared with the source.
         */
        public ScoreSheetRow(ScoreSheetTemplate.ScoreSheetTemplateRow tRow) {
            super(tRow.getTemplateRowId(), tRow.getLabel());
            this.setRepeatable(tRow.isRepeatable());
            this.setMinRepeat(tRow.getMinRepeat());
            this.setNegative(tRow.isNegative());
            this.setType(tRow.getType());
            this.setValue(tRow.getValue());
            this.setColor(tRow.getColor());
            this.setTextColor(tRow.getTextColor());
            this.scoreSheetLabel = tRow.getScoreSheetLabel();
            this.setMinPlayerCount(tRow.getMinPlayerCount());
            this.setMaxPlayerCount(tRow.getMaxPlayerCount());
            this.setMinRealPlayerCount(tRow.getMinRealPlayerCount());
            this.setMaxRealPlayerCount(tRow.getMaxRealPlayerCount());
            this.setShowWithExpansions(tRow.getShowWithExpansions());
            this.setHideWithExpansions(tRow.getHideWithExpansions());
            if (tRow instanceof ScoreSheetRow) {
                this.setHidden(((ScoreSheetRow) tRow).isHidden());
            }
        }

        public Integer getRepetition() {
            return repetition;
        }

        public void setRepetition(Integer repetition) {
            this.repetition = repetition;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public boolean isExtra() {
            return isExtra;
        }

        public void setExtra(boolean extra) {
            isExtra = extra;
        }

        /**
         * Never returns null; missing scores come back as "".
         */
        public String getScoreForScoreUuid(String uuid) {
            String score = scores.get(uuid);
            if (score == null) score = "";
            return score;
        }

        /**
         * Replaces the map itself; later changes through setScoreForScoreUuid go into the given
         * map.
         */
        void setScores(Map<String, String> scores) {
            this.scores = scores;
        }

        public void setScoreForScoreUuid(String uuid, String score) {
            this.scores.put(uuid, score);
        }

        public Map<String, String> getScores() {
            return scores;
        }

        /**
         * Sums the numeric scores of the given uuids, skipping empty and unparseable ones; scores
         * "3" and "" give 3, and null is returned when none parsed.
         */
        public BigDecimal sumOfScores(List<String> uuids) {
            BigDecimal sum = null;
            for (String uuid : uuids) {
                String score = scores.get(uuid);
                if (score != null && !score.isEmpty()) {
                    BigDecimal scoreNumber = Play.calculateScore(score);
                    if (scoreNumber != null) {
                        if (sum == null) sum = new BigDecimal(0);
                        sum = sum.add(scoreNumber);
                    }
                }
            }
            return sum;
        }

        /**
         * Values "" and "0" do not count as scores.
         */
        public boolean hasScores() {
            for (String score : scores.values()) {
                if (score != null && !score.equals("") && !score.equals("0")) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasActions() {
            return canReset() || isRepeatable();
        }

        /**
         * Only radio rows with at least one non-empty value can be reset.
         */
        public boolean canReset() {
            boolean canReset = false;
            if ("radio".equals(getType()) || "radioOverall".equals(getType())) {
                for (String uuid : scores.keySet()) {
                    String score = scores.get(uuid);
                    if (score != null && score.length() > 0) {
                        canReset = true;
                        break;
                    }
                }
            }
            return canReset;
        }

        public boolean canDelete() {
            return isExtra;
        }

        /**
         * Only player-count bounds and show-with-expansions count as conditions;
         * hide-with-expansions does not.
         */
        public boolean hasNoConditions() {
            return getMinPlayerCount() == null && getMaxPlayerCount() == null &&
                    getMinRealPlayerCount() == null && getMaxRealPlayerCount() == null &&
                    (getShowWithExpansions() == null || getShowWithExpansions().isEmpty());
        }
    }

    /**
     * Template round plus per-play state: its rows, repetition, hidden and extra flags, per-uuid
     * totals, the uuids with the best score in this round and a sum row.
     */
    public static class ScoreSheetRound extends ScoreSheetTemplate.ScoreSheetTemplateRound {
        private Integer repetition;
        private boolean hidden;
        private boolean isExtra;
        private List<ScoreSheetRow> rows = new ArrayList<>();
        private Map<String, BigDecimal> calculatedTotals = new HashMap<>();
        /**
         * Filled by updateScoresAndWinners with the sum of ignoredForTotal rows per uuid.
         */
        private Map<String, BigDecimal> calculatedNonScoringTotals = new HashMap<>();
        /**
         * Filled by updateScoresAndWinners for the single-round and most-best-rounds score types.
         */
        private List<String> bestScoreUuids = new ArrayList<>();
        /**
         * Holds round-level scores from the JSON "scores" object, used when no row of the round
         * has a value.
         */
        private ScoreSheetRow sumRow = new ScoreSheetRow("~sum", "sum");

        /**
         * Copies the template attributes only; the new round starts with no rows, no totals,
         * repetition null and not hidden.
         */
        public ScoreSheetRound(ScoreSheetTemplate.ScoreSheetTemplateRound tRound) {
            super(tRound.isRounds());
            this.setTemplateRoundId(tRound.getTemplateRoundId());
            this.setMinRepeat(tRound.getMinRepeat());
            this.setMaxRepeat(tRound.getMaxRepeat());
            this.setHasSubTotal(tRound.isHasSubTotal());
            this.setHideSingleGroupLabel(tRound.isHideSingleGroupLabel());
            this.setHeaderColor(tRound.getHeaderColor());
            this.setFooterColor(tRound.getFooterColor());
            this.setHeaderTextColor(tRound.getHeaderTextColor());
            this.setFooterTextColor(tRound.getFooterTextColor());
            this.setShowWithExpansions(tRound.getShowWithExpansions());
            this.setHideWithExpansions(tRound.getHideWithExpansions());
            this.setMinPlayerCount(tRound.getMinPlayerCount());
            this.setMaxPlayerCount(tRound.getMaxPlayerCount());
            this.setMinRealPlayerCount(tRound.getMinRealPlayerCount());
            this.setMaxRealPlayerCount(tRound.getMaxRealPlayerCount());
            this.scoreSheetLabel = tRound.getScoreSheetLabel();
            this.setType(tRound.getType());
            this.setSubtotalGroupIds(tRound.getSubtotalGroupIds());
            this.setHasSubTotalOfNonScoringFields(tRound.isHasSubTotalOfNonScoringFields());
        }

        public ScoreSheetRound(boolean isRounds) {
            super(isRounds);
        }

        public Integer getRepetition() {
            return repetition;
        }

        public void setRepetition(Integer repetition) {
            this.repetition = repetition;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public ScoreSheetTemplate.ScoreSheetLabel getLabel() {
            return scoreSheetLabel;
        }

        @Override
        public void setLabelString(String label) {
            // A null label clears the label, so the round has no header text.
            if (label == null) {
                scoreSheetLabel = null;
            } else {
                scoreSheetLabel = new ScoreSheetTemplate.ScoreSheetLabel(label);
            }
        }

        public boolean isExtra() {
            return isExtra;
        }

        public void setExtra(boolean extra) {
            isExtra = extra;
        }

        public boolean isGroups() {
            return !isRounds();
        }

        @Override
        public Integer getMaxRepeat() {
            // A null maximum is reported as -1.
            if (super.getMaxRepeat() == null) {
                return -1;
            } else {
                return super.getMaxRepeat();
            }
        }


        public List<ScoreSheetRow> getRows() {
            return rows;
        }

        public void setRows(List<ScoreSheetRow> rows) {
            this.rows = rows;
        }

        public Map<String, BigDecimal> getCalculatedTotals() {
            return calculatedTotals;
        }

        public void setCalculatedTotals(Map<String, BigDecimal> calculatedTotals) {
            this.calculatedTotals = calculatedTotals;
        }

        /**
         * Returns 0 for a missing total, unlike the sheet-level getTotalForScoreUuid, which
         * returns null.
         */
        public BigDecimal getTotalForScoreUuid(String uuid) {
            BigDecimal total = calculatedTotals.get(uuid);
            if (total == null) total = new BigDecimal(0);
            return total;
        }

        public BigDecimal getNonScoringTotalForScoreUuid(String uuid) {
            BigDecimal total = calculatedNonScoringTotals.get(uuid);
            if (total == null) total = new BigDecimal(0);
            return total;
        }

        public ScoreSheetRow getSumRow() {
            return sumRow;
        }

        public Map<String, BigDecimal> getCalculatedNonScoringTotals() {
            return calculatedNonScoringTotals;
        }

        public void setCalculatedNonScoringTotals(Map<String, BigDecimal> calculatedNonScoringTotals) {
            this.calculatedNonScoringTotals = calculatedNonScoringTotals;
        }

        public List<String> getBestScoreUuids() {
            return bestScoreUuids;
        }

        public void setBestScoreUuids(List<String> bestScoreUuids) {
            this.bestScoreUuids = bestScoreUuids;
        }

        /**
         * Reuses the label of the last row when it contains "{row}", otherwise "{row}.";
         * afterwards every "extraRow" row in the round is renumbered 1, 2, 3 in list order.
         */
        public ScoreSheetRow addExtraRow(Context context) {
            String rowLabel = "{row}.";
            if (rows.size() > 0 && rows.get(rows.size() - 1).getLabel().contains("{row}")) {
                rowLabel = rows.get(rows.size() - 1).getLabel();
            }
            ScoreSheetRow row = new ScoreSheetRow("extraRow", rowLabel);
            row.setExtra(true);
            row.setRepeatable(true);
            getRows().add(row);
            int repetition = 1;
            for (int i = 0; i < getRows().size(); i++) {
                if (getRows().get(i).getTemplateRowId().equals("extraRow")) {
                    getRows().get(i).setRepetition(repetition++);
                }
            }
            return row;
        }

        /**
         * Finds the given row by identity, inserts a copy without scores right after it and
         * renumbers every row with the same template id from 1 in list order; returns null when
         * the row is not in this round.
         */
        public ScoreSheetRow addRepetitionForRow(ScoreSheetRow sheetRow) {
            for (int i = 0; i < getRows().size(); i++) {
                if (getRows().get(i) == sheetRow) {
                    ScoreSheetRow row = new ScoreSheetRow(sheetRow);
                    row.setExtra(true);
                    getRows().add(i + 1, row);
                    int repetition = 1;
                    for (int j = 0; j < getRows().size(); j++) {
                        if (getRows().get(j).getTemplateRowId().equals(sheetRow.getTemplateRowId())) {
                            getRows().get(j).setRepetition(repetition++);
                        }
                    }
                    return row;
                }
            }
            return null;
        }

        /**
         * Matches by template id and repetition rather than identity and removes only the first
         * match; the break ends the loop right after removing, before the iterator is used again.
         */
        public void removeRow(ScoreSheetRow row) {
            for (ScoreSheetRow r : getRows()) {
                if (r.getTemplateRowId().equals(row.getTemplateRowId()) && r.getRepetition() != null && r.getRepetition().equals(row.getRepetition())) {
                    getRows().remove(r);
                    break;
                }
            }
        }

        public ScoreSheetRow lastVisibleRow() {
            for (int i = getRows().size() - 1; i >= 0; i--) {
                ScoreSheetRow row = getRows().get(i);
                if (!row.isHidden()) {
                    return row;
                }
            }
            return null;
        }

        public ScoreSheetRow firstVisibleRow() {
            for (int i = 0; i < getRows().size(); i++) {
                ScoreSheetRow row = getRows().get(i);
                if (!row.isHidden()) {
                    return row;
                }
            }
            return null;
        }

        /**
         * Hidden rows are not counted.
         */
        public int getVisibleRowCount() {
            return (int) getRows().stream().filter(r -> !r.isHidden()).count();
        }

        public boolean hasScores() {
            for (ScoreSheetRow row : rows) {
                if (row.hasScores()) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasActions() {
            return isExtra;
        }

        public boolean canDelete() {
            return isExtra;
        }

        public boolean shouldShowHeader(ScoreSheet sheet, boolean isFirst) {
            // Subtotal rounds never show a header. Other rounds show it when they are a multi-row
            // round in a sheet with several rounds, or when they have a label and either several
            // rounds are visible or the label is not hidden for a lone group that is not first.
            if ("subtotal".equals(getType())) return false; // sub total doesn't show header
            return (isRounds() && getRows().size() > 1 && sheet.getRounds().size() > 1) || (getLabel() != null && (sheet.getVisibleRoundCount() > 1 || (!isHideSingleGroupLabel() && !isFirst)));
        }

        public boolean shouldShowFooter(ScoreSheet sheet) {
            if ("subtotal".equals(getType())) return true; // sub total always shows footer
            // Subtotal rounds always show a footer. Others show it when they have a subtotal, have
            // visible rows and several rounds are visible, or when the sheet counts best rounds
            // and the round has more than one visible row.
            return ((isHasSubTotal() || isHasSubTotalOfNonScoringFields()) && getVisibleRowCount() > 0 && sheet.getVisibleRoundCount() > 1) || (sheet.getScoreTypeRaw().equals("mostBestRoundsWins") && getVisibleRowCount() > 1);
        }

        public boolean hasNoConditions() {
            return getMinPlayerCount() == null && getMaxPlayerCount() == null &&
                    getMinRealPlayerCount() == null && getMaxRealPlayerCount() == null &&
                    (getShowWithExpansions() == null || getShowWithExpansions().isEmpty());
        }

        /**
         * Hidden rows are checked too.
         */
        public boolean allRowsEmptyForUuid(String uuid) {
            for (int i = 0; i < getRows().size(); i++) {
                if (!getRows().get(i).getScoreForScoreUuid(uuid).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns true when the row depends on expansions that are not all included. Row-level
         * expansions are checked first; round-level ones are only used when no row of the round
         * has its own. Example: a row shown with [A, B] and included [A] gives true; no included
         * list gives true whenever expansions are required.
         */
        public boolean showExpansionIconForRow(ScoreSheetRow row, List<Integer> includedExpansions) {
            boolean showWarning = false;
            if (row.getShowWithExpansions() != null && row.getShowWithExpansions().size() > 0) {
                // We have row-specific expansions, warn if not all are included
                if (includedExpansions != null) {
                    // True when at least one required expansion is missing from the included list.
                    showWarning = row.getShowWithExpansions().stream().filter(i -> !includedExpansions.contains(i)).count() > 0;
                } else {
                    // No expansions included, warn
                    showWarning = true;
                }
            } else if (getShowWithExpansions() != null && getShowWithExpansions().size() > 0) {
                // No row-specific expansions, we have round expansions, warn if none of the rows have row-expansions and not all round expansions are included
                boolean allRowsEmpty = rows.stream().noneMatch(r -> r.getShowWithExpansions() != null && r.getShowWithExpansions().size() > 0);
                if (!allRowsEmpty) {
                    // Rows have expansions, don't warn
                } else {
                    // Rows are empty too, warn if needed
                    if (includedExpansions != null) {
                        // Same check on the round's expansions.
                        showWarning = getShowWithExpansions().stream().filter(i -> !includedExpansions.contains(i)).count() > 0;
                    } else {
                        // No expansions included, warn
                        showWarning = true;
                    }
                }
            }
            return showWarning;
        }
    }

    /**
     * Result of calculateStats; values are null when no entry matched, and playerUuids is only
     * filled by calls without a player filter, one element per matching entry.
     */
    public static class ScoreStats {
        public int count;
        public BigDecimal lowest;
        public BigDecimal lowestWin;
        public BigDecimal lowestLose;
        public BigDecimal average;
        public BigDecimal averageWin;
        public BigDecimal highestLose;
        public BigDecimal highestWin;
        public BigDecimal highest;

        public List<String> playerUuids;

        public ScoreStats(int count, BigDecimal lowest, BigDecimal lowestWin, BigDecimal lowestLose, BigDecimal average, BigDecimal averageWin, BigDecimal highestLose, BigDecimal highestWin, BigDecimal highest, List<String> playerUuids) {
            this.count = count;
            this.lowest = lowest;
            this.lowestWin = lowestWin;
            this.lowestLose = lowestLose;
            this.average = average;
            this.averageWin = averageWin;
            this.highestLose = highestLose;
            this.highestWin = highestWin;
            this.highest = highest;
            this.playerUuids = playerUuids;
        }
    }

    /**
     * One value for the statistics: the player uuid is null for the per-play checkbox and radio
     * percentages, and won and lost are both false for plays without win or lose.
     */
    public static class ScoreInfo {
        public BigDecimal score;
        public String playerUuid;
        public boolean won;
        public boolean lost;

        public ScoreInfo(BigDecimal score, String playerUuid, boolean won, boolean lost) {
            this.score = score;
            this.playerUuid = playerUuid;
            this.won = won;
            this.lost = lost;
        }
    }

    public Map<String, BigDecimal> getCalculatedTotals() {
        return calculatedTotals;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getDefaultLangCode() {
        return defaultLangCode;
    }

    public void setDefaultLangCode(String defaultLangCode) {
        this.defaultLangCode = defaultLangCode;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public ScoreSheetTemplate.ScoreSheetLabel getVariantLabel() {
        return variantLabel;
    }

    public void setVariantLabel(ScoreSheetTemplate.ScoreSheetLabel variantLabel) {
        this.variantLabel = variantLabel;
    }

    public int getCountPlaysWithSheet() {
        return countPlaysWithSheet;
    }

    public int getCountPlaysWithSheetVariant() {
        return countPlaysWithSheetVariant;
    }

    public Set<String> getPlayerUuids() {
        return playerUuids;
    }

    public Set<String> getLostUuids() {
        return lostUuids;
    }

    public Integer getGameBggId() {
        return gameBggId;
    }

    public void setGameBggId(Integer gameBggId) {
        this.gameBggId = gameBggId;
    }

    public List<Integer> getIncludedExpansions() {
        return includedExpansions;
    }

    public void setIncludedExpansions(List<Integer> includedExpansions) {
        this.includedExpansions = includedExpansions;
    }

    public String getScoreTypeRaw() {
        return scoreTypeRaw;
    }

    public void setScoreTypeRaw(String scoreTypeRaw) {
        this.scoreTypeRaw = scoreTypeRaw;
    }

    public String getBestScore() {
        return bestScore;
    }

    public void setBestScore(String bestScore) {
        this.bestScore = bestScore;
    }

    public boolean isCanWinWhenLost() {
        return canWinWhenLost;
    }

    public void setCanWinWhenLost(boolean canWinWhenLost) {
        this.canWinWhenLost = canWinWhenLost;
    }

    public boolean isShowRowSums() {
        return showRowSums;
    }

    public void setShowRowSums(boolean showRowSums) {
        this.showRowSums = showRowSums;
    }

    public List<ScoreSheetRound> getRounds() {
        return rounds;
    }

    public void setRounds(List<ScoreSheetRound> rounds) {
        this.rounds = rounds;
    }

    public Integer getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(Integer templateVersion) {
        this.templateVersion = templateVersion;
    }

    /**
     * Returns null when the uuid has no total.
     */
    public BigDecimal getTotalForScoreUuid(String uuid) {
        return calculatedTotals.get(uuid);
    }

    public boolean getWinForScoreUuid(String uuid) {
        return winnerUuids.contains(uuid);
    }

    /**
     * Values "0" and "" do not count, and hidden rows are checked as well.
     */
    public boolean hasScores(List<String> scoreUuids) {
        for (ScoreSheetRound round : getRounds()) {
            for (ScoreSheetRow row : round.getRows()) {
                for (String uuid : scoreUuids) {
                    String score = row.scores.get(uuid);
                    if (score != null && !score.equals("0") && !score.equals("")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the score keys the same way as the statistics constructor: team ids with teams,
     * otherwise the score uuid or, when empty, the player uuid.
     */
    public boolean hasScores(Play play) {
        ArrayList<String> uuids = new ArrayList<>();
        if (play.getUsesTeams() != null && play.getUsesTeams()) {
            for (Play.PlayerScore playerScore : play.getScores()) {
                uuids.add(playerScore.getTeam());
            }
        } else {
            for (Play.PlayerScore playerScore : play.getScores()) {
                String scoreUuid = playerScore.getUuid();
                if (playerScore.getUuid().length() == 0) {
                    scoreUuid = playerScore.getPlayer().getUuid();
                }
                uuids.add(scoreUuid);
            }
        }
        return hasScores(uuids);
    }

    /**
     * Only visible rows of visible rounds count, and any non-empty value, "0" included, makes the
     * sheet non-empty.
     */
    public boolean isEmpty() {
        for (ScoreSheetRound round : getRounds()) {
            if (round.isHidden()) continue;
            for (ScoreSheetRow row : round.getRows()) {
                if (row.isHidden()) continue;
                for (Map.Entry<String, String> entry : row.scores.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isHasTotal() {
        return hasTotal;
    }

    public boolean isRoundsSheet() {
        // Version -1 is always a rounds sheet; otherwise any round marked as rounds makes it one.
        if (getTemplateVersion() == -1) {
            return true;
        } else if (getTemplateVersion() == 0) {
            // V0 always was "groups" only
            return false;
        } else {
            return getRounds().stream().filter(ScoreSheetRound::isRounds).count() > 0;
        }
    }

    public int getVisibleRoundCount() {
        return (int) getRounds().stream().filter(r -> !r.isHidden()).count();
    }

    /**
     * A round has totals only after updateScoresAndWinners found a score or a subtotal for it.
     */
    public int getScoredRoundCount() {
        // Count the visible rounds that have calculated totals
        return (int) getRounds().stream().filter(r -> !r.isHidden() && r.calculatedTotals.size() > 0).count();
    }

    public List<String> getUnofficialLangCodes() {
        return unofficialLangCodes;
    }

    public void removeRound(ScoreSheetRound round) {
        for (final ScoreSheetRound r : getRounds()) {
            // Matches by template round id and repetition and removes the first match only.
            if (r.getTemplateRoundId().equals(round.getTemplateRoundId()) && r.getRepetition() != null && r.getRepetition().equals(round.getRepetition())) {
                getRounds().remove(r);
                break;
            }
        }
    }

    public int highestRepetitionForRoundTemplate(String templateRoundId) {
        int highestRepetition = 0;
        // Returns 0 for a null id or when no round with that id has a repetition.
        if (templateRoundId == null) return 0;
        for (ScoreSheetRound round : getRounds()) {
            if (templateRoundId.equals(round.getTemplateRoundId()) && round.getRepetition() != null && round.getRepetition() > highestRepetition) {
                highestRepetition = round.getRepetition();
            }
        }
        return highestRepetition;
    }

    /**
     * Lists the languages of all round and row labels with the default first and the rest sorted.
     * A trailing "-" marks an unofficial code, which is stripped and also recorded in
     * unofficialLangCodes. Example: keys "de" and "fr-" with default "en" give en, de, fr, with fr
     * unofficial.
     */
    public List<String> getLangCodes(String defaultLang) {
        Set<String> langCodes = new HashSet<>();
        for (ScoreSheetRound round : getRounds()) {
            if (round.scoreSheetLabel != null) {
                langCodes.addAll(round.scoreSheetLabel.localizations.keySet());
            }
            for (ScoreSheetRow row : round.getRows()) {
                langCodes.addAll(row.scoreSheetLabel.localizations.keySet());
            }
        }
        List<String> sortedLangCodes = new ArrayList<>(langCodes);
        sortedLangCodes.remove(defaultLang);
        Collections.sort(sortedLangCodes);
        // The default language comes first even when no label has it.
        sortedLangCodes.add(0, defaultLang);
        List<String> localizedLangCodes = new ArrayList<>();
        unofficialLangCodes.clear();
        for (String langCode : sortedLangCodes) {
            if (langCode.endsWith("-")) {
                langCode = langCode.substring(0, langCode.length() - 1);
                unofficialLangCodes.add(langCode);
                localizedLangCodes.add(langCode); // Count this as unofficial/temporary, but something to use for localizations anyway
            } else {
                localizedLangCodes.add(langCode);
            }
        }
        return localizedLangCodes;
    }

    /**
     * Bounds are inclusive: a minimum of 3 hides the item for a play with 2 scores, and a maximum
     * of 4 shows it for exactly 4. Player counts are checked before expansions.
     */
    public static boolean shouldBeHiddenFor(Play play, Integer minPlayerCount, Integer maxPlayerCount, Integer minRealPlayerCount, Integer maxRealPlayerCount, List<Integer> showWithExpansions, List<Integer> hideWithExpansions, List<Integer> includedExpansions) {
        if (minPlayerCount != null && minPlayerCount > play.getScoresCount()) {
            return true;
        } else if (maxPlayerCount != null && maxPlayerCount < play.getScoresCount()) {
            return true;
        }
        // The real player count comes from Play.actualPlayerCountFor and can differ from the
        // number of scores.
        int realPlayerCount = Play.actualPlayerCountFor(play);
        if (minRealPlayerCount != null && minRealPlayerCount > realPlayerCount) {
            return true;
        } else if (maxRealPlayerCount != null && maxRealPlayerCount < realPlayerCount) {
            return true;
        }
        boolean hidden = false;
        List<Integer> expansions = new ArrayList<>();
        for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
            Integer expBggId = expansionPlay.getExpansionGame().getBggId();
            if (expBggId != null) {
                expansions.add(expBggId);
            }
        }
        if (includedExpansions != null) {
            expansions.addAll(includedExpansions);
        }
        // The played game's own id is added, so a condition naming the base game is met when that
        // game is played.
        if (play.getPlayedGame() != null && play.getPlayedGame().getBggId() != null) {
            expansions.add(play.getPlayedGame().getBggId());
        }
        if (showWithExpansions != null) {
            // Hidden unless at least one of these expansions is played
            hidden = true;
            // One matching expansion is enough to show the item.
            for (Integer bggId : showWithExpansions) {
                if (expansions.contains(bggId)) {
                    hidden = false;
                    break;
                }
            }
        }
        if (hideWithExpansions != null) {
            // A hide-with match wins over a show-with match.
            for (Integer bggId : hideWithExpansions) {
                if (expansions.contains(bggId)) {
                    return true;
                }
            }
        }
        return hidden;
    }

    /**
     * Groups get a new "extraRound" appended with one repeatable extra row, once per call; the
     * extra round itself and rounds of a rounds sheet get a row added at their end instead.
     */
    public void addExtraRow(Context context, ScoreSheetRound round) {
        if (!round.isRounds() && !round.getTemplateRoundId().equals("extraRound")) {
            // Groups get a separate extra round
            ScoreSheetRound extraRound = new ScoreSheetRound(false);
            extraRound.setLabelString(context.getString(R.string.extra_score));
            extraRound.setTemplateRoundId("extraRound");
            extraRound.setRepetition(1);
            extraRound.setExtra(true);
            ScoreSheetRow row = new ScoreSheetRow("extraRow", "{row}.");
            row.setExtra(true);
            row.setRepetition(1);
            row.setRepeatable(true);
            extraRound.getRows().add(row);
            rounds.add(extraRound);
        } else {
            round.addExtraRow(context);
        }
    }

    /**
     * Finds the round with the same template id and repetition and inserts a copy after it. The
     * copy takes each row up to its minimum repetition, without scores and with repetition 1. All
     * rounds with that template id are then renumbered 1, 2, 3 in list order.
     */
    public void addRepetitionForRound(ScoreSheetRound sheetRound) {
        for (int i = 0; i < getRounds().size(); i++) {
            ScoreSheetRound round = getRounds().get(i);
            // getRepetition is compared with equals, so every round with this template id needs a
            // repetition up to the match.
            if (round.getTemplateRoundId().equals(sheetRound.getTemplateRoundId()) && round.getRepetition().equals(sheetRound.getRepetition())) {
                ScoreSheetRound newRound = new ScoreSheetRound(sheetRound);
                newRound.setExtra(true);
                for (ScoreSheetRow row : sheetRound.getRows()) {
                    int repetition = row.getRepetition() == null ? 0 : row.getRepetition();
                    int minRepetition = row.getMinRepeat() == null ? 1 : row.getMinRepeat();
                    if (repetition > minRepetition) continue;
                    ScoreSheetRow sheetRow = new ScoreSheetRow(row);
                    // Copied rows are marked extra only on rounds sheets, and only when the round
                    // has no label and exactly one visible row, so such rows can be deleted.
                    sheetRow.setExtra(isRoundsSheet() && round.getScoreSheetLabel() == null && round.getVisibleRowCount() == 1);
                    sheetRow.setRepetition(1);
                    newRound.getRows().add(sheetRow);
                }
                getRounds().add(i + 1, newRound);
                // Add 1, 2, 3, ...
                int repetition = 1;
                for (ScoreSheetRound r : getRounds()) {
                    if (r.getTemplateRoundId().equals(sheetRound.getTemplateRoundId())) {
                        r.setRepetition(repetition++);
                    }
                }
                break;
            }
        }
    }

    /**
     * Recomputes everything derived from the rows for the given score uuids: round totals,
     * non-scoring totals, best uuids per round, sheet totals, lost uuids and winners. Totals of
     * uuids not passed in are cleared and not rebuilt.
     */
    public void updateScoresAndWinners(List<String> scoreUuids) {
        calculatedTotals.clear();
        Set<String> scoreWinnerUuids = new HashSet<>();
        lostUuids.clear();
        for (ScoreSheetRound round : getRounds()) {
            round.getCalculatedTotals().clear();
            round.getBestScoreUuids().clear();
        }
        for (String scoreUuid : scoreUuids) {
            // For "mostBestRoundsWins" every uuid's round score is computed in each round to find
            // the round's best score, but only the current uuid's own results are stored.
            List<String> loopScoreUuids = "mostBestRoundsWins".equals(scoreTypeRaw) ? scoreUuids : Collections.singletonList(scoreUuid);
            BigDecimal total = null;
            Map<String, ScoreSheetRound> bestRoundForUuid = new HashMap<>();
            Map<String, ScoreSheetRound> roundsById = new HashMap<>();
            for (ScoreSheetRound round : getRounds()) {
                if (round.isHidden()) continue;
                // Only visible rounds before the current one are known by id, so a subtotal can
                // only add rounds listed before it.
                if (round.getTemplateRoundId() != null) {
                    roundsById.put(round.getTemplateRoundId(), round);
                }
                // A subtotal round always gets a total, 0 when none of its groups has one, but it
                // is not added to the sheet total.
                if ("subtotal".equals(round.getType())) {
                    BigDecimal subTotal = new BigDecimal(0);
                    if (round.getSubtotalGroupIds() != null) {
                        for (String subRoundId : round.getSubtotalGroupIds()) {
                            ScoreSheetRound subRound = roundsById.get(subRoundId);
                            if (subRound != null) {
                                BigDecimal groupTotal = subRound.calculatedTotals.get(scoreUuid);
                                if (groupTotal != null) {
                                    subTotal = subTotal.add(groupTotal);
                                }
                            }
                        }
                    }
                    round.getCalculatedTotals().put(scoreUuid, subTotal);
                } else {
                    BigDecimal roundScore = null;
                    BigDecimal bestScore = null;
                    BigDecimal totalNonScoringFields = null;
                    for (String loopUuid : loopScoreUuids) {
                        BigDecimal loopRoundScore = new BigDecimal(0);
                        BigDecimal loopTotalNonScoringFields = null;
                        boolean hasLose = false;
                        boolean hasWin = false;
                        boolean hasScore = false;
                        boolean hasAnyScore = false;
                        for (ScoreSheetRow row : round.getRows()) {
                            if (row.isHidden()) continue;
                            boolean ignoredForTotal = "ignoredForTotal".equals(row.getType());
                            // With the round flag set, an ignoredForTotal row starts the
                            // non-scoring sum at 0, even when the row has no value.
                            if (ignoredForTotal && loopTotalNonScoringFields == null) {
                                if (round.isHasSubTotalOfNonScoringFields()) {
                                    loopTotalNonScoringFields = new BigDecimal(0);
                                }
                            }
                            String rowScore = row.getScoreForScoreUuid(loopUuid);
                            // Empty values are skipped and do not count as any score.
                            if (rowScore == null || rowScore.isEmpty()) continue;
                            if (!ignoredForTotal) hasAnyScore = true;
                            // "win" and "lose" are markers, not numbers; they set the flags unless
                            // the row is ignoredForTotal.
                            if ("lose".equals(rowScore)) {
                                if (!ignoredForTotal) hasLose = true;
                            } else if ("win".equals(rowScore)) {
                                if (!ignoredForTotal) hasWin = true;
                            } else {
                                BigDecimal rowScoreNumber = Play.calculateScore(rowScore);
                                if (rowScoreNumber != null) {
                                    // Negative rows flip the number here, while the stored text
                                    // keeps the value as entered.
                                    if (row.isNegative()) {
                                        rowScoreNumber = rowScoreNumber.multiply(new BigDecimal(-1));
                                    }
                                    if (ignoredForTotal) {
                                        if (loopTotalNonScoringFields == null) loopTotalNonScoringFields = new BigDecimal(0);
                                        loopTotalNonScoringFields = loopTotalNonScoringFields.add(rowScoreNumber);
                                    } else {
                                        loopRoundScore = loopRoundScore.add(rowScoreNumber);
                                        hasScore = true;
                                    }
                                }
                            }
                        }
                        // The sum row is only used when no counted row has any value, and its
                        // value then becomes the round score.
                        if (!hasAnyScore) {
                            // Look in the sum row, some scores are there, but not on rows (e.g. checkboxes)
                            String sumRowScore = round.getSumRow().getScoreForScoreUuid(loopUuid);
                            if (sumRowScore != null && !sumRowScore.isEmpty()) {
                                BigDecimal rowScoreNumber = Play.calculateScore(sumRowScore);
                                if (rowScoreNumber != null) {
                                    loopRoundScore = rowScoreNumber;
                                    hasScore = true;
                                }
                            }
                        }
                        // Only the current uuid's score, markers and non-scoring sum are kept for
                        // this round.
                        if (scoreUuid.equals(loopUuid)) {
                            if (hasScore) {
                                roundScore = loopRoundScore;
                            }
                            if (hasLose) {
                                lostUuids.add(scoreUuid);
                            }
                            if (hasWin) {
                                scoreWinnerUuids.add(scoreUuid);
                            }
                            if (loopTotalNonScoringFields != null) {
                                totalNonScoringFields = loopTotalNonScoringFields;
                            }
                        }
                        // Tracks the best round score among all compared uuids, using the same
                        // direction as highestScoreWins.
                        if (hasScore && (bestScore == null || (highestScoreWins && bestScore.compareTo(loopRoundScore) < 0) || (!highestScoreWins && bestScore.compareTo(loopRoundScore) > 0))) {
                            bestScore = loopRoundScore; // Best score of all compared scores in this round ("mostBestRoundsWins")
                        }
                    }
                    if (totalNonScoringFields != null) {
                        round.getCalculatedNonScoringTotals().put(scoreUuid, totalNonScoringFields);
                    }
                    if (roundScore != null) {
                        round.getCalculatedTotals().put(scoreUuid, roundScore);
                        // Score types not listed leave the sheet total null, so those uuids get no
                        // sheet total.
                        switch (scoreTypeRaw) {
                            // Keeps the best round; a tie keeps the earlier round.
                            case "bestSingleRoundWins":
                                // Keep the best round of this score
                                if (total == null || (highestScoreWins && total.compareTo(roundScore) < 0) || (!highestScoreWins && total.compareTo(roundScore) > 0)) {
                                    bestRoundForUuid.put(scoreUuid, round);
                                    total = roundScore;
                                }
                                break;
                            case "worstSingleRoundWins":
                                // Keep the worst round of this score
                                if (total == null || (highestScoreWins && total.compareTo(roundScore) > 0) || (!highestScoreWins && total.compareTo(roundScore) < 0)) {
                                    bestRoundForUuid.put(scoreUuid, round);
                                    total = roundScore;
                                }
                                break;
                            // Example with highest winning and round scores A 10, B 10, C 7: A and
                            // B each gain a point and both are listed as best uuids of the round.
                            case "mostBestRoundsWins":
                                // Count the number of rounds where this score is the best score.
                                // This may involve multiple scores being rewarded one point per round.
                                if (bestScore != null && ((highestScoreWins && bestScore.compareTo(roundScore) <= 0) || (!highestScoreWins && bestScore.compareTo(roundScore) >= 0))) {
                                    // This round score is equal or better than the best scores
                                    // because we use >=, we also add a point per tie in score
                                    if (total == null) {
                                        total = new BigDecimal(1);
                                    } else {
                                        total = total.add(new BigDecimal(1));
                                    }
                                    round.getBestScoreUuids().add(scoreUuid);
                                }
                                break;
                            case "total":
                            case "bestTotalWins":
                                // Total and best total are the same for rounds, just sum up
                                if (total == null) {
                                    total = roundScore;
                                } else {
                                    total = total.add(roundScore);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Save the total for this score now that all rounds have been checked
            if (total != null || "mostBestRoundsWins".equals(scoreTypeRaw)) {
                // "mostBestRoundsWins" stores 0 for a uuid that never had the best round; other
                // types store nothing when no round gave a score.
                calculatedTotals.put(scoreUuid, total == null ? new BigDecimal(0) : total);
            }

            // Only store these "best uuids per round" for "bestSingleRoundWins" and "worstSingleRoundWins". "mostBestRoundsWins" gets stored in the rounds directly
            if ("bestSingleRoundWins".equals(scoreTypeRaw) || "worstSingleRoundWins".equals(scoreTypeRaw)) {
                // Each uuid's chosen round gets the uuid as its best score.
                for (Map.Entry<String, ScoreSheetRound> entry : bestRoundForUuid.entrySet()) {
                    String entryScoreUuid = entry.getKey();
                    ScoreSheetRound bestRound = entry.getValue();
                    bestRound.getBestScoreUuids().add(entryScoreUuid);
                }
            }
        }

        // Without canWinWhenLost a uuid with a "lose" marker cannot win through a "win" marker.
        if (!canWinWhenLost) {
            scoreWinnerUuids.removeAll(lostUuids);
        }

        // Without marker winners every type but "total" picks the best totals, ties included.
        // Example with highest winning and totals A 30, B 42, C 42: B and C win, whatever the
        // map's iteration order.
        if (scoreWinnerUuids.isEmpty() && !"total".equals(scoreTypeRaw)) {
            // No winners yet from the scoresheet, check the total score winners
            BigDecimal total = null;
            // Counting best rounds always rewards the higher count.
            boolean isHigherScoreWinner = "mostBestRoundsWins".equals(scoreTypeRaw) || highestScoreWins;
            for (String s : calculatedTotals.keySet()) {
                if (lostUuids.contains(s)) continue; // Never a winner when you also lost
                BigDecimal calcedTotal = calculatedTotals.get(s);
                if (total == null) { // New leader or first score
                    scoreWinnerUuids.add(s);
                } else if (total.compareTo(calcedTotal) == 0) { // Same leader
                    scoreWinnerUuids.add(s);
                    continue;
                } else if ((isHigherScoreWinner && total.compareTo(calcedTotal) < 0) || (!isHigherScoreWinner && total.compareTo(calcedTotal) > 0)) { // New leader
                    scoreWinnerUuids.clear();
                    scoreWinnerUuids.add(s);
                } else { // Old leader
                    continue;
                }
                total = calcedTotal; // For the next comparison, use this score
            }
            // For "mostBestRoundsWins" there are no winners when the leader has no rounds
            if ("mostBestRoundsWins".equals(scoreTypeRaw) && (total == null || total.intValue() == 0)) {
                scoreWinnerUuids.clear();
            }
        }

        // Unset manual winners that are the same as calculated values
        if (scoreWinnerUuids.equals(manualWinnerUuids)) {
            // Dropping manual winners that equal the computed ones lets later changes to the
            // scores decide again.
            manualWinnerUuids = null;
        }

        // The final winners come from the manual set when it exists, otherwise from the computed
        // set.
        winnerUuids.clear();
        if (manualWinnerUuids != null) {
            winnerUuids.addAll(manualWinnerUuids);
        } else {
            winnerUuids.addAll(scoreWinnerUuids);
        }
    }

    /**
     * Only changes manualWinnerUuids; winnerUuids and getWinForScoreUuid stay as they were until
     * updateScoresAndWinners runs again, so that call is needed before toggling the same uuid a
     * second time.
     */
    public void toggleWinForScoreUuid(String scoreUuid) {
        if (manualWinnerUuids == null) {
            // The first toggle starts from the current winners.
            manualWinnerUuids = new HashSet<>(winnerUuids);
        }
        if (getWinForScoreUuid(scoreUuid)) {
            manualWinnerUuids.remove(scoreUuid);
        } else {
            manualWinnerUuids.add(scoreUuid);
        }
    }

    /**
     * Returns the last visible round with visible rows; with onlyRoundWithoutType the round's
     * first visible row must also be untyped and not extra. Returns null when no round qualifies.
     */
    public ScoreSheetRound lastVisibleRound(boolean onlyRoundWithoutType) {
        for (int i = getRounds().size() - 1; i >= 0; i--) {
            ScoreSheetRound round = getRounds().get(i);
            ScoreSheetRow firstRow = round.firstVisibleRow();
            if (!round.isHidden() && round.getVisibleRowCount() > 0 && (!onlyRoundWithoutType || (firstRow != null && !firstRow.isExtra && firstRow.getType() == null))) {
                return round;
            }
        }
        return null;
    }
}
