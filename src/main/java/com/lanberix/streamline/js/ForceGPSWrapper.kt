/*
 * Contract for requesting a possibly null GPS result, plus a separate release call.
 */
package com.lanberix.streamline.js

interface ForceGPSWrapper {
    fun forceGPS(gpsUpdateTime: Int, gpsDistance: Int, accuracy: Int, searchTime: Int, canManual: Boolean): JSAccurateGPSResult?
    fun release()
}
