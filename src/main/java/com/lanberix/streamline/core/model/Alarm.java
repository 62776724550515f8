/*
 * A plain Gson holder for an alarm: id, site id and name, text, a numeric date, type and priority,
 * all strings except the date. It has no accessors, so its fields are reached through Gson,
 * subclasses or the same package.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Alarm {

    @Expose
    @SerializedName("id")
    protected String id;

    @Expose
    @SerializedName("site_id")
    protected String siteID;

    @Expose
    @SerializedName("site_name")
    protected String siteName;

    @Expose
    @SerializedName("text")
    protected String description;

    @Expose
    @SerializedName("date")
    protected long date;

    @Expose
    @SerializedName("type")
    protected String type;

    @Expose
    @SerializedName("priority")
    protected String priority;
}
