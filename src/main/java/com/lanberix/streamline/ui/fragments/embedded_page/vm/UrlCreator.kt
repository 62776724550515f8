/*
 * Contract for building a URL string from view arguments, suspending while it works.
 */
package com.lanberix.streamline.ui.fragments.embedded_page.vm

interface UrlCreator {
    suspend fun create(viewArgs: ViewArgs): String
}
