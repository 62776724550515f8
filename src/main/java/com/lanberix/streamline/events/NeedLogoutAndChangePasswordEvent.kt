package com.lanberix.streamline.events

import com.lanberix.common.bus.interfaces.EventThread
import com.lanberix.common.bus.interfaces.LanberixEvent

/**
 * Handled on the background thread and always written to the log.
 */
class NeedLogoutAndChangePasswordEvent(override val sender: Any) : LanberixEvent {
    override val thread: EventThread
        get() = EventThread.BG

    override val description: String
        get() = "Need logout and change password"

    override fun printToLog(): Boolean {
        return true
    }
}
