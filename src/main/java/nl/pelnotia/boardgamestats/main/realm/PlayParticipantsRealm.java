/*
 * Persists one player's entry in one play as a Realm object, linking a PlayRealm and a PlayerRealm
 * and holding that player's score, rating, order, placing, elimination and winner state, colour
 * and a few flags. It has no primary key, so entries are reached through a play's participant
 * lists or through queries rather than by id, and an update-style copy cannot be used on it.
 * Changes to an entry already stored in Realm must happen inside a write transaction.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmObject;

public class PlayParticipantsRealm extends RealmObject {
    /**
     * Back-link to the play, stored separately from the play's own lists, so both sides must be
     * set for them to agree.
     */
    private PlayRealm play;

    private PlayerRealm player;

    private double score;
    private long rating;

    /**
     * Kept apart from eliminatedOrder; primitive fields default to false and 0, so an entry never
     * set reads as not eliminated.
     */
    private boolean isEliminated;
    private long eliminatedOrder;

    private long order;

    private long finishPlace;

    private boolean isWinner;
    private long color;
    private boolean isEnabled;
    private boolean isNew;
    /**
     * Unlike the primitive fields, Strings may be null in Realm and stay null until set.
     */
    private String teamOrColor;

    private String bggRating;

    public PlayParticipantsRealm(){}

    public PlayRealm getPlay() {
        return play;
    }

    public void setPlay(PlayRealm play) {
        this.play = play;
    }

    public PlayerRealm getPlayer() {
        return player;
    }

    public void setPlayer(PlayerRealm player) {
        this.player = player;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public long getRating() {
        return rating;
    }

    public void setRating(long rating) {
        this.rating = rating;
    }

    public boolean isIsEliminated() {
        return isEliminated;
    }

    public void setIsEliminated(boolean isEliminated) {
        this.isEliminated = isEliminated;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getFinishPlace() {
        return finishPlace;
    }

    public void setFinishPlace(long finishPlace) {
        this.finishPlace = finishPlace;
    }

    public long getEliminatedOrder() {
        return eliminatedOrder;
    }

    public void setEliminatedOrder(long eliminatedOrder) {
        this.eliminatedOrder = eliminatedOrder;
    }

    public boolean isIsWinner() {
        return isWinner;
    }

    public void setIsWinner(boolean isWinner) {
        this.isWinner = isWinner;
    }

    public long getColor() {
        return color;
    }

    public void setColor(long color) {
        this.color = color;
    }

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getTeamOrColor() {
        return teamOrColor;
    }

    public void setTeamOrColor(String teamOrColor) {
        this.teamOrColor = teamOrColor;
    }

    public String getBggRating() {
        return bggRating;
    }

    public void setBggRating(String bggRating) {
        this.bggRating = bggRating;
    }
}
