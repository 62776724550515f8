/*
 * Describes a flexible item tied to a custom object and view, with a condition and alias-id pairs
 * for the target model, target field and current field. Gson reads the fields marked Expose.
 * Externalization writes the scalars first, with null mapped to zero or an empty string, then the
 * three pairs as objects.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

class CustomFlexibleItem : Externalizable {
    @Expose var id: Long? = null
    @Expose var name: String? = null
    @Expose @SerializedName("co_id") var coId: Int? = null
    @Expose @SerializedName("view_id") var viewId: Int? = null
    @Expose @SerializedName("view_name") var viewName: String? = null
    @Expose var condition: String? = null
    @Expose @SerializedName("target_model") var targetModel: AliasIdPair? = null
    @Expose @SerializedName("target_field") var targetField: AliasIdPair? = null
    @Expose @SerializedName("current_field") var currentField: AliasIdPair? = null
    /**
     * visible and count carry no Expose and are not externalized, so after readExternal they keep
     * their defaults.
     */
    var visible: Boolean = false

    var count: Int = 0

    override fun readExternal(input: ObjectInput?) {
        input ?: return
        id = input.readLong()
        name = input.readUTF()
        coId = input.readInt()
        viewId = input.readInt()
        viewName = input.readUTF()
        condition = input.readUTF()
        // Each pair is read back as an object, null included, matching writeObject in
        // writeExternal.
        targetModel = input.readObject() as AliasIdPair?
        targetField = input.readObject() as AliasIdPair?
        currentField = input.readObject() as AliasIdPair?
    }

    override fun writeExternal(out: ObjectOutput?) {
        out ?: return
        out.writeLong(id ?: 0)
        out.writeUTF(name ?: "")
        out.writeInt(coId ?: 0)
        out.writeInt(viewId ?: 0)
        out.writeUTF(viewName ?: "")
        out.writeUTF(condition ?: "")
        out.writeObject(targetModel)
        out.writeObject(targetField)
        out.writeObject(currentField)
    }
}
