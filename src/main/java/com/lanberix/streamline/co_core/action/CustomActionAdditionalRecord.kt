/*
 * Pairs an id with a Long time; Gson uses the field names as keys.
 */
package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose

data class CustomActionAdditionalRecord(
    @Expose
    var id: Int?,
    @Expose
    var time: Long?
)
