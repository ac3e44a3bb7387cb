package nl.pelnotia.boardgamestats.database;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.HashMap;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class DataClass implements Comparable {
    Context mContext;
    private Long id;
    private String uuid;
    private Date modificationDateTime;
    private Date lastCloudSync;
    private String metaData;
    private String name;
    private HashMap<String, Object> meta;
    private int hashCode = 0;
    private boolean allowUuidChange = false;


    protected static DataClass getInstance(Context context, DataClass dataClass, Long id) {
        DataClass returnObject = AppUtils.getDatabaseHelper(context).load(dataClass, id);
        if (returnObject != null) {
            // Set the context of the loaded object
            returnObject.mContext = context;
        }
        return returnObject;
    }

    protected static DataClass getInstance(Context context, DataClass dataClass, String uuid) {
        DataClass returnObject = AppUtils.getDatabaseHelper(context).load(dataClass, uuid);
        if (returnObject != null) {
            // Set the context of the loaded object
            returnObject.mContext = context;
        }
        return returnObject;
    }

    @Override
    public int compareTo(Object bgComparison) {
        // Null and objects of another class always sort after this one. Both names are compared
        // with String.compareTo, so this object's name must not be null.
        if (bgComparison == null || bgComparison.getClass() != this.getClass()) {
            return 1;
        }
        String bgAName = getName();
        String bgBName = ((DataClass)bgComparison).getName();
        return bgAName.compareTo(bgBName);
    }

    public DeletedObject deleteFromDatabase(Context context, String deletionSource) {
        return AppUtils.getDatabaseHelper(context).delete(this, deletionSource);
    }

    public DeletedObject deleteFromDatabase(Context context, Date serverTime, String deletionSource) {
        return AppUtils.getDatabaseHelper(context).delete(this, serverTime, deletionSource);
    }

    /**
     * Equality depends only on hash codes. Any object with the same hash code counts as equal,
     * including an object of another class or one with a different UUID that hashes alike.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (hashCode() == o.hashCode()) {
            return true;
        }
        return false;
    }

    public Context getContext() {
        // Without its own context the object falls back to the main activity.
        if (mContext == null) {
            return AppUtils.getMainActivity();
        } else {
            return mContext;
        }
    }

    public Long getExternalId() {
        return null;
    }

    public Long getId() {
        return id;
    }

    public Date getLastCloudSync() {
        return lastCloudSync;
    }

    /**
     * Method to obtain meta data from an object.
     * @param metaKey The key we wish to obtain meta data for.
     * @return The meta value corresponding to the given key.
     */
    public Object getMeta(String metaKey) {
        if (metaData == null) {
            return null;
        } else {
            // The parsed map is cached until setMetaData replaces the raw string.
            if (meta == null) {
                // Parse the meta data if it hasn't been loaded yet.
                meta = AppUtils.metaValuesForMetaData(metaData);
            }
            return meta.get(metaKey);
        }
    }

    public String getMetaData() {
        return metaData;
    }

    public Date getModificationDateTime() {
        return modificationDateTime;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        // Zero means "not yet computed". A UUID whose hash is 0 is therefore rehashed on every
        // call.
        if (hashCode == 0) {
            if (uuid != null) {
                // If this object has an UUID use that to calculate a hash code
                hashCode = uuid.hashCode();
            } else {
                // If for some reason this object does not have an UUID default to normal
                // hash functionality
                hashCode = super.hashCode();
            }
        }
        return hashCode;
    }

    public boolean isAllowUuidChange() {
        return allowUuidChange;
    }

    public void saveToDatabase(Context context) {
        AppUtils.getDatabaseHelper(context).save(this);
    }

    public void setAllowUuidChange(boolean value) {
        allowUuidChange = value;
    }

    protected void setContext(Context context) {
        this.mContext = context;
    }

    protected void setId(Long id) {
        this.id = id;
    }

    public void setLastCloudSync(Date lastCloudSync) {
        this.lastCloudSync = lastCloudSync;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
        // Reset the meta map
        meta = null;
    }

    public void setModificationDateTime(Date modificationDateTime) {
        this.modificationDateTime = modificationDateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Method to set an UUID. Note that it is not allowed to change the UUID of an existing
     * object. Such a change is refused and, when a context is set, a dialog is shown that
     * stops the application.
     * @param uuid The UUID to set for this object.
     */
    public void setUuid(String uuid) {
        // Setting the same UUID again, or setting one while none is set, is allowed. Replacing a
        // UUID, or clearing it with null, is refused unless allowUuidChange is true.
        if (this.uuid != null && !this.uuid.equals(uuid) && !isAllowUuidChange()) {
            // In case this object already has an UUID we shouldn't overwrite it with another one
            setAllowUuidChange(false);
            // Without a context the refusal is silent: the old UUID stays and nothing is thrown.
            if (mContext != null) {
                new AlertDialog.Builder(mContext)
                        .setTitle("Application error")
                        .setMessage("The application tries to do something that is not allowed. To prevent data corruption the app will now stop. Please report this to the developer.\n\nReason: Trying to change UUID.")
                        .setPositiveButton("Stop app", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // This runs on the dialog's click thread, not inside setUuid, so
                                // the caller of setUuid has already returned.
                                throw new RuntimeException("Not allowed to change the UUID of an existing object.");
                            }
                        })
                        .create()
                        .show();
            }
        } else {
            // The hash code follows the UUID. Changing the UUID while the object is in a hashed
            // collection leaves it filed under the old hash.
            this.uuid = uuid;
            // Since this object has a new UUID no hash code has been calculated so reset it to zero
            hashCode = 0;
        }
    }
}
