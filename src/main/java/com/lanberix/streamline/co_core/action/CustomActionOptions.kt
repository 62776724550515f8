/*
 * Gson model and ormlite table for custom action options: a nullable field_related string and
 * nested mc settings.
 */
package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName = "customactionoptions")
class CustomActionOptions : Serializable {
    @Expose
    @SerializedName("field_related")
    var fieldRelated: String? = null

    @Expose
    @SerializedName("mc")
    var mc: CustomActionMCOptions? = null
}
