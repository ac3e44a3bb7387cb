/*
 * Accumulates statistics for one value of a play attribute, identified by a type and a key. Each
 * play is added through the constructor or addPlayData. Each addition also links this variable
 * both ways with the other variables of the same play and counts those links per type and key.
 * Ignored plays raise the play count but not wins or scores, so the loss count and win percentage
 * leave them out.
 */
package nl.pelnotia.boardgamestats.statistics.playData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.statistics.BGSScore;

public class Variable implements Comparable<Variable> {

	public enum PlayVariableType {
		Board, Player, Role, RoleSet, Expansion, BaseGame;
	}

	private String label;
	/**
	 * Compared by equals and hashCode in countPerVarKeyPerType, so linked variables with equal
	 * keys share one counter.
	 */
	private Comparable key;
	private List<PlayData> playDatas;
	private int winCount, ignoredCount;

	private boolean highestWins;

	private PlayVariableType type;
	private Integer externalId;
	private HashSet<Variable> linkedVars;

	private BGSScore bestScore, averageScore;

	/**
	 * For each linked type, how many times a variable with a given key was linked; each link adds
	 * one, so a key linked in three plays reads 3.
	 */
	private HashMap<PlayVariableType, HashMap<Comparable, Integer>> countPerVarKeyPerType;

	/**
	 * When ignored is set, the play is stored and counted as ignored, but the given scores and win
	 * flag are dropped and the new empty BGSScore objects stay. Links are added both ways, so each
	 * linked variable also gains this one.
	 */
	public Variable(PlayVariableType type, Comparable key, String label, PlayData dataToAdd, BGSScore bestScore, BGSScore averageScore, boolean win, boolean highestWins, boolean ignored, List<Variable> linkedVariables, Integer externalId) {
		this.type = type;
		this.key = key;
		this.label = label;
		this.winCount = 0;
		this.ignoredCount = 0;
		this.playDatas = new ArrayList<PlayData>();

		this.linkedVars = new HashSet<Variable>();
		this.countPerVarKeyPerType = new HashMap<PlayVariableType, HashMap<Comparable,Integer>>();

		this.highestWins = highestWins;
		this.bestScore = new BGSScore();
		this.averageScore = new BGSScore();

		if(dataToAdd != null)
			this.playDatas.add(dataToAdd);

		if(linkedVariables != null) {
			for (Variable linkedVariable : linkedVariables) {
				addLinkedVariable(linkedVariable);
				linkedVariable.addLinkedVariable(this);
			}
		}

		this.externalId = externalId;

		if(ignored) {
			ignoredCount++;
			return;
		}

		if(bestScore != null)
			this.bestScore = bestScore;
		if(averageScore != null)
			this.averageScore = averageScore;
		if(win)
			winCount++;
	}

	/**
	 * linkedVars is a HashSet, so a variable linked again is stored once while its key count still
	 * goes up.
	 */
	public void addLinkedVariable(Variable newLinkedVar) {
		HashMap<Comparable, Integer> varMap = countPerVarKeyPerType.get(newLinkedVar.type);
		if(varMap == null) {
			varMap = new HashMap<Comparable, Integer>();
			countPerVarKeyPerType.put(newLinkedVar.type, varMap);
		}
		Integer count = varMap.get(newLinkedVar.key);
		if(count == null)
			varMap.put(newLinkedVar.key, 1);
		else
			varMap.put(newLinkedVar.key, count + 1);
		linkedVars.add(newLinkedVar);
	}

	/**
	 * Unlike the constructor, scores are merged: bestScore through BGSScore.bestOfScores with
	 * scoreIsHighest, and averageScore through BGSScore.averageOfScores. Ignored plays return
	 * before the win and score updates.
	 */
	public void addPlayData(PlayData playDataToAdd, BGSScore score, BGSScore averageScore, boolean isWin, boolean scoreIsHighest, boolean ignored, List<Variable> linkedVariables) {

		this.playDatas.add(playDataToAdd);
		if(linkedVariables != null) {
			for (Variable lV : linkedVariables) {
				addLinkedVariable(lV);
				lV.addLinkedVariable(this);
			}
		}

		if(ignored) {
			ignoredCount++;
			return;
		}

		if(isWin)
			winCount++;
		this.bestScore = BGSScore.bestOfScores(this.bestScore, score, scoreIsHighest);
		this.averageScore = BGSScore.averageOfScores(this.averageScore, averageScore);

	}

	public int compareTo(Variable another) {
		return this.label.compareTo(another.label);
	}
	
	public int getAveragePlayTime() {
		return PlayDataBase.getAveragePlayTime(playDatas);
	}

	public BGSScore getAverageScore() {
		return averageScore;
	}
	public BGSScore getBestScore() {
		return bestScore;
	}
	public Map<Comparable, Integer> getCountPerVarKey(PlayVariableType type) {
		Map<Comparable, Integer> map = countPerVarKeyPerType.get(type);
		return map == null ? new HashMap<Comparable, Integer>() : map;
	}
	public Integer getExternalId() {
		return externalId;
	}
	public int getIgnoredCount() {
		return ignoredCount;
	}

	public Object getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns a new list holding the links of one type, sorted by label through compareTo.
	 */
	public List<Variable> getLinkedVariables(PlayVariableType typeToReturn) {
		List<Variable> linkedVariables = new ArrayList<Variable>();
		for (Variable linkedVar : linkedVars) {
			if(linkedVar.getType() == typeToReturn)
				linkedVariables.add(linkedVar);
		}
		Collections.sort(linkedVariables);
		return linkedVariables;
	}

	/**
	 * Plays neither won nor ignored: 10 plays with 2 ignored and 5 won give 3 losses.
	 */
	public int getLossCount() {
		return getPlayCount() - ignoredCount - winCount;
	}

	public int getPlayCount() {
		return playDatas.size();
	}

	public List<PlayData> getPlayDatas() {
		return playDatas;
	}
	public int getTotalPlayTime() {
		return PlayDataBase.getTotalPlayTime(playDatas);
	}

	public PlayVariableType getType() {
		return type;
	}
	public int getWinCount() {
		return winCount;
	}
	/**
	 * Null when there are no plays or all of them were ignored. Integer division truncates, so 1
	 * win out of 3 counted games gives 33.
	 */
	public Integer getWinPercentage() {
		int games = getPlayCount() - ignoredCount;
		if(games == 0)
			return null;
		return 100*winCount/games;
	}

	public boolean isHighestWins() {
		return highestWins;
	}

	public void setAverageScore(BGSScore averageScore) {
		this.averageScore = averageScore;
	}

	public void setBestScore(BGSScore bestScore) {
		this.bestScore = bestScore;
	}

	public void setExternalId(Integer externalId) {
		this.externalId = externalId;
	}

	public void setHighestWins(boolean highestWins) {
		this.highestWins = highestWins;
	}
}
