/*
 * Gson model of one message inside a notification header, holding a title, text, the affected
 * records and an optional result target.
 */
package com.lanberix.streamline.co_core.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;

import java.util.ArrayList;

public class CONotificationMessage {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("text")
    @Expose
    public String text;
    @SerializedName("records")
    @Expose
    public ArrayList<CONotificationRecord> records;

    @SerializedName("target")
    @Expose
    private CustomActionResultTarget target;

    /**
     * A target missing from the JSON leaves the field null, so VIEW is returned as the default and
     * this getter never returns null.
     */
    public CustomActionResultTarget getTarget() {
        return target == null ? CustomActionResultTarget.VIEW : target;
    }
}
