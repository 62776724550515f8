/*
 * Fetches the local runnable rules for the environment's server and compiles each rule's script
 * into that same environment. The suspending execute does the work, and the async and blocking
 * entry points wrap it and log any Exception instead of rethrowing it.
 */
package com.lanberix.streamline.domain.global_scripts

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository

import kotlin.ReplaceWith

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GlobalScriptExecutorImpl(
    private val logger: Logger,
    private val globalScriptsRepository: GlobalScriptsRepository
) : GlobalScriptExecutor {

    @Deprecated("from .java usage", ReplaceWith("suspend fun execute()"))
    override fun executeAsync(environment: JSEnvironment) {
        // A new IO scope is made on each call, so nothing waits for the scripts to finish and no
        // caller can cancel them.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                execute(environment)
            } catch (e: Exception) {
                logger.toDebug("Error executing GlobalScript: ${e.message}")
            }
        }
    }

    /**
     * Blocks the calling thread until every script has compiled or one throws.
     */
    @Throws(InterruptedException::class) override fun executeSync(environment: JSEnvironment): Unit = runBlocking {
        try {
            execute(environment)
        } catch (e: Exception) {
            logger.toDebug("Error executing GlobalScript: ${e.message}")
        }
    }

    override suspend fun execute(environment: JSEnvironment) {
        globalScriptsRepository.getLocalRunnableRules(environment.getServer()).run {
            if (isEmpty()) return
            forEach {
                environment.compileScript(it.script)
            }
        }
    }
}
