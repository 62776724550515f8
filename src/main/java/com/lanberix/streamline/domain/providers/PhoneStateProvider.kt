package com.lanberix.streamline.domain.providers

interface PhoneStateProvider {
    /**
     * Obtain the connected cell ID
     */
    fun getCell(): String

    /**
     * Fetches the current/most recent Signal Strength
     */
    fun getSignalStrength(): Int

    /**
     * Checked separately from isAGpsOn; a caller needing either state must call both.
     */
    fun isGpsOn(): Boolean

    fun isAGpsOn(): Boolean
}
