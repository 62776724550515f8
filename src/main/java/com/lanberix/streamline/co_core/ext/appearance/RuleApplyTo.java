/*
 * Says whether an AppearanceRule targets a row or a column. Gson maps the JSON values "row" and
 * "column", and ROW is the rule's default.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum RuleApplyTo {

    @Expose
    @SerializedName("row")
    ROW,

    @Expose
    @SerializedName("column")
    COLUMN,

}
