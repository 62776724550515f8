/*
 * Contract for running global scripts in a JS environment three ways: fire-and-forget, blocking
 * the caller, or as a suspending call.
 */
package com.lanberix.streamline.domain.global_scripts

import com.lanberix.streamline.domain.js.JSEnvironment

import kotlin.ReplaceWith

interface GlobalScriptExecutor {
    @Deprecated("from .java usage", ReplaceWith("suspend fun execute()"))
    fun executeAsync(environment: JSEnvironment)
    @Throws(InterruptedException::class)
    fun executeSync(environment: JSEnvironment)
    suspend fun execute(environment: JSEnvironment)
}
