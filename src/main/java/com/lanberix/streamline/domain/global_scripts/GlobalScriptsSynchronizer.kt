/*
 * Declares global script synchronization per server, with a blocking entry point and a suspending
 * one.
 */
package com.lanberix.streamline.domain.global_scripts

interface GlobalScriptsSynchronizer {
    @Deprecated("from .java usage", ReplaceWith("suspend fun sync()"))
    fun syncAsync(server: String)
    suspend fun sync(server: String)
}
