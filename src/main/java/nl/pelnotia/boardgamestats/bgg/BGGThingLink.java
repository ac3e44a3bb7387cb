/*
 * Holds one link of a thing record as four values: a type string, an object id, a name and a
 * value. They are set together in the constructor and can be changed through setters, and the
 * class is Serializable so that a BGGThing holding a list of them can be serialized.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.io.Serializable;

public class BGGThingLink implements Serializable
{
    private String type;

    private Integer objectId;

    private String objectName;

    private Integer objectValue;

    /**
     * Stores each argument as given, nulls included; both Integer parameters may be null.
     */
    public BGGThingLink(String type, Integer objectId, String objectName, Integer objectValue)
    {
        this.type = type;
        this.objectId = objectId;
        this.objectName = objectName;
        this.objectValue = objectValue;
    }

    public Integer getObjectId()
    {
        return objectId;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public Integer getObjectValue()
    {
        return objectValue;
    }

    public String getType()
    {
        return type;
    }

    public void setObjectId(Integer objectId)
    {
        this.objectId = objectId;
    }

    public void setObjectName(String objectName)
    {
        this.objectName = objectName;
    }

    public void setObjectValue(Integer objectValue)
    {
        this.objectValue = objectValue;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
