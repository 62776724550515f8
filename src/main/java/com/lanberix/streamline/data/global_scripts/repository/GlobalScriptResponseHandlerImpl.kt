/*
 * Turns a server's global script response into a stored and returned GlobalScript. A success goes
 * to handleSuccessResponse, and every other state becomes a logged LCE.Error. For a success, the
 * stored hash for the server decides the path. A changed hash means the response is validated,
 * saved through the DAO and mapped, while an equal hash reads back the cached row.
 */
package com.lanberix.streamline.data.global_scripts.repository

import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptsDao
import com.lanberix.streamline.data.mapper.toDomain
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.repository.GlobalScript

internal class GlobalScriptResponseHandlerImpl(
    private val logger: Logger,
    private val globalScriptsDao: GlobalScriptsDao
): GlobalScriptResponseHandler {

    override suspend fun saveResponse(
        server: String,
        response: LCE<GlobalScriptResponse>
    ): LCE<GlobalScript> {
        return when (response) {
            is LCE.Success -> handleSuccessResponse(server, response.data)
            is LCE.Error -> {
                logger.toError(response.message)
                // A new Error is built because the incoming one is typed over
                // GlobalScriptResponse, not GlobalScript; message and type pass through unchanged.
                LCE.Error(response.message, response.type)
            }
            else -> {
                logger.toError("Wrong response from server")
                LCE.Error("Wrong response from server", ErrorType.UNKNOWN)
            }
        }
    }

    private suspend fun handleSuccessResponse(
        server: String,
        response: GlobalScriptResponse
    ): LCE<GlobalScript> {
        val hash = globalScriptsDao.getHash(server)
        // An equal hash skips both validation and the DAO write.
        if (hash != response.hash) {
            return if (isValid(response)) {
                val globalScript = saveRetrievedResponse(server, response)
                LCE.Success(globalScript)
            } else {
                logger.toError("Wrong response: $response from server")
                LCE.Error(
                    message = "Wrong response: $response from server",
                    type = ErrorType.UNKNOWN
                )
            }
        } else {
            logger.toDebug("GlobalScript for server: $server not changed")
            // If the hash matches but no row is stored, the caller gets an error instead of the
            // response data.
            globalScriptsDao.getByServer(server)?.let {
                return LCE.Success(it.toDomain())
            }
            return LCE.Error(
                message = "GlobalScript by server: $server not exists",
                type = ErrorType.UNKNOWN
            )
        }
    }

    /**
     * Only the hash's presence is checked; other fields are not.
     */
    private fun isValid(response: GlobalScriptResponse): Boolean = response.hash != null

    private suspend fun saveRetrievedResponse(
        server: String,
        response: GlobalScriptResponse
    ): GlobalScript {
        val globalScriptEntity = response.toEntity(server)
        globalScriptsDao.insertOrReplace(globalScriptEntity)
        // Null rules, or a rule with a null name, print as "empty".
        logger.toDebug("GlobalScript saved for server: $server with rules: [${globalScriptEntity.rules?.joinToString { it.name ?: "empty" } ?: "empty"}]")
        return globalScriptEntity.toDomain()
    }
}
