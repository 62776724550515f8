/*
 * Gson model of one server notification entry: a custom object ID, a view ID and its messages. The
 * sync task turns each message into its own notification that shares these two IDs.
 */
package com.lanberix.streamline.co_core.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CONotificationHeader {

    private static final String KEY_CO_ID = "co_id";
    private static final String KEY_VIEW_ID = "view_id";
    private static final String KEY_MESSAGES = "messages";

    @SerializedName(KEY_CO_ID)
    @Expose
    public int coID;
    @SerializedName(KEY_VIEW_ID)
    @Expose
    public int viewID;
    @SerializedName(KEY_MESSAGES)
    @Expose
    public List<CONotificationMessage> messages;
}
