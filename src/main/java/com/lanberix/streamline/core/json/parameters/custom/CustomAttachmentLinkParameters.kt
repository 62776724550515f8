/*
 * Adds attachment, ci and field ids to COIDParameters; each is nullable until set, and Gson sends
 * them as "attachment_id", "ci_id" and "field_id".
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CustomAttachmentLinkParameters : COIDParameters() {

    @Expose
    @SerializedName("attachment_id")
    var attachmentId: Int? = null

    @Expose
    @SerializedName("ci_id")
    var ciId: Int? = null

    @Expose
    @SerializedName("field_id")
    var fieldId: Int? = null
}
