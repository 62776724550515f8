/*
 * Parameters for creating or updating an event, mapped by Gson: the event id under "id", site,
 * activity and user ids, the start, end, due and start-from dates, a bucket flag and a
 * description. siteID is a primitive int, so it is always written and defaults to 0. Null boxed
 * fields are omitted under Gson's default settings.
 */
package com.lanberix.streamline.core.json.parameters.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.Date;

public class CreateUpdateEventParameters extends BaseRequestParameters {

    public static final String KEY_ACTIVITY_ID = "activity_id";

    public static final String KEY_DESCRIPTION = "description";

    public static final String KEY_SITE_ID = "site_id";

    public static final String KEY_USER_ID = "user_id";

    @SerializedName("id")
    @Expose
    public Integer eventID;

    @SerializedName(KEY_SITE_ID)
    @Expose
    public int siteID;

    @SerializedName(KEY_ACTIVITY_ID)
    @Expose
    public Integer activityID;

    @SerializedName("end_date")
    @Expose
    public Date endTime;

    @SerializedName("start_date")
    @Expose
    public Date startTime;

    @SerializedName("bucket")
    @Expose
    public Boolean bucket;

    @SerializedName(KEY_USER_ID)
    @Expose
    public Integer userID;

    @SerializedName(KEY_DESCRIPTION)
    @Expose
    public String description;

    @SerializedName("due_date")
    @Expose
    public Date dueDate;

    @SerializedName("start_from_date")
    @Expose
    public Date startFromDate;

    @Override
    public int hashCode ()
    {
        // Returns the constant 65 whatever the field values, so every instance shares one hash.
        return 65;
    }
}
