/*
 * ORMLite entity for one dashboard notification, stored in the activitydashboardnotification
 * table. The message constructor copies the title and text, and takes the target, item id and icon
 * from the first attached record. The no-argument constructor is the one ORMLite uses when loading
 * rows.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.notification.CONotificationMessage;
import com.lanberix.streamline.core.model.UserDependency;

@DatabaseTable(tableName = "activitydashboardnotification")
public class ActivityDashboardNotification extends UserDependency {

    /**
     * Column names for building queries; the server and icon columns use literal names instead.
     */
    public final static String COLUMN_CO_ID = "co_id",
            COLUMN_VIEW_ID = "view_id",
            COLUMN_CI_ID = "ci_id",
            COLUMN_TITLE = "title",
            COLUMN_MESSAGE = "message",
            COLUMN_OPENED = "opened",
            COLUMN_TARGET = "target",
            COLUMN_TIME  = "time";

    /**
     * Assigned by the database on insert; it stays zero until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_CO_ID)
    public int coId;

    @DatabaseField(columnName = COLUMN_VIEW_ID)
    public int viewId;

    @DatabaseField(columnName = COLUMN_CI_ID)
    public int ciId;

    @DatabaseField(columnName = COLUMN_TITLE)
    public String title;

    @DatabaseField(columnName = COLUMN_MESSAGE)
    public String message;

    @DatabaseField(columnName = COLUMN_TIME)
    public long time;

    /**
     * Stored as the enum's ordinal, so reordering the CustomActionResultTarget constants changes
     * how existing rows are read.
     */
    @DatabaseField(columnName = COLUMN_TARGET, dataType = DataType.ENUM_INTEGER)
    public CustomActionResultTarget target;

    /**
     * Starts false from either constructor.
     */
    @DatabaseField(columnName = COLUMN_OPENED)
    public boolean opened;

    @DatabaseField(columnName = "server")
    public String server;

    @DatabaseField(columnName = "icon")
    public String icon;

    public ActivityDashboardNotification(){

    }

    public ActivityDashboardNotification(String server,final int coId, final int viewId, CONotificationMessage message, long time) {
        this.server=server;
        this.coId = coId;
        this.viewId = viewId;
        this.title = message.title;
        this.message = message.text;
        this.time = time;
        // With no records, target defaults to VIEW while ciId stays 0 and icon stays null; when
        // there are several records, only the first is used.
        if (message.records!=null && !message.records.isEmpty()) {
            this.target = message.getTarget();
            this.ciId=message.records.get(0).id;
            this.icon = message.records.get(0).icon;
        }
        else
            this.target = CustomActionResultTarget.VIEW;

    }

    public int getId() {
        return id;
    }
}
