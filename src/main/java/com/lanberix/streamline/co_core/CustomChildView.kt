/*
 * Describes a custom object's child view by ids, aliases and position, with Gson keys taken from
 * the companion and field-by-field externalization.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

data class CustomChildView(
    @Expose @SerializedName(KEY_CO_ID) var coID: Int,
    @Expose @SerializedName(KEY_CO_ALIAS) var coAlias: String,
    @Expose @SerializedName(KEY_VIEW_ID) var viewId: Int,
    @Expose @SerializedName(KEY_VIEW_ALIAS) var viewAlias: String,
    @Expose @SerializedName(KEY_ORDER) var order: Int
) : Externalizable {
    companion object {
        const val KEY_CO_ID = "co_id"
        const val KEY_CO_ALIAS = "co_alias"
        const val KEY_VIEW_ID = "view_id"
        const val KEY_VIEW_ALIAS = "view_alias"
        const val KEY_ORDER = "order"
    }

    /**
     * Externalizable needs this no-arg constructor; readExternal then fills in the fields.
     */
    constructor() : this(0, "", 0, "", 0)

    /**
     * Returns a separate instance with the same five values.
     */
    fun copy(): CustomChildView {
        return CustomChildView(coID, coAlias, viewId, viewAlias, order)
    }

    /**
     * Must read in writeExternal's order: object id and alias, view id and alias, then order. Any
     * change on one side must be made on the other.
     */
    override fun readExternal(input: ObjectInput?) {
        input ?: return
        coID = input.readInt()
        coAlias = input.readUTF()
        viewId = input.readInt()
        viewAlias = input.readUTF()
        order = input.readInt()
    }

    override fun writeExternal(out: ObjectOutput?) {
        out ?: return
        out.writeInt(coID)
        out.writeUTF(coAlias)
        out.writeInt(viewId)
        out.writeUTF(viewAlias)
        out.writeInt(order)
    }
}
