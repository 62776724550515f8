/*
 * Location reading with coordinates, accuracy, cell, rssi, time and provider.
 */
package com.lanberix.streamline.domain.entity.serialized

data class Position(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val cell: String,
    val rssi: Int,
    val time: Long,
    val provider: String = ""
) {
    /**
     * Also true for any position at exactly 0.0, 0.0, whatever its other fields.
     */
    fun isEmpty(): Boolean =
        (this == EMPTY || (latitude == 0.0 && longitude == 0.0))

    companion object {
        val EMPTY = Position(0.0, 0.0, 0.0, 0f, "", 0, 0)
    }
}
