/*
 * Acts as the root of a game's play statistics. It reuses PlayData's links map as a registry of
 * every Variable per type, and it also indexes plays by a date key and counts them per day, month
 * and year. Callers fill it through addPlayData and updateVariable, then query counts, play lists,
 * sorted variables, variable sets and SelectableSet options built from those variables. The
 * constructor seeds every PlayVariableType with a "*NONE SELECTED*" variable, which
 * getSelectableOptions recognises so it does not insert a second placeholder.
 */
package nl.pelnotia.boardgamestats.statistics.playData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.statistics.BGSScore;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.SharedKeyList;
import nl.pelnotia.boardgamestats.statistics.playData.Variable.PlayVariableType;

public class PlayDataBase extends PlayData implements Serializable {

    /**
     * Plays per full date key; the three counters below count the same plays by day, by month and
     * by year.
     */
    private HashMap<String, ArrayList<PlayData>> playDataPerDate = new HashMap<>();
    private CounterHashMap<String, Counter> playCountPerYearMonthDay = new CounterHashMap<>(new SharedKeyList<String>());
    private CounterHashMap<String, Counter> playCountPerYearMonth = new CounterHashMap<>(new SharedKeyList<String>());
    private CounterHashMap<String, Counter> playCountPerYear = new CounterHashMap<>(new SharedKeyList<String>());
    public PlayDataBase() {
        // A placeholder parent: no game stats, id 0, no duration and no players.
        super(null, 0L, null, 0, false);
        for(PlayVariableType vType : PlayVariableType.values())
            addVariable(vType, "*NONE SELECTED*", "*NONE SELECTED*", null, null, null, false, true, false, null, null);
    }

    /**
     * Averages only stored durations: ignored plays and those with a null or zero duration are
     * skipped, and integer division truncates, e.g. 30, 45 and null give 75 / 2 = 37. Returns 0
     * when no play qualifies.
     */
    public static int getAveragePlayTime(List<PlayData> playDataList) {
        int totalPlayTime = 0;
        int eligiblePlays = 0;
        for (PlayData playData : playDataList) {
            if(playData.isIgnored() || playData.getDuration() == null || playData.getDuration() == 0)
                continue;
            else {
                totalPlayTime += playData.getDuration();
                eligiblePlays++;
            }
        }
        if(eligiblePlays > 0)
            return totalPlayTime / eligiblePlays;
        else
            return 0;
    }

    /**
     * Unlike the average, this includes ignored plays and uses getPlayTime, so a play without a
     * duration adds an estimate instead of 0.
     */
    public static int getTotalPlayTime(List<PlayData> playDataList) {
        int totalPlayTime = 0;
        for (PlayData playData : playDataList)
            totalPlayTime += playData.getPlayTime();
        return totalPlayTime;
    }

    /**
     * The first four characters of the key are taken as the year and the first six as year plus
     * month, so the key must be at least six characters long, as in a YYYYMMDD key. Each call
     * counts one play at all three levels.
     */
    public void addPlayData(String yearMonthDay, PlayData playData) {
        ArrayList<PlayData> playDataForDay = playDataPerDate.get(yearMonthDay);
        if(playDataForDay == null){
            playDataForDay = new ArrayList<>();
            playDataPerDate.put(yearMonthDay, playDataForDay);
        }
        playDataForDay.add(playData);

        String yearMonth = yearMonthDay.substring(0, 6);
        String year = yearMonthDay.substring(0, 4);

        playCountPerYearMonthDay.add(yearMonthDay, 1);
        playCountPerYearMonth.add(yearMonth, 1);
        playCountPerYear.add(year, 1);
    }

    /**
     * Always appends a new Variable, even when one with the same key exists; updateVariable is the
     * path that reuses an existing one.
     */
    public Variable addVariable(PlayVariableType type, Comparable key, String label, PlayData firstPlayData, BGSScore bestScore, BGSScore averageScore, boolean ignore, boolean isSelectable, boolean setDataIgnore,
                                List<Variable> linkedVariables, Integer displayPos) {
        Variable variable = new Variable(type, key, label, firstPlayData, bestScore, averageScore, ignore, isSelectable, setDataIgnore, linkedVariables, displayPos);
        List<Variable> variableList = links.get(type);
        if(variableList == null) {
            variableList = new ArrayList<>();
            links.put(type, variableList);
        }
        variableList.add(variable);
        return variable;
    }

    public int getPlayCountForY(String year) {
        return playCountPerYear.get(year).getValue();
    }

    public int getPlayCountForYm(String yearMonth) {
        return playCountPerYearMonth.get(yearMonth).getValue();
    }

    public int getPlayCountForYmd(String yearMonthDay) {
        return playCountPerYearMonthDay.get(yearMonthDay).getValue();
    }

    /**
     * For a known date, returns the stored list, so changes to it affect later calls; an unknown
     * date gets a fresh empty list that is not stored.
     */
    public List<PlayData> getPlayDataForYmdDate(String yearMonthDay) {
        List<PlayData> result = playDataPerDate.get(yearMonthDay);
        if(result == null)
            result = new ArrayList<>();
        return result;
    }

    public SelectableSet getSelectableOptions(PlayVariableType singleVarType, PlayVariableType setVarType) {
        return getSelectableOptions(singleVarType, setVarType, singleVarType, null, 0);
    }

    /**
     * Builds one item per variable of singleVarType. When filterVarKey is given, an item's count
     * is that variable's count for the key under filterVarType, or 0 if absent. Items below a
     * positive minParentPlays are dropped. Sets come either from the distinct combinations of
     * singleVarType variables per play, or, when setVarType differs, from each setVarType variable
     * with its linked singleVarType variables as members.
     */
    public SelectableSet getSelectableOptions(PlayVariableType singleVarType, PlayVariableType setVarType, PlayVariableType filterVarType, Comparable filterVarKey, int minParentPlays) {
        SelectableSet result = new SelectableSet();
        boolean hasNoneSelected = false;
        for (Variable variable : getVariables(singleVarType)) {
            if (variable.getLabel().equalsIgnoreCase("*NONE SELECTED*"))
                hasNoneSelected = true;
            Integer playCount = variable.getPlayCount();
            if(filterVarKey != null){
                playCount = variable.getCountPerVarKey(filterVarType).get(filterVarKey);
                if (playCount == null)
                    playCount = 0;
            }
            if(minParentPlays > 0 && playCount < minParentPlays)
                continue;
            SelectableItem item = new SelectableItem(variable.getLabel(), playCount, variable.getTotalPlayTime(), variable.getAveragePlayTime());
            item.setBestScore(variable.getBestScore());
            item.setAverageScore(variable.getAverageScore());
            item.setExternalId(variable.getExternalId());
            // Only expansion and base-game variables with Long keys get a reference id.
            if(variable.getKey() instanceof Long && (singleVarType == PlayVariableType.Expansion || singleVarType == PlayVariableType.BaseGame))
                item.setRefId((Long) variable.getKey());
            result.getSingleItems().add(item);
        }
        // The placeholder goes first, and only when no variable already has that label and no
        // minimum play filter is set.
        if (hasNoneSelected == false && minParentPlays == 0)
            result.getSingleItems().add(0, new SelectableItem("*NONE SELECTED*",
                    0, 0, 0));

        if (setVarType == null || setVarType == singleVarType) {
            for (VariableSet variableSet : getVariableSets(singleVarType)) {
                List<SelectableItem> itemList = new ArrayList<>();
                List<Long> expIdList = new ArrayList<>();
                for (Variable var : variableSet.getVariables()) {
                    SelectableItem varIt = new SelectableItem(var.getLabel(), var.getPlayCount(), var.getTotalPlayTime(), var.getAveragePlayTime());
                    varIt.setBestScore(var.getBestScore());
                    varIt.setAverageScore(var.getAverageScore());
                    varIt.setExternalId(var.getExternalId());
                    itemList.add(varIt);
                    if(var.getKey() instanceof Long) {
                        expIdList.add((Long) var.getKey());
                        varIt.setRefId((Long) var.getKey());
                    }
                }
                // Sorting makes the set id independent of member order, e.g. keys 12 and 5 give
                // "5, 12".
                Collections.sort(expIdList);
                StringBuilder expIdString = new StringBuilder();
                for(Long expId : expIdList){
                    if(expIdString.length() > 0)
                        expIdString.append(", ");
                    expIdString.append(expId);
                }
                SelectableItem si = new SelectableItem(variableSet.getLabel(), null, variableSet.getPlayCount(), variableSet.getTotalPlayTime(), variableSet.getAveragePlayTime(), itemList);
                si.setSetRefId(expIdString.toString());
                result.getSets().add(si);
            }
        }
        else{
            for (Variable var : getVariables(setVarType)) {
                List<SelectableItem> itemList = new ArrayList<>();
                List<Long> expIdList = new ArrayList<>();
                for (Variable setItem : var.getLinkedVariables(singleVarType)) {
                    SelectableItem varIt = new SelectableItem(setItem.getLabel(), setItem.getPlayCount(), setItem.getTotalPlayTime(), setItem.getAveragePlayTime());
                    varIt.setBestScore(setItem.getBestScore());
                    varIt.setAverageScore(setItem.getAverageScore());
                    varIt.setExternalId(setItem.getExternalId());
                    itemList.add(varIt);
                    if(var.getKey() instanceof Long) {
                        expIdList.add((Long) var.getKey());
                        varIt.setRefId((Long) var.getKey());
                    }
                }
                Collections.sort(expIdList);
                StringBuilder expIdString = new StringBuilder();
                for(Long expId : expIdList){
                    if(expIdString.length() > 0)
                        expIdString.append(", ");
                    expIdString.append(expId);
                }
                SelectableItem si = new SelectableItem(var.getLabel(), null, var.getPlayCount(), var.getTotalPlayTime(), var.getAveragePlayTime(), itemList);
                si.setExternalId(var.getExternalId());
                si.setSetRefId(expIdString.toString());
                result.getSets().add(si);
            }
        }

        return result;
    }

    /**
     * Collects each distinct combination of variables of this type found on a play. Every play
     * held by a variable of the type contributes its own list of that type. A combination equal to
     * one already found gets the play added instead of forming a new set. Equality and sort order
     * are those of VariableSet, and the search over existing sets is linear.
     */
    public List<VariableSet> getVariableSets(PlayVariableType type) {
        List<VariableSet> varSets = new ArrayList<>();
        if(links.get(type) != null){
            for(Variable variable : links.get(type)) {
                for (PlayData playData : variable.getPlayDatas()) {
                    List<Variable> variables = playData.links.get(type);
                    VariableSet newSet = new VariableSet(variables, playData);
                    boolean setExists = false;
                    for (VariableSet vs : varSets) {
                        if (vs.equals(newSet)) {
                            vs.addPlayData(playData);
                            setExists = true;
                            break;
                        }
                    }
                    if (setExists == false)
                        varSets.add(newSet);
                }
            }
            Collections.sort(varSets);
        }
        return varSets;
    }

    /**
     * A copy of the keys in HashMap order, so callers may change the returned list without
     * touching the map.
     */
    public List<PlayVariableType> getVariableTypes() {
        return new ArrayList<>(links.keySet());
    }

    /**
     * Sorts the stored list in place by Variable's natural order and returns it live; an unknown
     * type gives a new empty list that is not stored.
     */
    public List<Variable> getVariables(PlayVariableType type) {
        List<Variable> result = links.get(type);
        if (result == null)
            result = new ArrayList<>();
        else
            Collections.sort(result);
        return result;
    }

    /**
     * Finds the variable by key equality. If it is found, the play and its scores are added only
     * when playData is non-null, and the label and display position passed here are not applied.
     * If it is not found, a new variable is added as in addVariable.
     */
    public Variable updateVariable(PlayVariableType type, Comparable key, String label, PlayData playData, BGSScore bestScore, BGSScore averageScore,
                                   boolean setIgnoreLabel, boolean setIsSelectable, boolean setDataIgnore, List<Variable> linkedVariables, Integer displayPos) {
        List<Variable> vars = links.get(type);
        if(vars == null)
            return addVariable(type, key, label, playData, bestScore, averageScore, setIgnoreLabel, setIsSelectable, setDataIgnore, linkedVariables, displayPos);
        else {
            for (Variable var : vars) {
                if(var.getKey().equals(key)) {
                    if (playData != null)
                        var.addPlayData(playData, bestScore, averageScore, setIgnoreLabel, setIsSelectable, setDataIgnore, linkedVariables);
                    return var;
                }
            }
            return addVariable(type, key, label, playData, bestScore, averageScore, setIgnoreLabel, setIsSelectable, setDataIgnore, linkedVariables, displayPos);
        }
    }
}
