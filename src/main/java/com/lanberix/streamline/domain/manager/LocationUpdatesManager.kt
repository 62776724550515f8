/*
 * Restarts location listening, optionally with a coordinate age and tracking distance, or stops
 * it.
 */
package com.lanberix.streamline.domain.manager

interface LocationUpdatesManager {
    fun restartListenLocationUpdates()

    fun restartListenLocationUpdates(coordinatesAgeSeconds: Int, trackingDistance: Int)

    fun stopListenLocationUpdates()
}
