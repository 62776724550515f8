/*
 * Syncs global actions from a server, then finds one by alias or lists them all for a server.
 */
package com.lanberix.streamline.co.providers

import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.core.exception.StatusException

interface GlobalActionProvider {
    @Throws(StatusException::class)
    fun syncGlobalActions(server: String?)

    fun getGlobalActionBy(server: String, alias: String): CustomAction?

    fun getAll(server: String): List<CustomAction>
}
