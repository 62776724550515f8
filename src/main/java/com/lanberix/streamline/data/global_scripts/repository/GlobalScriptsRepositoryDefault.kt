/*
 * Keeps each server's global script in a local database and refreshes it from a remote API. `init`
 * must run before any other call: it takes the DAO from the database and builds the response
 * handler, and both are `lateinit`. `load` fetches the full script and passes it to that handler
 * to be saved. `loadUpdates` compares the remote hash with the stored one and calls `load` only
 * when they differ. Rule lookups read only the local store.
 */
package com.lanberix.streamline.data.global_scripts.repository

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.global_scripts.api.GlobalScriptsApi
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptRuleEntity
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptsDao
import com.lanberix.streamline.data.mapper.GlobalScriptRuleMapper
import com.lanberix.streamline.data.mapper.toDomain
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.repository.GlobalScript
import com.lanberix.streamline.domain.repository.GlobalScriptRule
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import kotlinx.coroutines.runBlocking

class GlobalScriptsRepositoryDefault(
    private val logger: Logger,
    private val globalScriptsApi: GlobalScriptsApi,
    private val databaseProvider: DatabaseProvider
) : GlobalScriptsRepository {
    companion object {
        const val DTO_TAG = "GlobalScript"
    }

    private lateinit var globalScriptsDao: GlobalScriptsDao
    private lateinit var globalScriptResponseHandler: GlobalScriptResponseHandler

    override fun init() {
        // The `!!` throws if the database is not available yet, so `init` fails rather than
        // leaving the DAO unset.
        globalScriptsDao = databaseProvider.getDatabase()!!.globalScriptsDao()
        globalScriptResponseHandler = GlobalScriptResponseHandlerImpl(
            logger,
            globalScriptsDao,
        )
    }

    override suspend fun isLocalExists(server: String): Boolean {
        val count = globalScriptsDao.countByServer(server)
        return count > 0
    }

    override suspend fun get(server: String): GlobalScript? {
        return globalScriptsDao.getByServer(server)?.toDomain()
    }

    override suspend fun load(server: String): LCE<GlobalScript> {
        val response = globalScriptsApi.get(server)
        return globalScriptResponseHandler.saveResponse(server, response)
    }

    override suspend fun loadUpdates(server: String): LCE<GlobalScript> {
        val response = globalScriptsApi.updates(server)
        // An error from the updates call is returned as is, with its message and type, and the
        // stored data is left untouched.
        if (response is LCE.Error) {
            return LCE.Error(response.message, response.type)
        }
        val globalScriptData = globalScriptsDao.getByServer(server)
        // A full reload happens when nothing is stored or the hashes differ. For example, stored
        // "a" and remote "a" return the local copy, while stored "a" and remote "b" call `load`.
        if (globalScriptData != null && globalScriptData.hash == response.data?.hash) {
            logger.toDebug("$DTO_TAG for $server has no updates")
            return LCE.Success(globalScriptData.toDomain())
        }
        return load(server)
    }

    override suspend fun getLocalRunnableRules(server: String): Array<GlobalScriptRule> {
        val rules = globalScriptsDao.getByServer(server)?.rules
        // A missing record or missing rules gives an empty array, never null.
        return rules?.filter { it.isRunnable() }
            ?.map { GlobalScriptRuleMapper.fromEntity(it) }
            ?.toTypedArray()
            ?: arrayOf()
    }

    private fun GlobalScriptRuleEntity.isRunnable(): Boolean {
        return this.active && !this.loadOnDemand
    }

    /**
     * Despite the name, `runBlocking` blocks the calling thread until the local lookup finishes.
     */
    override fun getRuleAsync(server: String, name: String): GlobalScriptRule? {
        return runBlocking {
            getRule(server, name)
        }
    }

    override suspend fun getRule(server: String, name: String): GlobalScriptRule? {
        return globalScriptsDao.getByServer(server)?.rules?.find { it.name == name }?.toDomain()
    }
}
