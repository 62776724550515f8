/*
 * Runs per host: sync() brackets each host with in-progress and completed status events and
 * catches its errors, so one failing host does not stop the others. syncServer reads every record
 * of the custom sync model, turns each into a CSyncScope through getValue and parseIds, then sends
 * full scopes, grouped by model, to the full-scope synchronizer and by-ids scopes to syncByIds.
 * syncByIds compares local record times with the times the server returns and fetches only the
 * stale records. Providers and the event bus are resolved from DependencyInjector when the
 * instance is created.
 */
package com.lanberix.streamline.co.delegates

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.common.utils.apache.CollectionUtils
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co_core.COPredicates
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.CSyncScope
import com.lanberix.streamline.co_core.ext.CSyncScopeType
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.entity.Resource
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.events.ResourceUpdateStatusEvent
import com.lanberix.streamline.net.NetworkManagerImpl

/**
 * Custom sync: the records of the "mc_custom_sync" model (synced like any other model) name the
 * records the device must hold. Each record is one scope: the model id (co_id), the sync type
 * ("full" or "by_ids"; empty counts as by_ids), the record ids for a by_ids scope (a JSON array or
 * a comma list) and the attachments flag. A full scope downloads the model's record archives;
 * a by_ids scope asks the server for the records' times and fetches only those missing locally
 * or older than on the server. Posts the CO_RECORDS_CUSTOM_SYNC status for every host.
 */
class CustomSyncExecutorImpl : CustomSyncExecutor {

    private val log: Logger = LoggerFactory.getLogger(CustomSyncExecutorImpl::class.java)
    private val multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
    private val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
    private val instanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
    private val eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java)
    private val networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)
    /**
     * Created on first use, so a run without full scopes never builds it.
     */
    private val fullScopeSynchronizer: FullScopeInstancesSynchronizer by lazy { FullScopeInstancesSynchronizerDefault() }

    override fun sync() {
        for (server in multiServerProvider.allAvailableHosts) {
            try {
                // The finally block posts SYNC_COMPLETED even when the host throws or returns
                // early, for example when offline, so each in-progress event is always followed by
                // a completed one.
                notifyStatusChanged(server, SyncStatus.SYNC_IN_PROGRESS)
                syncServer(server)
            } catch (e: Exception) {
                log.toError("Custom sync exception for $server")
                log.toError(e)
            } finally {
                notifyStatusChanged(server, SyncStatus.SYNC_COMPLETED)
            }
        }
    }

    private fun syncServer(server: String) {
        if (!networkManager.isInternetAvailable) return
        // Null when the host has no custom sync model; that host then ends quietly.
        val syncCO = getCustomSyncCO(server) ?: return
        // Records are loaded with their DYNAMICS parts, which hold the field values getValue
        // reads; records without a usable model id are dropped by toScope.
        val scopes = instanceProvider.getAllInstances(server, syncCO.id, RecordParts.DYNAMICS)
            .mapNotNull { toScope(server, syncCO, it) }
        if (scopes.isEmpty()) return
        log.toDebug("Custom sync for $server, scopes: ${scopes.size}")

        val fullScopes = scopes.filter { COPredicates.syncScopeWithFullType().evaluate(it) }
        // Scopes are merged per model: two full scopes for model 5 lead to one synchronizer call
        // carrying both.
        for ((coId, coScopes) in fullScopes.groupBy { it.coId }) {
            // A model id that is unknown on this host is logged and skipped; the other models
            // still sync.
            val co = getCustomBy(server, coId) ?: continue
            fullScopeSynchronizer.sync(server, co, coScopes)
        }

        // A scope whose ids parsed to nothing, for example "[]" or "x", is skipped here even if
        // its type qualifies.
        val idsScopes = scopes.filter {
            COPredicates.syncScopeWithIdsTypeOrNull().evaluate(it) && !it.ids.isNullOrEmpty()
        }
        if (idsScopes.isNotEmpty()) syncByIds(server, idsScopes)
    }

    /**
     * One sync call per model, only for the records missing locally or older than the server's.
     */
    @Throws(StatusException::class)
    private fun syncByIds(server: String, scopes: List<CSyncScope>) {
        // Each hash holds one model id with the server's id and time pairs for the requested
        // records.
        for (hash in instanceProvider.getInstancesHashes(server, scopes)) {
            val staleIds = ArrayList<Int>()
            for (item in hash.ids ?: emptyList()) {
                val instance = instanceProvider.getInstance(server, hash.coId, item.id)
                // A record is stale when it is missing locally or its local time is strictly
                // older: local 100 against server 120 is fetched, while equal times of 120 are
                // skipped.
                if (instance == null || instance.time < item.time) staleIds.add(item.id)
            }
            // One sync call per model, carrying only the stale ids; a model with none makes no
            // call.
            if (staleIds.isNotEmpty()) {
                log.toDebug("Custom sync of ${staleIds.size} records of CO ${hash.coId}")
                instanceProvider.syncInstancesFor(server, staleIds, hash.coId)
            }
        }
    }

    private fun toScope(server: String, syncCO: CustomObject, record: CustomInstance): CSyncScope? {
        // The value is trimmed before parsing: " 12 " gives 12, while "abc" or a missing field
        // gives null, and the record is dropped with an error log.
        val coId = getValue(syncCO, record, KEY_CO_ID)?.trim()?.toIntOrNull()
        if (coId == null) {
            log.toError("Custom sync record ${record.ciID} on $server has no model id")
            return null
        }
        return CSyncScope().apply {
            this.coId = coId
            // Matching ignores case and surrounding spaces: " FULL" gives FULL; any other text,
            // including empty or missing, gives null.
            syncType = when (getValue(syncCO, record, KEY_SYNC_TYPE)?.trim()?.lowercase()) {
                "full" -> CSyncScopeType.FULL
                "by_ids" -> CSyncScopeType.BY_IDS
                else -> null
            }
            ids = parseIds(getValue(syncCO, record, KEY_IDS))
            // Only "true" or "1", after trimming and lowercasing, counts as set; a missing field
            // reaches let as null and gives false.
            attachments = getValue(syncCO, record, KEY_ATTACHMENTS)?.trim()?.lowercase()
                .let { it == "true" || it == "1" }
        }
    }

    /**
     * "[3,7]", "3, 7" and "3" all give the ids; text that is not a number is skipped.
     */
    private fun parseIds(raw: String?): ArrayList<Int>? {
        if (raw.isNullOrBlank()) return null
        // Only one leading "[" and one trailing "]" are removed before splitting: "[3, \"7\", x]"
        // becomes 3 and 7, since the quotes are stripped and "x" is dropped. Blank input gives
        // null rather than an empty list.
        return raw.trim().removePrefix("[").removeSuffix("]").split(",")
            .mapNotNullTo(ArrayList()) { it.trim().trim('"', '\'').toIntOrNull() }
    }

    private fun getValue(co: CustomObject, record: CustomInstance, alias: String): String? {
        // The field is looked up on the model by its alias, then matched by field id among the
        // record's values; a missing field or missing value both give null.
        val field = co.getCopyCustomFieldBy(alias) ?: return null
        val parameter = CollectionUtils.find(record.fillParameters, COPredicates.dynamicById(field.id))
        return parameter?.value
    }

    private fun getCustomSyncCO(server: String): CustomObject? {
        return try {
            // A NoSuchElementException from the lookup means the host has no such model; any other
            // exception reaches the catch in sync().
            coProvider.getCustomBy(CUSTOM_SYNC_MODEL_ALIAS, server)
        } catch (e: NoSuchElementException) {
            log.toDebug("No custom sync model on $server")
            null
        }
    }

    private fun getCustomBy(server: String, coId: Int): CustomObject? {
        return try {
            coProvider.getCustomBy(coId, server)
        } catch (e: NoSuchElementException) {
            log.toError("Custom sync: CO $coId not found on $server")
            null
        }
    }

    private fun notifyStatusChanged(host: String, status: SyncStatus) {
        // One event per call, for the given host and the custom sync resource.
        val resourceUpdateStatus = ResourceUpdateStatus(host, Resource.CO_RECORDS_CUSTOM_SYNC, status)
        eventBus.post(ResourceUpdateStatusEvent(this, resourceUpdateStatus))
    }

    companion object {
        /**
         * Field and model aliases are matched exactly as written here.
         */
        private const val CUSTOM_SYNC_MODEL_ALIAS = "mc_custom_sync"
        private const val KEY_CO_ID = "co_id"
        private const val KEY_SYNC_TYPE = "sync_type"
        private const val KEY_IDS = "ids"
        private const val KEY_ATTACHMENTS = "attachments"
    }
}
