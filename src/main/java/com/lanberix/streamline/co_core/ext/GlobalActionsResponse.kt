/*
 * A Gson-parsed HashResponse that carries a list of CustomAction rules read from the JSON key
 * "rules".
 */
package com.lanberix.streamline.co_core.ext

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.core.json.HashResponse

class GlobalActionsResponse: HashResponse() {
    companion object {
        const val RULES = "rules"
    }

    /**
     * This stays null when the key is absent from the JSON.
     */
    @Expose @SerializedName(RULES)
    var rules: ArrayList<CustomAction>? = null
}
