/*
 * Gathers what is needed to update one CI, namely form, view, executor, dynamic values, a parent
 * link and a date. The boxed Integer fields can stay null, and Gson's default settings then leave
 * them out of the JSON, while the int ciID is always written. The hash comes only from the
 * inherited coID.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;

import java.util.Date;
import java.util.List;

public class CIUpdateParameters extends COIDParameters {

  public static final String KEY_CI_ID = "ci_id";
  @Expose @SerializedName(KEY_CI_ID)
  public int ciID;

  public static final String KEY_FORM_ID = "form_id";
  @Expose @SerializedName(KEY_FORM_ID)
  public Integer formID;

  public static final String KEY_VIEW_ID = "view_id";
  @Expose @SerializedName(KEY_VIEW_ID)
  public Integer viewID;

  public static final String KEY_EXEC_BY = "exec_by";
  @Expose @SerializedName(KEY_EXEC_BY)
  public ExecBy execBy;

  public static final String KEY_DYNAMIC = "dynamic";
  @Expose @SerializedName(KEY_DYNAMIC)
  public List<CustomFillParameter> dynamic;

  public static final String KEY_PARENT_FIELD_ID = "parent_field_id";
  /**
   * The three parent fields describe the record this CI is linked under; each is boxed, so any of
   * them can be left out.
   */
  @Expose @SerializedName(KEY_PARENT_FIELD_ID)
  public Integer parentFieldID;

  public static final String KEY_PARENT_CO_ID = "parent_co_id";
  @Expose @SerializedName(KEY_PARENT_CO_ID)
  public Integer parentCOID;

  public static final String KEY_PARENT_CI_ID = "parent_ci_id";
  @Expose @SerializedName(KEY_PARENT_CI_ID)
  public Integer parentCIID;

  public static final String KEY_DATE = "date";
  /**
   * Gson formats this Date with the date format it was configured with.
   */
  @Expose @SerializedName(KEY_DATE)
  public Date date;
}
