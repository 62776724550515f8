/*
 * Gson model of the updates reply, which carries only a nullable hash.
 */
package com.lanberix.streamline.data.global_scripts.api.response

import com.google.gson.annotations.SerializedName

data class GlobalScriptUpdatesResponse(

    @SerializedName("hash")
    val hash: String?
)
