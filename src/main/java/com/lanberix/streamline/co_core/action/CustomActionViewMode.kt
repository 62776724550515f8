/*
 * Seven flags that say which views a custom action appears in, read from JSON by Gson, with every
 * flag false by default. contains gives a subset test that is used through the in operator, and
 * equals and hashCode compare all seven flags. Any new flag has to be added to all three methods.
 */
package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CustomActionViewMode : Serializable {
    @Expose
    @SerializedName("rtl")
    var rtl = false

    @SerializedName("main_view")
    @Expose
    var mainView = false

    @SerializedName("related_view")
    @Expose
    var relatedView = false

    @SerializedName("embedded_view")
    @Expose
    var embeddedView = false

    @SerializedName("attachment_view")
    @Expose
    var attachmentView = false

    @SerializedName("reference_view")
    @Expose
    var referenceView = false

    @SerializedName("global_reference_view")
    @Expose
    var globalReferenceView = false

    /***
     * Returns true if to contain the compared view mode in our version.
     * @param c The compared view mode.
     * @return If the compared saved view mode can be included in our version.
     */
    operator fun contains(c: CustomActionViewMode?): Boolean {
        // x in mode is true only when each flag set on mode is also set on x; flags that are false
        // on mode demand nothing. For example, a mode with only mainView set contains an x with
        // mainView and rtl set, but not the reverse. A null argument always gives false.
        return if (c == null) {
            false
        } else {
            (!rtl || c.rtl) &&
                (!mainView || c.mainView) &&
                (!relatedView || c.relatedView) &&
                (!embeddedView || c.embeddedView) &&
                (!attachmentView || c.attachmentView) &&
                (!referenceView || c.referenceView) &&
                (!globalReferenceView || c.globalReferenceView)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomActionViewMode) return false
        val that = other
        return if (rtl != that.rtl) false else if (mainView != that.mainView) false else if (relatedView != that.relatedView) false else if (embeddedView != that.embeddedView) false else if (attachmentView != that.attachmentView) false else if (referenceView != that.referenceView) false else globalReferenceView == that.globalReferenceView
    }

    override fun hashCode(): Int {
        // Combines the same seven flags that equals compares, so equal modes give equal hashes.
        var result = rtl.hashCode()
        result = result * 31 + mainView.hashCode()
        result = result * 31 + relatedView.hashCode()
        result = result * 31 + embeddedView.hashCode()
        result = result * 31 + attachmentView.hashCode()
        result = result * 31 + referenceView.hashCode()
        result = result * 31 + globalReferenceView.hashCode()
        return result
    }
}
