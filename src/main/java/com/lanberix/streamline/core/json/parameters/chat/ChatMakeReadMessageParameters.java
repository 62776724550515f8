/*
 * Gives the date range for marking chat messages as read. Gson writes the range as date_from and
 * date_to, and the end date is required for hashing while the start date is optional.
 */
package com.lanberix.streamline.core.json.parameters.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.IDParameters;

import java.util.Date;

/**
 * Mark message as read
 *
 */
public class ChatMakeReadMessageParameters extends IDParameters {

  public static final String KEY_DATE_FROM = "date_from";
  @Expose @SerializedName(KEY_DATE_FROM)
  public Date fromDate;

  public static final String KEY_DATE_TO = "date_to";
  @Expose @SerializedName(KEY_DATE_TO)
  public Date toDate;

  @Override
  public int hashCode() {
    // toDate is dereferenced directly, so it must be set; fromDate adds 0 when it is null.
    int result = super.hashCode() + toDate.hashCode();
    result += fromDate == null ? 0 : fromDate.hashCode();
    return result;
  }
}
