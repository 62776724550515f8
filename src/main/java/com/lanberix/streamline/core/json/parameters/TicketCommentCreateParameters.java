/*
 * Holds the fields for creating a comment on a ticket, which Gson writes as JSON under the keys in
 * the KEY_ constants. hashCode mixes only the date and body of the comment.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TicketCommentCreateParameters extends BaseRequestParameters {
  public static final String KEY_ID = "id";
  @Expose @SerializedName(KEY_ID)
  public String id;

  public static final String KEY_SITE = "site";
  @Expose @SerializedName(KEY_SITE)
  public String site = "";

  public static final String KEY_RESOURCE_ID = "resource_id";
  @Expose @SerializedName(KEY_RESOURCE_ID)
  public String resourceId;

  public static final String KEY_RESOURCE_TYPE = "resource_type";
  @Expose @SerializedName(KEY_RESOURCE_TYPE)
  private String resourceType = "Ticket";

  public static final String KEY_DATE = "date";
  @Expose @SerializedName(KEY_DATE)
  public String date;

  public static final String KEY_BODY = "body";
  @Expose @SerializedName(KEY_BODY)
  public String body;

  @Override
  public int hashCode() {
    // Multiplies the two string hashes, so date and body must both be non-null; for date "a" and
    // body "b" this gives 97 * 98 = 9506.
    return date.hashCode() * body.hashCode();
  }
}
