/*
 * Holds the bold flag, icon and text colour of a custom action hot button, read from JSON by Gson
 * and mapped to an ormlite table. For Externalizable, writeExternal and readExternal must handle
 * the fields in the same order: colour, then icon ordinal, then bold.
 */
package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.table.DatabaseTable

import java.io.Externalizable
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput

@DatabaseTable(tableName = "customactionhotbuttonoptions")
class CustomActionHotButtonOptions : Externalizable {
    @Expose
    @SerializedName("bold")
    var isBold: Boolean? = null

    @Expose
    var icon: CustomActionIcon? = null

    @Expose
    @SerializedName("text_color")
    var textColorHex: String? = null

    @Throws(IOException::class)
    override fun readExternal(input: ObjectInput?) {
        // A null input leaves every field unchanged.
        input?.run {
            textColorHex = readUTF()
            icon = readCustomAction(this)
            isBold = readBoolean()
        }
    }

    // An ordinal of -1 stands for no icon
    @Throws(IOException::class)
    private fun readCustomAction(input: ObjectInput?): CustomActionIcon? {
        // A null input also yields -1, so no icon is set.
        val ordinal = input?.readInt() ?: -1
        return if (ordinal == -1) null else CustomActionIcon.values()[ordinal]
    }

    @Throws(IOException::class)
    override fun writeExternal(out: ObjectOutput?) {
        out?.run {
            // A null colour is written as an empty string, so it reads back as "" rather than
            // null; a null bold likewise reads back as false.
            writeUTF(textColorHex ?: "")
            // Icons are stored by ordinal, so reordering CustomActionIcon's constants changes how
            // saved data decodes.
            writeInt(icon?.ordinal ?: -1)
            writeBoolean(isBold ?: false)
        }
    }
}
