/*
 * Plain data record for one media item: its file name, one of three content types, a timestamp, a
 * device location and a reason text for a wrong location. Each field is stored under the JSON key
 * named by its matching constant.
 */
package com.lanberix.streamline.core.model.flex.attrib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.DeviceLocationPoint;

import java.io.Serializable;
import java.util.Date;

public class MediaAttributeContent implements Serializable {

    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TIME = "time";
    public static final String KEY_LOCATION_POINT = "location";
    public static final String KEY_WRONG_LOCATION_REASON = "wrong_location_reason";

    @Expose
    @SerializedName(KEY_NAME)
    public String fileName;

    @Expose
    @SerializedName(KEY_TYPE)
    public MediaContentType type;

    @Expose
    @SerializedName(KEY_TIME)
    public Date date;

    @Expose
    @SerializedName(KEY_LOCATION_POINT)
    public DeviceLocationPoint locationPoint;

    @Expose
    @SerializedName(KEY_WRONG_LOCATION_REASON)
    public String wrongLocationReason;

    /**
     * Three content types, written to JSON by constant name.
     */
    public static enum MediaContentType {
        SELECTED,
        MADE,
        PORTAL
    }

}
