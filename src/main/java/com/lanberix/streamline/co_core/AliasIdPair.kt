/*
 * Alias and id pair for Gson, externalized as an int then a UTF string.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

class AliasIdPair: Externalizable {
    @Expose var alias: String? = null
    @Expose var id: Int? = null

    override fun readExternal(input: ObjectInput?) {
        input ?: return
        id = input.readInt()
        alias = input.readUTF()
    }

    override fun writeExternal(out: ObjectOutput?) {
        out ?: return
        // Nulls are written as 0 and an empty string, and read back as those values.
        out.writeInt(id ?: 0)
        out.writeUTF(alias ?: "")
    }

}
