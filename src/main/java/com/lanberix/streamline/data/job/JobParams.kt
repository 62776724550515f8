/*
 * Params turn into a string for request input and are restored in place.
 */
package com.lanberix.streamline.data.job

interface JobParams {
    fun serialize(): String
    fun deserialize(serializedParams: String)
}
