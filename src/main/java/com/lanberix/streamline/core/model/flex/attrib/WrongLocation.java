/*
 * Pairs a location with the reason it is marked wrong, stored under the keys "location" and
 * "wrong_location_reason".
 */
package com.lanberix.streamline.core.model.flex.attrib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.LocationPoint;

import java.io.Serializable;

public class WrongLocation implements Serializable {
    public static final String KEY_LOCATION = "location";
    public static final String KEY_WRONG_LOCATION_REASON = "wrong_location_reason";

    @Expose
    @SerializedName(KEY_LOCATION)
    public LocationPoint location;

    @Expose
    @SerializedName(KEY_WRONG_LOCATION_REASON)
    public String reason;

    /**
     * Reason-only form; the location stays null.
     */
    public WrongLocation(String reason) {
        this.reason = reason;
    }

    public WrongLocation(LocationPoint location, String reason) {
        this.location = location;
        this.reason = reason;
    }
}
