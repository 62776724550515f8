/*
 * Creates an action executor for the given server string.
 */
package com.lanberix.streamline.co.delegates

interface ActionExecutorFactory {
    fun create(server: String): CustomActionExecutor
}
