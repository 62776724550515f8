/*
 * Asks for details of a referenced resource, given by resource custom object, resource ID and
 * field, plus dynamic fill values.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;

import java.util.List;

public class COReferenceDetailsParameters extends COIDParameters {

  public static final String KEY_RESOURCE_CO_ID = "resource_co_id";
  @Expose @SerializedName(KEY_RESOURCE_CO_ID)
  public int resourceCoID;

  public static final String KEY_RESOURCE_ID = "resource_id";
  @Expose @SerializedName(KEY_RESOURCE_ID)
  public int resourceID;

  public static final String KEY_FIELD_ID = "field_id";
  @Expose @SerializedName(KEY_FIELD_ID)
  public int fieldID;

  public static final String KEY_DYNAMIC = "dynamic";
  @Expose @SerializedName(KEY_DYNAMIC)
  public List<CustomFillParameter> dynamic;

  @Override
  public int hashCode() {
    // With coID 2, fieldID 3 and resourceID 4 the result is 26 + 156 = 182; resourceCoID and
    // dynamic are left out.
    return coID * 13 + fieldID * 13 * resourceID;
  }
}
