/*
 * Holds one GPS reading: position, accuracy and report time as text.
 */
package com.lanberix.streamline.co_js

data class UserGPSData (
    val p_lat: Double,
    val p_lon: Double,
    val accuracy: Float,
    val reported_at: String
)
