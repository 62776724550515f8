/*
 * Holds a job's server and script and converts them to and from JSON through a private two-field
 * mirror class.
 */
package com.lanberix.streamline.data.job

import com.google.gson.Gson
import com.google.gson.GsonBuilder

data class JsJobParams(
    var server: String,
    var script: String
) : JobParams {

    private data class SerializableParams(
        val server: String,
        val script: String
    )

    /**
     * Declared outside the constructor, so it is not part of equals, hashCode or toString.
     */
    val gson: Gson = GsonBuilder().create()

    override fun serialize(): String {
        return gson.toJson(
            SerializableParams(
                server = server,
                script = script
            )
        )
    }

    /**
     * Overwrites both fields of this instance in place instead of returning a new object.
     */
    override fun deserialize(serializedParams: String) {
        gson.fromJson(serializedParams, SerializableParams::class.java).let {
            server = it.server
            script = it.script
        }
    }
}
