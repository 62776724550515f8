/*
 * Pairs an id with a count for Gson, externalized as two ints.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

data class CustomFlexibleDynamicCount(
    @Expose var id: Int,
    @Expose var count: Int
) : Externalizable {
    /**
     * Externalization needs this no-arg constructor; readExternal then sets id and count in the
     * order they were written.
     */
    constructor() : this(0, 0)

    override fun readExternal(input: ObjectInput?) {
        input ?: return
        id = input.readInt()
        count = input.readInt()
    }

    override fun writeExternal(out: ObjectOutput?) {
        out ?: return
        out.writeInt(id)
        out.writeInt(count)
    }
}
