/*
 * Extends IDParameters with an optional embeddedTo object that Gson writes as "embedded_to"; it
 * stays null until a caller sets it.
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanberix.streamline.core.json.parameters.IDParameters

class CustomAttachmentDeleteParameters : IDParameters() {
    @Expose
    @SerializedName("embedded_to")
    var embeddedTo: AttachmentEmbeddedTo? = null

}
