/*
 * Persists one player as a Realm object: a unique id, name, icon, bgg-prefixed fields, default and
 * enabled flags and an anonymousIndex, together with play statistics. Those statistics are stored
 * playsCount and lastPlayed values beside a lastPlay link and a listPlays list of PlayRealm; Realm
 * derives none of them from the others, so code recording a play must update each.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PlayerRealm extends RealmObject {

    /**
     * Realm needs a public no-argument constructor to create instances of the model and of its
     * generated proxy.
     */
    public PlayerRealm(){}

    /**
     * A plain insert of a second player with an existing id fails, while an update-style copy
     * replaces the stored player instead.
     */
    @PrimaryKey
    private long id;
    private String name;
    private long playsCount;
    private long lastPlayed;
    private String icon;
    private long bggID;
    private String bggUsername;
    private boolean isDefaultPlayer;
    private boolean isEnabled;
    private long anonymousIndex;

    private PlayRealm lastPlay;
    /**
     * On a player not yet stored this list stays null until setListPlays is called.
     */
    private RealmList<PlayRealm> listPlays;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPlaysCount() {
        return playsCount;
    }

    public void setPlaysCount(long playsCount) {
        this.playsCount = playsCount;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public PlayRealm getLastPlay() {
        return lastPlay;
    }

    public void setLastPlay(PlayRealm lastPlay) {
        this.lastPlay = lastPlay;
    }

    public RealmList<PlayRealm> getListPlays() {
        return listPlays;
    }

    public void setListPlays(RealmList<PlayRealm> listPlays) {
        this.listPlays = listPlays;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getBggID() {
        return bggID;
    }

    public void setBggID(long bggID) {
        this.bggID = bggID;
    }

    public String getBggUsername() {
        return bggUsername;
    }

    public void setBggUsername(String bggUsername) {
        this.bggUsername = bggUsername;
    }

    public boolean isIsDefaultPlayer() {
        return isDefaultPlayer;
    }

    public void setIsDefaultPlayer(boolean isDefaultPlayer) {
        this.isDefaultPlayer = isDefaultPlayer;
    }

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public long getAnonymousIndex() {
        return anonymousIndex;
    }

    public void setAnonymousIndex(long anonymousIndex) {
        this.anonymousIndex = anonymousIndex;
    }
}
