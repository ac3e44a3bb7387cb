/*
 * Holds a score as a running sum plus a count, so one object can stand for a single score, a sum
 * or an average, along with the player-score records that produced it. The static combinators
 * build a new result from two scores, and a null or valueless operand makes them return a copy of
 * the other. The update methods fold another score into this one in place. getScore divides the
 * sum by the count, and the reference lists decide which players are credited, with ties merging
 * the references of both sides.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import nl.pelnotia.boardgamestats.database.Play.PlayerScore;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class BGSScore implements Comparable<BGSScore>, Serializable {

    /**
     * Both reference fields are transient, so after deserialization only the value and count
     * remain and getAllPlayScoreRefs yields an empty list.
     */
    private transient ArrayList<PlayerScore> allPlayScoreRefs;
    private transient PlayerScore playScoreRef;
    /**
     * Running total of every value contributed; null means there is no score, which isNull reports
     * and every combinator treats as absent.
     */
    private BigDecimal scoreValue;
    private Integer scoreCount;

    public BGSScore() {
        init();
        scoreValue = null;
        scoreCount = 0;
    }

    public BGSScore(BigDecimal score) {
        init();
        scoreValue = score;
        scoreCount = 1;
    }

    /**
     * Copy factory named like the class: null in gives null out, and the copy shares the single
     * reference but gets its own list, so a later addAll on one list does not reach the other.
     */
    public static BGSScore BGSScore(BGSScore origin) {
        if (origin == null)
            return null;
        BGSScore newBGSScore = new BGSScore();
        newBGSScore.scoreValue = origin.scoreValue;
        newBGSScore.scoreCount = origin.scoreCount;
        newBGSScore.playScoreRef = origin.playScoreRef;
        newBGSScore.allPlayScoreRefs = origin.allPlayScoreRefs == null ? null : new ArrayList<PlayerScore>(origin.allPlayScoreRefs);
        return newBGSScore;
    }

    /**
     * Combines averages by adding sums and counts rather than averaging the averages: sum 10 over
     * 2 plays plus sum 6 over 1 play gives 16 over 3, which getScore shows as 5.33.
     */
    public static BGSScore averageOfScores(BGSScore one, BGSScore two) {
        if (two == null || two.isNull()) {
            return BGSScore(one);
        }
        if (one == null || one.isNull()) {
            return BGSScore(two);
        }
        BGSScore result = new BGSScore();
        // setScoreValue resets the count to 1, so the count has to be set after it.
        result.setScoreValue(one.getScoreValue().add(two.getScoreValue()));
        result.setScoreCount(one.getScoreCount() + two.getScoreCount());
        return result;
    }

    /**
     * Keeps the side with the higher averaged score when top is true, or the lower one otherwise,
     * together with its value, count and references. On a tie the first side's value is kept and
     * both sides' references are merged, so every tied player is credited.
     */
    public static BGSScore bestOfScores(BGSScore one, BGSScore two, boolean top) {
        if (two == null || two.isNull()) {
            return BGSScore(one);
        }
        if (one == null || one.isNull()) {
            return BGSScore(two);
        }
        BGSScore result = new BGSScore();
        result.setScoreCount(1);
        int diff = one.getScore().compareTo(two.getScore());
        if (diff == 0) {
            result.setScoreValue(one.getScoreValue());
            result.setScoreCount(one.getScoreCount());
            result.setPlayScoreRef(one.getPlayScoreRef());
            // getAllPlayScoreRefs returns a fresh list, so appending to it leaves one unchanged.
            ArrayList<PlayerScore> tempRefs = one.getAllPlayScoreRefs();
            tempRefs.addAll(two.getAllPlayScoreRefs());
            result.setAllPlayScoreRefs(tempRefs);
        } else if ((top && (diff > 0)) || (!top && diff < 0)) {
            result.setScoreValue(one.getScoreValue());
            result.setScoreCount(one.getScoreCount());
            result.setPlayScoreRef(one.getPlayScoreRef());
            result.setAllPlayScoreRefs(one.getAllPlayScoreRefs());
        } else {
            result.setScoreValue(two.getScoreValue());
            result.setScoreCount(two.getScoreCount());
            result.setPlayScoreRef(two.getPlayScoreRef());
            result.setAllPlayScoreRefs(two.getAllPlayScoreRefs());
        }
        return result;
    }

    /**
     * The result is the absolute difference of the raw values (sums, not averages) with count 1.
     * References come from the larger value, or from the smaller one when differenceFlip is set.
     * For example 7 and 3 give 4, credited to one, or to two when flipped; a tie credits both
     * sides.
     */
    public static BGSScore differenceOfScores(BGSScore one, BGSScore two, boolean differenceFlip) {
        if (two == null || two.isNull()) {
            return BGSScore(one);
        }
        if (one == null || one.isNull()) {
            return BGSScore(two);
        }
        BGSScore result = new BGSScore();
        BigDecimal oneScore = one.getScoreValue();
        BigDecimal twoScore = two.getScoreValue();
        int diff = oneScore.compareTo(twoScore);
        if (diff > 0) {
            if (differenceFlip) {
                result.setPlayScoreRef(two.getPlayScoreRef());
                result.setAllPlayScoreRefs(two.allPlayScoreRefs);
            } else {
                result.setPlayScoreRef(one.getPlayScoreRef());
                result.setAllPlayScoreRefs(one.allPlayScoreRefs);
            }
        } else if (diff == 0) {
            if (differenceFlip) {
                result.setPlayScoreRef(two.getPlayScoreRef());
            } else {
                result.setPlayScoreRef(one.getPlayScoreRef());
            }
            ArrayList<PlayerScore> tempRefs = one.getAllPlayScoreRefs();
            tempRefs.addAll(two.getAllPlayScoreRefs());
            result.setAllPlayScoreRefs(tempRefs);
        } else {
            if (differenceFlip) {
                result.setPlayScoreRef(one.getPlayScoreRef());
                result.setAllPlayScoreRefs(one.allPlayScoreRefs);
            } else {
                result.setPlayScoreRef(two.getPlayScoreRef());
                result.setAllPlayScoreRefs(two.allPlayScoreRefs);
            }
        }
        result.setScoreValue(diff < 0 ? twoScore.subtract(oneScore) : oneScore.subtract(twoScore));
        result.setScoreCount(1);
        return result;
    }

    private void init() {

    }

    @Override
    public int compareTo(BGSScore other) {
        // A null score on this side is checked first and orders before any non-null score.
        if (getScore() == null) {
            return other.getScore() == null ? 0 : -1;
        }
        if (other.getScore() == null) {
            return 1;
        }
        return getScore().compareTo(other.getScore());
    }

    /**
     * Uses BigDecimal.equals on the averaged scores, which also compares scale, so 5.0 and 5.00
     * are unequal here although compareTo returns 0 for them.
     */
    @Override
    public boolean equals(Object o) {
        BigDecimal score = getScore();
        if (score == null) {
            return (o.getClass() == this.getClass() && ((BGSScore) o).getScore() == null);
        }
        return (o.getClass() == this.getClass() && score.equals(((BGSScore) o).getScore()));
    }

    /**
     * Builds a new list on each call. The single playScoreRef is used only when the list field is
     * null or empty, so a score taken from one play still reports that play.
     */
    public ArrayList<PlayerScore> getAllPlayScoreRefs() {
        ArrayList<PlayerScore> arr = new ArrayList<>();
        if (allPlayScoreRefs != null) {
            arr.addAll(allPlayScoreRefs);
        }
        if (arr.isEmpty() && playScoreRef != null) {
            arr.add(playScoreRef);
        }
        return arr;
    }

    /**
     * Distinct player ids in the order they are first seen, unlike the unordered set returned by
     * getUniquePlayScoreRefPlayerIds.
     */
    public ArrayList<Long> getAllPlayerIds() {
        ArrayList<Long> playerIds = new ArrayList<>();
        for (PlayerScore playScore : getAllPlayScoreRefs()) {
            Long playerId = playScore.getPlayerId();
            if (!playerIds.contains(playerId)) {
                playerIds.add(playerId);
            }
        }
        return playerIds;
    }

    public ArrayList<Player> getAllPlayers() {
        ArrayList<Player> players = new ArrayList<>();
        for (PlayerScore playScore : getAllPlayScoreRefs()) {
            Player player = playScore.getPlayer();
            if (!players.contains(player)) {
                players.add(player);
            }
        }
        return players;
    }

    public PlayerScore getPlayScoreRef() {
        return playScoreRef;
    }

    /**
     * Returns the sum unchanged for one value; otherwise divides and rounds to two decimals
     * half-up, so 16 over 3 gives 5.33 and 10 over 4 gives 2.50.
     */
    public BigDecimal getScore() {
        if (scoreValue == null) {
            return null;
        }
        if (scoreCount == 1) {
            return scoreValue;
        } else {
            return scoreValue.divide(new BigDecimal(scoreCount), 2, BigDecimal.ROUND_HALF_UP);
        }
    }

    public Integer getScoreCount() {
        return scoreCount;
    }

    /**
     * Values above 1000 go through the thousands formatter and all others through the decimal
     * formatter; a missing value yields the AppUtils none string.
     */
    public String getScoreString() {
        if (scoreValue == null) {
            return AppUtils.getNoneString();
        }
        BigDecimal score = getScore();
        if (score.doubleValue() > 1000) {
            return AppUtils.getThousandsFormatter().format(score.doubleValue());
        } else {
            return AppUtils.getDecimalFormatter().format(score.doubleValue());
        }
    }

    public BigDecimal getScoreValue() {
        return scoreValue;
    }

    public HashSet<Long> getUniquePlayScoreRefPlayerIds() {
        HashSet<Long> ids = new HashSet<>();
        for (PlayerScore playScore : getAllPlayScoreRefs()) {
            ids.add(playScore.getPlayerId());
        }
        return ids;
    }

    /**
     * Negates only the sum, and with the count unchanged the average flips sign too: sum 12 over 3
     * becomes -12 over 3, scored -4.00.
     */
    public void invertScore() {
        if (isNull()) {
            return;
        }
        scoreValue = scoreValue.multiply(new BigDecimal(-1));
    }

    public boolean isNull() {
        return scoreValue == null;
    }

    public void setAllPlayScoreRefs(ArrayList<PlayerScore> newRefs) {
        allPlayScoreRefs = newRefs;
    }

    public void setPlayScoreRef(PlayerScore ref) {
        playScoreRef = ref;
    }

    public void setScoreCount(Integer count) {
        scoreCount = count;
    }

    public void setScoreValue(BigDecimal newValue) {
        scoreValue = newValue;
        scoreCount = 1;
    }

    /**
     * Adds the other sum and count into this one. A valueless self adopts the other value, so a
     * new score folded with 4 and then 8 holds 12 over 2 and scores 6.00.
     */
    public void updateToAverageWithScore(BGSScore score) {
        if (score == null) {
            return;
        }
        if (scoreValue == null) {
            scoreValue = score.scoreValue;
        } else {
            scoreValue = scoreValue.add(score.getScoreValue());
        }
        scoreCount += score.getScoreCount();
    }

    /**
     * In-place form of bestOfScores. A valueless self takes the other value and single reference
     * with count 1, and a tie merges both reference lists. A worse self is replaced and its list
     * is cleared, so getAllPlayScoreRefs falls back to the new single reference.
     */
    public void updateToBestOfScore(BGSScore score, boolean top) {
        if (score == null || score.isNull()) {
            return;
        }
        if (isNull()) {
            scoreValue = score.scoreValue;
            playScoreRef = score.playScoreRef;
            scoreCount = 1;
            return;
        }
        int diff = getScore().compareTo(score.getScore());
        if (diff == 0) {
            allPlayScoreRefs = getAllPlayScoreRefs();
            allPlayScoreRefs.addAll(score.getAllPlayScoreRefs());
        } else if ((top && (diff == 1)) || (!top && diff == -1)) {
        } else {
            scoreValue = score.getScoreValue();
            scoreCount = score.getScoreCount();
            playScoreRef = score.getPlayScoreRef();
            allPlayScoreRefs = null;
        }
    }

    /**
     * Reuses the average accumulation and then resets the count to 1, so getScore gives the plain
     * total: 4 plus 6 gives 10 rather than 5.00.
     */
    public void updateToSumWithScore(BGSScore score) {
        if (score == null)
            return;
        updateToAverageWithScore(score);
        scoreCount = 1;
    }
}
