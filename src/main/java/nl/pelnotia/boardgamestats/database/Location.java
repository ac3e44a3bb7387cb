/*
 * Represents a place where plays happen, with coordinates, a BGG change date and play statistics
 * held in fields. mergeIntoLocation repoints every play at this location to another location and
 * then deletes this one. When cloud sync is on, it syncs plays first and starts the
 * deleted-objects sync only from that sync's completion handler, so the deletion follows the moved
 * plays.
 */
package nl.pelnotia.boardgamestats.database;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class Location extends TaggableDataClass implements Comparable {

    private Date lastPlay = null;
    private Integer playCount = null;
    private Double latitude = null;
    private Double longitude = null;
    private Date lastBggChange = null;
    private Hashtable plays;

    public static Location getInstance(Context context, Long id)
    {
        return (Location) getInstance(context, new Location(), id);
    }
    public static Location getInstance(Context context, String name)
    {
        return (Location) getInstance(context, new Location(), name);
    }
    public void mergeIntoLocation(final Activity activity, Location newLocation) {
        SQLiteDatabase db = AppUtils.getDatabaseHelper(activity).getReadableDatabase();
        moveMyPlaysToLocation(activity, db, newLocation);
        deleteFromDatabase(activity, null);

        // The deleted-objects sync starts only after the play sync reports completion, whatever
        // the result code.
        if (AppUtils.getCloudSyncer(activity).shouldDoSync()) {
            AppUtils.getCloudSyncer(activity).syncPlaysWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int result) {
                    AppUtils.getCloudSyncer(activity).syncDeletedObjectsWithCloud(null);
                }
            });
        }
    }
    private void moveMyPlaysToLocation(Activity activity, SQLiteDatabase db, Location newLocation) {
        Long oldLocationId = getId();
        Long newLocationId = newLocation.getId();
        // Fetches the plays stored with this location's id.
        List<Play> playsIn = new PlayHelper(db).getPlaysForLocationId(oldLocationId, 0, 0, null, null);
        for (Play p : playsIn) {
            // The id is checked again before it is changed, but every fetched play is saved.
            if (p.getPlayLocationId().equals(oldLocationId))
                p.setPlayLocationId(newLocationId);
            p.saveToDatabase(activity);
        }
        // Cached data is cleared so that later reads see the new location ids.
        AppUtils.getDataLoader(activity).clearCaches();
    }

    public Date getLastPlay() {
        return lastPlay;
    }

    /**
     * Package-private, so the last play date can only be set from within the database package.
     */
    void setLastPlay(Date lastPlay) {
        this.lastPlay = lastPlay;
    }

    public Integer getPlayCount() {
        return playCount;
    }

    /**
     * Package-private like setLastPlay, so the play count is filled only within the database
     * package.
     */
    void setPlayCount(Integer playCount) {
        this.playCount = playCount;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getLastBggChange() {
        return lastBggChange;
    }

    public void setLastBggChange(Date lastBggChange) {
        this.lastBggChange = lastBggChange;
    }

    public Hashtable getPlays() {
        return plays;
    }

    public void setPlays(Hashtable plays) {
        this.plays = plays;
    }


}
