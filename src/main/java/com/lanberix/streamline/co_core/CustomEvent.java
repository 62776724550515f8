package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.TimeBased;
import com.lanberix.streamline.core.model.UserDependency;
import com.lanberix.streamline.ui.adapter.BaseSchedulerAdapter;

import java.util.Date;

/**
 * Stored in the "customevent" table and exchanged as JSON; each KEY_ constant below is both the
 * column name and the JSON name, so renaming one changes both the stored schema and the wire
 * format.
 */
@DatabaseTable(tableName = "customevent")
public class CustomEvent extends UserDependency implements BaseSchedulerAdapter.Visitable, TimeBased {

    /**
     * Maps to "co_instance_id" and backs the ciId field.
     */
    public static final String KEY_CI_INSTANCE_ID = "co_instance_id";
    public static final String KEY_CLOSED = "closed";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_HASH = "hash";
    public static final String KEY_ID = "id";
    public static final String KEY_NOTIFIED = "notified";
    public static final String KEY_NUMBER = "external_reference_number";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_SEVERITY = "severity";
    public static final String KEY_SITE = "site";
    public static final String KEY_STATUS = "status";

    // Unique ID of the custom event
    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    public int id;

    // Server side ID of the custom event
    @Expose
    @SerializedName(KEY_CO_ID)
    @DatabaseField(columnName = KEY_CO_ID)
    public int coId;

    // ID of the related custom object instance
    @Expose
    @SerializedName(KEY_CI_INSTANCE_ID)
    @DatabaseField(columnName = KEY_CI_INSTANCE_ID)
    public int ciId;

    // Site this custom event is linked to
    @Expose
    @SerializedName(KEY_SITE)
    @DatabaseField(columnName = KEY_SITE, foreign = true, foreignAutoRefresh = true)
    public Site site;

    // External reference number of the custom event
    @Expose
    @SerializedName(KEY_NUMBER)
    @DatabaseField(columnName = KEY_NUMBER)
    public String number;

    // Holds the current status of the custom event
    // record. Allows for any String value
    @Expose
    @SerializedName(KEY_STATUS)
    @DatabaseField(columnName = KEY_STATUS)
    public String status;

    // Holds the current priority of the custom event
    // record
    @Expose(serialize = false)
    @SerializedName(KEY_PRIORITY)
    @DatabaseField(columnName = KEY_PRIORITY)
    public int priority;

    // Holds the current severity of the custom event
    // record. Allows for any String value
    @Expose
    @SerializedName(KEY_SEVERITY)
    @DatabaseField(columnName = KEY_SEVERITY)
    public String severity;

    // Event start date
    @Expose
    @SerializedName("start_date")
    @DatabaseField(columnName = "start_date", dataType = DataType.DATE)
    public Date startTime;

    // Event due date
    @Expose
    @SerializedName("due_date")
    @DatabaseField(columnName = "due_date", dataType = DataType.DATE)
    public Date dueDate;

    // Event end date
    @Expose
    @SerializedName("end_date")
    @DatabaseField(columnName = "end_date", dataType = DataType.DATE)
    public Date endTime;

    // Earliest start date of the event
    @Expose
    @SerializedName("start_from_date")
    @DatabaseField(columnName = "start_from_date", dataType = DataType.DATE)
    public Date startFromDate;

    // Hash of the custom event object
    @Expose
    @SerializedName(KEY_HASH)
    @DatabaseField(columnName = KEY_HASH)
    public String hash;

    // Holds information about the closed state of
    // current object
    @Expose(serialize = false)
    @SerializedName(KEY_CLOSED)
    @DatabaseField(columnName = KEY_CLOSED)
    protected boolean closed;

    // Holds information about the notified state of
    // current object
    @DatabaseField(columnName = KEY_NOTIFIED)
    protected boolean notified = true;

    // State that keep if current object is new
    public boolean isNew;

    /**
     * Two events are equal when their ids match, and no other field is compared. Any argument that
     * is not a CustomEvent, null included, is not equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CustomEvent && this.id == ((CustomEvent) o).id;
    }

    /**
     * Returns id so that events which are equal by equals() also have equal hashes.
     */
    @Override
    public int hashCode() {
        return this.id;
    };

    @Override
    public Type getType() {
        return BaseSchedulerAdapter.Visitable.Type.CUSTOM_EVENT;
    }

    @Override
    public int getID() {

        return id;
    }

    /**
     * Returns -1 when no site is linked.
     */
    @Override
    public int getSiteID() {

        return site == null ? -1 : site.getId();
    }

    @Override
    public Date getStartTime() {

        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {

        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {

        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {

        this.endTime = endTime;
    }

    @Override
    public Date getDueDate() {

        return dueDate;
    }

    @Override
    public void setDueDate(Date dueDate) {

        this.dueDate = dueDate;
    }

    @Override
    public Date getStartFromDate() {

        return startFromDate;
    }

    @Override
    public void setStartFromDate(Date startFromDate) {

        this.startFromDate = startFromDate;
    }

    public boolean isClosed() {

        return closed;
    }

    /**
     * True only when a site is linked and its id is not -1, which is the value getSiteID() uses
     * for a missing site.
     */
    public boolean hasSite() {

        return site != null && site.getId() != -1;
    }

    public boolean isNotified() {

        return notified;
    }

    /**
     * A new instance is notified until this is set to false. The flag is stored in the database
     * but carries no JSON annotations.
     */
    public void setNotified(boolean notified) {

        this.notified = notified;
    }
}
