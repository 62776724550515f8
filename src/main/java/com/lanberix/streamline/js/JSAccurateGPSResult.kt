/*
 * Mutable GPS result with coordinates, manual coordinates, accuracy and message; the helper
 * methods set status to one of three fixed strings, and @Expose marks fields for Gson
 * serialization.
 */
package com.lanberix.streamline.js

import com.google.gson.annotations.Expose

data class JSAccurateGPSResult(
    @Expose var accuracy: Float? = null,
    @Expose var p_lat: Double? = null,
    @Expose var p_lon: Double? = null,
    @Expose var status: String = "",
    @Expose var p_lat_manual: Double? = null,
    @Expose var p_lon_manual: Double? = null,
    @Expose var message: String? = null
) {
    /**
     * Resets every field to its constructor default so one instance can be reused.
     */
    fun clear() {
        accuracy = null
        p_lat = null
        p_lon = null
        status = ""
        p_lat_manual = null
        p_lon_manual = null
        message = null
    }

    fun setCanceled() {
        status = "canceled"
    }

    fun setSuccess() {
        status = "success"
    }

    fun setFail() {
        status = "fail"
    }
}
