/*
 * Holds global scripts per server: checks for and reads a local copy, lists its runnable rules,
 * finds a rule by name, and loads the full script or its updates wrapped in LCE.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.base.LCE

interface GlobalScriptsRepository {
    fun init()

    suspend fun isLocalExists(server: String): Boolean
    suspend fun getLocalRunnableRules(server: String): Array<GlobalScriptRule>
    suspend fun get(server: String): GlobalScript?

    suspend fun getRule(server: String, name: String): GlobalScriptRule?

    @Deprecated("from .java usage", ReplaceWith("suspend fun getRule()"))
    fun getRuleAsync(server: String, name: String): GlobalScriptRule?

    suspend fun load(server: String): LCE<GlobalScript?>
    suspend fun loadUpdates(server: String): LCE<GlobalScript?>
}
