/*
 * Gson model of the extra data for a custom action: a co_id and a list of id-and-time records.
 */
package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Class to maintain the additional data of custom actions.
 */
data class CustomActionAdditionalInfo (
    @SerializedName(KEY_CO_ID)
    @Expose
    var coID: Int?,
    @SerializedName(KEY_CI_ID)
    @Expose
    var ciIDs: List<CustomActionAdditionalRecord>?
) {
    companion object {
        const val KEY_CO_ID = "co_id"
        /**
         * Despite its name, this key holds a list of records, not a single id.
         */
        const val KEY_CI_ID = "ci_id"
    }
}
