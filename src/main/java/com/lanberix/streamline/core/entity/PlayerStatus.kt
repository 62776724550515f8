/*
 * Enumerates player states, each paired with a lowercase description string.
 */
package com.lanberix.streamline.core.entity

enum class PlayerStatus(val description: String) {
    PAUSED("paused"),
    PLAYING("playing"),
    STOPPED("stopped")
}
