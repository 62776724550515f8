/*
 * Defines a contract that returns a forced GPS result, or null, from update time, distance,
 * accuracy and search-time settings, plus a release call.
 */
package com.lanberix.streamline.js.wrapper

import com.lanberix.streamline.js.JSAccurateGPSResult

interface ForceGPSWrapper {
    fun forceGPS(
        gpsUpdateTime: Int,
        gpsDistance: Int,
        accuracy: Int,
        searchTime: Int,
        canManual: Boolean
    ): JSAccurateGPSResult?

    fun release()
}
