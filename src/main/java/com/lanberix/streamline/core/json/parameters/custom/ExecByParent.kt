/*
 * Immutable id and type pair that ExecBy nests under "parent"; the companion keys repeat the
 * serialized field names.
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ExecByParent(
    @Expose
    @SerializedName("id")
    val id: Int,
    @Expose
    @SerializedName("type")
    val type: String
) {
    companion object {
        const val KEY_ID = "id"
        const val KEY_TYPE = "type"
    }
}
