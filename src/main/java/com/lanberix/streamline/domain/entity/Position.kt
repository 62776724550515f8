package com.lanberix.streamline.domain.entity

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
    companion object {
        /**
         * isEmpty also checks coordinates, so a real fix at exactly 0.0, 0.0 with altitude 50.0
         * counts as empty.
         */
        val EMPTY = Position(0.0, 0.0, 0.0, 0.0f, "", 0, 0)
    }

    /**
     * Check if this position is considered empty (equal to EMPTY, or at latitude and longitude zero).
     */
    fun isEmpty(): Boolean = this == EMPTY || (latitude == 0.0 && longitude == 0.0)
}
