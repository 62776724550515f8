/*
 * One list entry, holding an id, a display name and an editable flag. It is Parcelable so that
 * arrays of it can be stored in a fragment's arguments Bundle.
 */
package com.lanberix.streamline.ui.dialog.switch_view

import android.os.Parcel
import android.os.Parcelable

data class ViewItem(val id: Int,
                    val name: String,
                    val isEditable: Boolean): Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them. The boolean travels as an int,
     * with 1 for true and 0 for false, and a null name throws here.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!,
        source.readInt() != 0
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeInt((if (isEditable) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ViewItem> {
            override fun createFromParcel(source: Parcel): ViewItem = ViewItem(source)
            override fun newArray(size: Int): Array<ViewItem?> = arrayOfNulls(size)
        }
    }
}
