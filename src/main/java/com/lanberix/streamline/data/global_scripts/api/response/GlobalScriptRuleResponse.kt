/*
 * Gson model of one entry in the scripts array. Every field is nullable, so callers must handle a
 * missing or null JSON value for any of them.
 */
package com.lanberix.streamline.data.global_scripts.api.response

import com.google.gson.annotations.SerializedName

data class GlobalScriptRuleResponse(

    @SerializedName("id")
    val id: Int?,

    @SerializedName("active")
    val active: Boolean?,

    @SerializedName("name")
    val name: String?, // name

    @SerializedName("load_on_demand")
    val loadOnDemand: Boolean?, // load_on_demand

    @SerializedName("needs_include")
    val needsInclude: Boolean?, // needs_include

    @SerializedName("description")
    val description: String?, // description

    @SerializedName("script")
    val script: String? // script
)
