/*
 * Asks for CI records of one custom object, using a time, a condition string and a direction
 * string. The hash uses coId alone, so requests that differ only in time or conditions share a
 * hash.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

/**
 * Get CI records by date and condition for specific
 * custom object id.
 *
 */
public class CIGetByDateParameters extends BaseRequestParameters {

  public static final String KEY_CO_ID = "co_id";
  @Expose @SerializedName(KEY_CO_ID)
  public int coId;

  public static final String KEY_TIME = "time";
  /**
   * A boxed Long, so Gson leaves the key out when it is null under its default settings, whereas
   * the int coId is always written.
   */
  @Expose @SerializedName(KEY_TIME)
  public Long time;

  public static final String KEY_CONDITIONS = "conditions";
  @Expose @SerializedName(KEY_CONDITIONS)
  public String conditions;

  public static final String KEY_DIRECTION = "direction";
  @Expose @SerializedName(KEY_DIRECTION)
  public String direction;

  @Override
  public int hashCode() {
    return coId;
  }
}
