/*
 * Gson model of one record named by a notification; the helper matches and de-duplicates records
 * by their id.
 */
package com.lanberix.streamline.co_core.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CONotificationRecord {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("time")
    @Expose
    public long time;
    @SerializedName("icon")
    @Expose
    public String icon;
}
