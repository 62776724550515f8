/*
 * Gson request parameters with coId sent as "co_id", syncType as "sync_type" and time under its
 * own name.
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters

data class CIGetArchiveParameters(
    @Expose
    @SerializedName("co_id")
    var coId: Int,
    @Expose
    @SerializedName("sync_type")
    var syncType: String,
    @Expose
    var time: Long
) : BaseRequestParameters() {

    companion object {

        const val SYNC_TYPE_ALL = "all"
        const val SYNC_TYPE_AFTER_TIME = "after_time"
    }

    /**
     * The hash uses coId alone, so objects that differ only in syncType or time share a hash code;
     * the generated equals still compares all three fields.
     */
    override fun hashCode(): Int {
        return coId
    }
}
