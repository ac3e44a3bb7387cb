/*
 * Score map that shares its key list with other maps. On a miss, get creates and stores an empty
 * BGSScore, so it never returns null, and the put helpers update the stored score in place instead
 * of replacing it.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;

public class ScoreHashMap<K, V extends BGSScore> extends StatsHashMap<K, BGSScore> implements Serializable {

	public ScoreHashMap(SharedKeyList<K> sharedKeyList) {
		super(sharedKeyList);
	}

	@Override
	public BGSScore get(K key) {
		BGSScore score = super.get(key);
		if (score == null) {
			score = new BGSScore();
			put(key, score);
		}
		return score;
	}

	void putAverage(K key, BGSScore score) {
		get(key).updateToAverageWithScore(score);
	}

	void putBest(K key, BGSScore score, boolean higherIsBetter) {
		get(key).updateToBestOfScore(score, higherIsBetter);
	}

	void putSum(K key, BGSScore score) {
		get(key).updateToSumWithScore(score);
	}

}
