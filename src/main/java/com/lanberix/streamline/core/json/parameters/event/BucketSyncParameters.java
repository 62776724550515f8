/*
 * Request parameters that add an activity id and a site id to the date period inherited from
 * DatePeriodParameters; Gson writes each one under its key.
 */
package com.lanberix.streamline.core.json.parameters.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.DatePeriodParameters;

public class BucketSyncParameters extends DatePeriodParameters {

    public static final String KEY_ACTIVITY_ID = "activity_id";

    public static final String KEY_SITE_ID = "site_id";

    @SerializedName(KEY_ACTIVITY_ID)
    @Expose
    public Integer activityID;

    @SerializedName(KEY_SITE_ID)
    @Expose
    public Integer siteID;

    @Override
    public int hashCode ()
    {
        // Adds the site id to the inherited hash, with null counting as 0. activityID is left out,
        // so two requests that differ only in activity hash alike. For example, an inherited hash
        // of 100 and siteID 7 give 107.
        return super.hashCode () + (siteID != null ? siteID : 0);
    }
}
