/*
 * An event asking for logout and a password change; it is delivered on the background thread, and
 * its description is always written to the log.
 */
package com.lanberix.streamline.events

import com.lanberix.common.bus.interfaces.EventThread
import com.lanberix.common.bus.interfaces.LanberixEvent

class NeedLogoutAndChangePasswordEvent(private val sender: Any) : LanberixEvent {
    override fun getSender(): Any = sender

    override fun getThread(): EventThread = EventThread.BG

    override fun getDescription(): String = "Need logout and change password"

    override fun printToLog(): Boolean {
        return true
    }
}
