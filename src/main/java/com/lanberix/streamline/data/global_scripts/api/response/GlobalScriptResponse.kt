/*
 * Gson model of the full reply: a hash plus the JSON "scripts" array, read into rules. Either may
 * be null.
 */
package com.lanberix.streamline.data.global_scripts.api.response

import com.google.gson.annotations.SerializedName

data class GlobalScriptResponse(

    @SerializedName("hash")
    val hash: String?,

    @SerializedName("scripts")
    val rules: Array<GlobalScriptRuleResponse>?
)
