/*
 * A server report stored by ORMLite in table "report" keyed by id and filled from JSON by Gson.
 * Only id is declared as a column in this class; user, event, compilation, activity, report time
 * and site fields come from JSON alone. The fields are read-only apart from the id.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "report")
public class Report extends EntityTemplateBased {
    public static final String KEY_ID = "id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_COMPILATION = "compilation";
    public static final String KEY_ACTIVITY = "activity_id";
    public static final String KEY_REPORTED_AT = "reported_at";
    public static final String KEY_SITE_ID = "site_id";

    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    protected int id;


    @Expose
    @SerializedName(KEY_USER_ID)
    protected int userID;

    @Expose
    @SerializedName(KEY_EVENT_ID)
    protected int eventID;

    /**
     * Nested JSON object that Gson parses into its own model.
     */
    @Expose
    @SerializedName(KEY_COMPILATION)
    protected CompilationHead compilationHead;

    @Expose
    @SerializedName(KEY_ACTIVITY)
    protected int activityID;

    @Expose
    @SerializedName(KEY_REPORTED_AT)
    protected Date reportedAt;

    @Expose
    @SerializedName(KEY_SITE_ID)
    protected int siteID;

    /**
     * A report built without arguments carries id -1 until setId or deserialization replaces it.
     */
    public Report() {
        this(-1);
    }

    public Report(int id) {
        this.id = id;
    }

    public int getEventID() {
        return eventID;
    }

    public CompilationHead getCompilationHead() {
        return compilationHead;
    }

    public int getActivityID() {
        return activityID;
    }

    public Date getReportedAt() {
        return reportedAt;
    }

    public int getSiteID() {
        return siteID;
    }

    public int getUserID() {
        return userID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
