/*
 * Groups a combination of variables that occurred together with the plays in which that
 * combination appeared, counting each play id once. The variables are copied and sorted by label,
 * so two sets built from the same variables in any order compare equal. Wins, ignored counts and
 * scores come from the member variables, not from the plays held here.
 */
package nl.pelnotia.boardgamestats.statistics.playData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.statistics.BGSScore;

public class VariableSet implements Comparable<VariableSet> {
	
	private List<Variable> variables;
	private HashSet<Long> playIds  = new HashSet<Long>();
	private List<PlayData> playDatas = new ArrayList<PlayData>();

	public VariableSet(List<Variable> variables, PlayData playData) {
		this.variables = new ArrayList<Variable>(variables);
		Collections.sort(this.variables);
		playIds.add(playData.getPlayId());
		playDatas.add(playData);
	}

	/**
	 * Skips a play whose id is already present, so adding it again leaves the play count
	 * unchanged.
	 */
	void addPlayData(PlayData playData) {
		if(playIds.contains(playData.getPlayId()))
			return;
		playIds.add(playData.getPlayId());
		playDatas.add(playData);
	}

	/**
	 * Orders by size first, then by pairwise label comparison, so a two-variable set sorts before
	 * any three-variable set.
	 */
	public int compareTo(VariableSet another) {
		int mySize = variables.size();
		int anotherSize = another.variables.size();
		if(mySize < anotherSize) return -1;
		if(mySize > anotherSize) return 1;
		for (int i = 0; i < mySize; i++) {
			int diff = variables.get(i).compareTo(another.variables.get(i));
			if(diff != 0)
				return diff;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o instanceof VariableSet)
			return compareTo((VariableSet) o) == 0;
		return false;
	}
	
	public int getAveragePlayTime() {
		return PlayDataBase.getAveragePlayTime(playDatas);
	}
	
	/**
	 * Folds the members' average scores into a new BGSScore through averageOfScores.
	 */
	public BGSScore getAverageScore() {
		BGSScore bestScore = new BGSScore();
		for (Variable v : getVariables())
			bestScore = BGSScore.averageOfScores(bestScore, v.getAverageScore());
		return bestScore;
	}
	
	public BGSScore getBestScore() {
		BGSScore bestScore = new BGSScore();
		for (Variable v : getVariables())
			bestScore = BGSScore.bestOfScores(bestScore, v.getBestScore(), v.isHighestWins());
		return bestScore;
	}
	
	public int getIgnoredCount() {
		int ignoredCount = 0;
		for (Variable v : getVariables())
			ignoredCount += v.getIgnoredCount();
		return ignoredCount;
	}
	
	public String getLabel() {
		StringBuilder sb = new StringBuilder();
		for (Variable v : variables) {
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(v.getLabel());
		}
		return sb.toString();
	}
	public int getPlayCount() {
		return playDatas.size();
	}
	public int getTotalPlayTime() {
		return PlayDataBase.getTotalPlayTime(playDatas);
	}
	List<Variable> getVariables() {
		return variables;
	}
	
	public int getWinCount() {
		int winCount = 0;
		for (Variable v : getVariables())
			winCount += v.getWinCount();
		return winCount;
	}
}
