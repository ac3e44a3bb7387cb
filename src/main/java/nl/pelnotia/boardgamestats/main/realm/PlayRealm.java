/*
 * Persists one recorded play of a game as a Realm object: when it happened, its name, comment,
 * duration, fun level, status flags and several bgg-prefixed fields, plus links to a GameRealm, a
 * LocationRealm and a ScoreTableRealm. Its participants and winners are held as two lists of
 * PlayParticipantsRealm, each of which links back to a play and a player. Realm keeps none of
 * these links in step by itself, and deleting a play does not delete the objects it links to.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PlayRealm extends RealmObject{
    /**
     * Unique per play; Realm rejects a plain insert of a second play with the same id.
     */
    @PrimaryKey
    private long id;
    /**
     * The date is held both as a long and as a string; nothing here derives one from the other, so
     * code changing one must also set the other.
     */
    private long dateLong;
    private String dateString;
    private String name;
    private String comment;
    private long duration;
    private long funLevel;
    private boolean isFinished;
    private boolean isIgnoredFromStats;
    private long bggSynced;
    private long bggIdPairingAttempts;
    private long bggID;
    private boolean bggImported;
    /**
     * A stored count, not computed from listParticipants; it matches that list's size only when
     * callers update both.
     */
    private long participantsCount;

    private GameRealm game;
    private LocationRealm location;
    private ScoreTableRealm scoreTable;

    /**
     * Realm lists hold links, not copies, so one participant object can sit in both lists; on a
     * play not yet stored each list stays null until its setter runs.
     */
    private RealmList<PlayParticipantsRealm> listParticipants;
    private RealmList<PlayParticipantsRealm> listWinners;

    public PlayRealm(){}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDateLong() {
        return dateLong;
    }

    public void setDateLong(long dateLong) {
        this.dateLong = dateLong;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFunLevel() {
        return funLevel;
    }

    public void setFunLevel(long funLevel) {
        this.funLevel = funLevel;
    }

    public RealmList<PlayParticipantsRealm> getListParticipants() {
        return listParticipants;
    }

    public void setListParticipants(RealmList<PlayParticipantsRealm> listParticipants) {
        this.listParticipants = listParticipants;
    }

    public ScoreTableRealm getScoreTable() {
        return scoreTable;
    }

    public void setScoreTable(ScoreTableRealm scoreTable) {
        this.scoreTable = scoreTable;
    }

    public RealmList<PlayParticipantsRealm> getListWinners() {
        return listWinners;
    }

    public void setListWinners(RealmList<PlayParticipantsRealm> listWinners) {
        this.listWinners = listWinners;
    }

    /**
     * Realm takes the column name from the field isFinished, not from this isIsFinished getter, so
     * renaming the method leaves the schema alone.
     */
    public boolean isIsFinished() {
        return isFinished;
    }

    public void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public GameRealm getGame() {
        return game;
    }

    public void setGame(GameRealm game) {
        this.game = game;
    }

    public boolean isIsIgnoredFromStats() {
        return isIgnoredFromStats;
    }

    public void setIsIgnoredFromStats(boolean isIgnoredFromStats) {
        this.isIgnoredFromStats = isIgnoredFromStats;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public long getBggSynced() {
        return bggSynced;
    }

    public void setBggSynced(long bggSynced) {
        this.bggSynced = bggSynced;
    }

    public long getBggIdPairingAttempts() {
        return bggIdPairingAttempts;
    }

    public void setBggIdPairingAttempts(long bggIdPairingAttempts) {
        this.bggIdPairingAttempts = bggIdPairingAttempts;
    }

    public long getBggID() {
        return bggID;
    }

    public void setBggID(long bggID) {
        this.bggID = bggID;
    }

    public boolean isBggImported() {
        return bggImported;
    }

    public void setBggImported(boolean bggImported) {
        this.bggImported = bggImported;
    }

    public long getParticipantsCount() {
        return participantsCount;
    }

    public void setParticipantsCount(long participantsCount) {
        this.participantsCount = participantsCount;
    }

    public LocationRealm getLocation() {
        return location;
    }

    public void setLocation(LocationRealm location) {
        this.location = location;
    }
}
