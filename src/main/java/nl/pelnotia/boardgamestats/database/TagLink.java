/*
 * Holds one tag link row in memory: its id, metadata, pin id, the tag, and the linked game,
 * player, location or play. The setters only store values. update passes this object to the data
 * loader's updateTagLinkDetails.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;

import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Object for the link of a tag to an object such as a game, player, location or play.
 */
public class TagLink {
    /**
     * This is null until set by the code that saves or loads the link; linkTagToObject sets it
     * from the insert result.
     */
    private Long tagLinkId;
    private String metaData;
    private Tag tag;
    private Game game;
    private Player player;
    private Location location;
    private Long bggPinId;
    private Play play;

    public TagLink() {

    }

    public Long getBggPinId() {
        return bggPinId;
    }

    public Game getGame() {
        return game;
    }

    public Location getLocation() {
        return location;
    }

    public String getMetaData() {
        return metaData;
    }

    public Play getPlay() {
        return play;
    }

    public Player getPlayer() {
        return player;
    }

    public Tag getTag() {
        return tag;
    }

    public Long getTagLinkId() {
        return tagLinkId;
    }

    public void setBggPinId(Long bggPinId) {
        this.bggPinId = bggPinId;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public void setPlay(Play play) {
        this.play = play;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public void setTagLinkId(Long tagLinkId) {
        this.tagLinkId = tagLinkId;
    }

    public void update(Context context){
        AppUtils.getDataLoader(context).updateTagLinkDetails(this);
    }
}
