/*
 * Immutable record of a position: latitude, longitude, accuracy and report time as text.
 */
package com.lanberix.streamline.co_js.wrapper

data class UserGPSData(
    val p_lat: Double,
    val p_lon: Double,
    val accuracy: Float,
    val reported_at: String
)
