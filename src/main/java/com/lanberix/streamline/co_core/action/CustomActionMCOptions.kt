/*
 * Gson model for a custom action's mc option; exec stays OFF unless JSON sets it.
 */
package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CustomActionMCOptions : Serializable {
    @Expose
    @SerializedName("exec")
    var exec = MCExec.OFF
}
