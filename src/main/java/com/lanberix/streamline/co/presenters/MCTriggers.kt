/*
 * Lists the volume-key trigger combinations, each with a description string, plus an UNKNOWN
 * entry.
 */
package com.lanberix.streamline.co.presenters

enum class MCTriggers(val description: String) {
    VOLUME_DOWN("mc_trigger_vol_down"),
    VOLUME_UP("mc_trigger_vol_up"),
    VOLUME_UP_DOWN("mc_trigger_vol_updown"),
    UNKNOWN("unknown")
}
