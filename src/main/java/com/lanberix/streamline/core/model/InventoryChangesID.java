/*
 * Pairs an integer temporary id with a string id, which Gson reads and writes under "temp_id" and
 * "id". The type has no behavior beyond its constructor and accessors, so both values can be set
 * together or changed separately.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InventoryChangesID
{
    public static final String KEY_TEMP_ID = "temp_id";
    public static final String KEY_ID      = "id";

    @SerializedName( KEY_TEMP_ID )
    @Expose
    private int    tempID;
    @SerializedName( KEY_ID )
    @Expose
    private String id;

    public InventoryChangesID ( int tempID, String id )
    {
        this.tempID = tempID;
        this.id = id;
    }

    public void setTempID ( int tempID )
    {
        this.tempID = tempID;
    }

    public void setId ( String id )
    {
        this.id = id;
    }

    public int getTempID ()
    {
        return tempID;
    }

    public String getId ()
    {
        return id;
    }
}
