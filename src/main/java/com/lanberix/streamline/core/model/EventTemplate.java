/*
 * Holds the Gson-mapped data of an event template for the scheduler adapter: event, site, user and
 * activity ids, four schedule dates, a bucket flag and a description. Unlike Event it has no
 * database mapping, and toString renders it as JSON through Converter.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.adapter.BaseSchedulerAdapter;
import com.lanberix.streamline.utils.Converter;

import java.util.Date;

public class EventTemplate implements BaseSchedulerAdapter.Visitable {

    public static final String KEY_BUCKET = "bucket";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_SITE_ID = "site_id";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String KEY_ACTIVITY_ID = "activity_id";

    /**
     * An Integer defaulting to -1; getID unboxes it, so setting it to null makes getID throw
     * NullPointerException.
     */
    @Expose
    @SerializedName(KEY_EVENT_ID)
    protected Integer eventID = -1;
    @Expose
    @SerializedName(KEY_SITE_ID)
    protected int siteID = -1;
    /**
     * userID, bucket and activityID are wrapper types left null to mean the value was never given.
     */
    @Expose
    @SerializedName(KEY_USER_ID)
    protected Integer userID = null;
    /**
     * These literal JSON keys match Event's start, end, due and start-from keys, so both classes
     * use the same names for the schedule dates.
     */
    @Expose
    @SerializedName("start_date")
    protected Date startTime = null;
    @Expose
    @SerializedName("end_date")
    protected Date endTime = null;
    @Expose
    @SerializedName("due_date")
    protected Date dueDate = null;
    @Expose
    @SerializedName("start_from_date")
    protected Date startFromDate = null;
    @Expose
    @SerializedName(KEY_BUCKET)
    protected Boolean bucket = null;
    @Expose
    @SerializedName(KEY_DESCRIPTION)
    protected String description = null;
    @Expose
    @SerializedName(KEY_ACTIVITY_ID)
    protected Integer activityID = null;

    @Override
    public int getSiteID() {
        return siteID;
    }

    public Integer getActivityID() {
        return activityID;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public BaseSchedulerAdapter.Visitable.Type getType() {
        return BaseSchedulerAdapter.Visitable.Type.EVENT_TEMPLATE;
    }

    @Override
    public int getID() {
        return eventID;
    }

    public Integer getUserID() {
        return userID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getStartFromDate() {
        return startFromDate;
    }

    /**
     * Returns the wrapper, which is null when no bucket value was set, so callers must check
     * before unboxing.
     */
    public Boolean isInBucket() {
        return bucket;
    }

    public void setSiteID(int siteID) {
        this.siteID = siteID;
    }

    public void setActivityID(Integer activityID) {
        this.activityID = activityID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventID(Integer id) {
        this.eventID = id;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setStartFromDate(Date startFromDate) {
        this.startFromDate = startFromDate;
    }

    public void setBucket(Boolean bucket) {
        this.bucket = bucket;
    }

    @Override
    public String toString() {
        // Converter.toJSON is used so that logs show the same field names as the JSON form.
        return Converter.toJSON(this);
    }
}
