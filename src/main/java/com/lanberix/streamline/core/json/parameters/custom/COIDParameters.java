package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

/**
 * Basic parameter. We have it as a subclass as we have a number
 * of request parameters for specific custom object ID.
 *
 */
public class COIDParameters extends BaseRequestParameters {

  public static final String KEY_CO_ID = "co_id";
  @Expose @SerializedName(KEY_CO_ID)
  public int coID;

  @Override
  public int hashCode() {
    // Subclasses that call super.hashCode() start from this raw coID.
    return coID;
  }
}
