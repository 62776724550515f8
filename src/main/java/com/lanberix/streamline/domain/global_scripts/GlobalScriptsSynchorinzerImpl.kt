/*
 * Keeps a server's global scripts current. sync first checks connectivity, then does a full load
 * when nothing is stored locally and otherwise requests only updates. It logs the start, each
 * failure and a successful update. syncAsync runs the same sync for callers that cannot suspend.
 */
package com.lanberix.streamline.domain.global_scripts

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import kotlinx.coroutines.runBlocking

class GlobalScriptsSynchorinzerImpl(
    private val logger: Logger,
    private val networkManager: NetworkManager,
    private val globalScriptsRepository: GlobalScriptsRepository
) : GlobalScriptsSynchronizer {

    override fun syncAsync(server: String) {
        // runBlocking holds the calling thread until sync returns.
        runBlocking { sync(server) }
    }

    override suspend fun sync(server: String) {
        logger.toDebug("Start GlobalScripts sync for $server")
        if (!networkManager.isInternetAvailable) {
            logger.toError("GlobalScript sync for $server failed. Internet is not available")
            return
        }
        val isLocalExists = globalScriptsRepository.isLocalExists(server)
        if (!isLocalExists) {
            logger.toDebug("GlobalScript for $server doesn't exists")
            // With no local copy, a full load takes the place of the update check, and the method
            // returns before the finish message is logged.
            globalScriptsRepository.load(server)
            return
        }
        val loadResult = globalScriptsRepository.loadUpdates(server)
        // Only an LCE.Error result counts as failure here; any other result reaches the success
        // log.
        if (loadResult is LCE.Error) {
            logger.toError("GlobalScript sync for $server failed. ${loadResult.message }")
            return
        }
        logger.toDebug("Finish GlobalScripts sync for $server success")
    }
}
