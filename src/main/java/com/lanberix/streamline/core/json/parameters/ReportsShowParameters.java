/*
 * Sends an integer id and an optional boxed event id.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportsShowParameters extends BaseRequestParameters {
  public static final String KEY_ID = "id";
  public static final String KEY_EVENT_ID = "event_id";

  @Expose
  @SerializedName (KEY_ID)
  public int id;

  @Expose
  @SerializedName (KEY_EVENT_ID)
  public Integer eventId;

  @Override
  public int hashCode () {
    // eventId is unboxed here, so a null event id throws NullPointerException; id 5 with event 2
    // hashes to 7.
    return this.id + this.eventId;
  }
}
