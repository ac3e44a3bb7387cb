/*
 * Persists one location as a Realm object: a primary-key id, a name, coordinates with an accuracy
 * value, a default flag and an icon string, each read and written through its getter and setter
 * pair. Realm names each stored column after its field, so renaming a field changes the schema.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LocationRealm extends RealmObject{
    /**
     * Realm keeps id unique within this type; storing a second location with an id already present
     * fails unless an update-style copy is used.
     */
    @PrimaryKey
    private long id;

    private String name;

    private double latitude;

    private double longitude;

    private double accuracy;

    private boolean isDefaultLocation;

    private String icon;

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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isIsDefaultLocation() {
        return isDefaultLocation;
    }

    public void setIsDefaultLocation(boolean isDefaultLocation) {
        this.isDefaultLocation = isDefaultLocation;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
