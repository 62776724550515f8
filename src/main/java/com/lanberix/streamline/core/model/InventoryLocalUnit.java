/*
 * Holds a unit's string id and a map of additional string values, exposed to Gson under "id" and
 * "additional".
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class InventoryLocalUnit
{
    public static final String KEY_ID              = "id";
    public static final String KEY_ADDITIONAL_INF   = "additional";

    @SerializedName( KEY_ID )
    @Expose
    protected String                  id;
    @SerializedName( KEY_ADDITIONAL_INF )
    @Expose
    protected HashMap<String, String> additional;

    /**
     * Both fields stay null until set, whether by Gson or by the setters.
     */
    public InventoryLocalUnit ()
    {
    }

    public void setId ( String id )
    {
        this.id = id;
    }

    public void setAdditional ( HashMap<String, String> additional )
    {
        this.additional = additional;
    }

    public String getId ()
    {
        return id;
    }

    public HashMap<String, String> getAdditional ()
    {
        return additional;
    }
}
