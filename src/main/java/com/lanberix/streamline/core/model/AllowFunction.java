/*
 * Describes one named function, whether it is allowed and an optional list of name/value settings,
 * all read from JSON by Gson. It is Serializable, so it can also travel in Java serialized form.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AllowFunction implements Serializable {

    public static final String KEY_NAME = "name";

    public static final String KEY_ALLOWED = "allow";

    public static final String KEY_SETTINGS = "settings";

    @Expose
    @SerializedName(KEY_NAME)
    protected String name;

    @Expose
    @SerializedName(KEY_ALLOWED)
    protected boolean allow;

    @Expose
    @SerializedName(KEY_SETTINGS)
    protected ArrayList<AllowFunctionSetting> settings;

    public String getName ()
    {
        return name;
    }

    public boolean isAllow ()
    {
        return allow;
    }

    public ArrayList<AllowFunctionSetting> getSettings ()
    {
        // Returns the live list, which is null when the JSON had no settings.
        return settings;
    }
}
