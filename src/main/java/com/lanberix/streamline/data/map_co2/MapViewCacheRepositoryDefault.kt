/*
 * Serves map-view GeoJSON from an in-memory map keyed by server, view, record and embedded model
 * id. Whole-view entries use NO_RECORD in both record fields. load checks connectivity, builds
 * request params from the locally stored view, calls the API, stores the returned text with the
 * device time and the parsed expiry, and then syncs the records its features point to. When
 * offline or on an API error, the entry kept under the same key is returned instead. The update
 * methods overwrite entries with no expiry. Entries last only as long as this instance.
 */
package com.lanberix.streamline.data.map_co2

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanberix.streamline.data.map_co2.api.ViewCacheApi
import com.lanberix.streamline.data.map_co2.api.ViewCacheEmbeddedTo
import com.lanberix.streamline.data.map_co2.api.ViewCacheRequestParams
import com.lanberix.streamline.data.map_co2.api.ViewCacheResponse
import com.lanberix.streamline.data.map_co2.api.ViewCacheView
import com.lanberix.streamline.data.net.converter.DateConverter
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.repository.MapViewCacheRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import java.text.ParseException
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of the server-built GeoJSON of CO2 map views (custom_instances/views/cache). Online, the
 * cache is fetched and kept; offline, the last kept copy is served. The value is the GeoJSON text
 * and whether the server's expiry date has passed.
 */
class MapViewCacheRepositoryDefault(
    private val recordsRepository: RecordsRepository,
    private val modelsRepository: ModelsRepository,
    private val modelResourcesRepository: ModelResourcesRepository,
    private val logger: Logger,
    private val deviceService: DeviceService,
    private val networkManager: NetworkManager,
    private val api: ViewCacheApi,
) : MapViewCacheRepository {

    /**
     * Prefix for log messages.
     */
    private val TAG = MapViewCacheRepositoryDefault::class.qualifiedName

    /**
     * coId is not part of the key. For example, getCache(s, 5, 7) and updateCache(s, 7, json) both
     * use Key(s, 7, 0, 0).
     */
    private data class Key(val server: String, val viewId: Int, val recordId: Int, val embeddedCoId: Int)

    /**
     * syncTime is the device time in milliseconds when the entry was stored. A null expiryTime
     * never reads as expired.
     */
    private data class Entry(val json: String, val syncTime: Long, val expiryTime: Long?)

    /**
     * A concurrent map, so coroutines reading and writing at the same time share it without extra
     * locking.
     */
    private val cache = ConcurrentHashMap<Key, Entry>()

    override suspend fun getCache(server: String, coId: Int, viewId: Int): LCE<Pair<String, Boolean>> =
        load(server, coId, viewId, Key(server, viewId, NO_RECORD, NO_RECORD), null)

    override suspend fun getCacheByRecord(
        server: String, coId: Int, viewId: Int, recordId: Int, embeddedCoId: Int
    ): LCE<Pair<String, Boolean>> {
        /**
         * The request names the embedding model by its alias. A missing model (the !! throws) or a
         * failed lookup becomes an UNKNOWN error before any request is sent.
         */
        val embeddedTo = try {
            ViewCacheEmbeddedTo(modelsRepository.getModel(embeddedCoId, server)!!.alias, recordId)
        } catch (e: Exception) {
            logger.toError("$TAG model $embeddedCoId not found: ${e.message}")
            return LCE.Error(e.message ?: "Model $embeddedCoId not found", ErrorType.UNKNOWN)
        }
        return load(server, coId, viewId, Key(server, viewId, recordId, embeddedCoId), embeddedTo)
    }

    /**
     * Stored with a null expiry, so isExpired reports false for this entry.
     */
    override suspend fun updateCache(server: String, viewId: Int, jsonString: String) {
        put(Key(server, viewId, NO_RECORD, NO_RECORD), jsonString, null)
    }

    override suspend fun updateCacheByRecord(
        server: String, viewId: Int, recordId: Int, embeddedCoId: Int, jsonString: String
    ) {
        put(Key(server, viewId, recordId, embeddedCoId), jsonString, null)
    }

    override suspend fun getCacheSyncTime(
        server: String, coId: Int, viewId: Int, recordId: Int, embeddedCoId: Int
    ): Long? {
        // A recordId of 0 or less selects the whole-view key and ignores embeddedCoId, so recordId
        // -1 reads Key(server, viewId, 0, 0).
        val key = if (recordId > 0) Key(server, viewId, recordId, embeddedCoId)
        else Key(server, viewId, NO_RECORD, NO_RECORD)
        // Null when nothing is stored under the key.
        return cache[key]?.syncTime
    }

    private suspend fun load(
        server: String,
        coId: Int,
        viewId: Int,
        key: Key,
        embeddedTo: ViewCacheEmbeddedTo?
    ): LCE<Pair<String, Boolean>> {
        // When offline, no request is made: the stored copy is used, or a NO_CONNECTION error if
        // there is none.
        if (!networkManager.isInternetAvailable) {
            return fromStored(key) ?: LCE.Error("No cached data for view $viewId", ErrorType.NO_CONNECTION)
        }
        val params = try {
            // A view missing locally throws here and is turned into an UNKNOWN error. The view
            // type goes out as its enum name in lower case.
            val view = modelResourcesRepository.getView(viewId, coId, server)!!
            ViewCacheRequestParams(
                modelId = coId,
                embeddedTo = embeddedTo,
                appearanceId = view.appearanceId,
                view = ViewCacheView(view.alias, view.id, view.type.name.lowercase())
            )
        } catch (e: Exception) {
            logger.toError("$TAG view $viewId of model $coId not found: ${e.message}")
            return LCE.Error(e.message ?: "View $viewId not found", ErrorType.UNKNOWN)
        }
        // On success, the entry is stored and the result built first. Through also, the record
        // sync then finishes before load returns. Any other LCE state falls back to the stored
        // copy or Empty.
        return when (val response = api.getViewCache(server, params)) {
            is LCE.Success -> fromResponse(key, response.data).also { syncFeatureRecords(server, response.data.data) }
            is LCE.Error -> {
                logger.toError("$TAG view cache error: ${response.message}")
                // A failed request falls back to the copy kept earlier, if any.
                fromStored(key) ?: LCE.Error(response.message, response.type)
            }
            else -> fromStored(key) ?: LCE.Empty
        }
    }

    private fun fromResponse(key: Key, response: ViewCacheResponse): LCE<Pair<String, Boolean>> {
        // A not-ready reply returns NOT_READY even if an older copy is stored, and it stores
        // nothing.
        if (response.noCache == true) {
            return LCE.Error("Cache for view ${key.viewId} is not ready", ErrorType.NOT_READY)
        }
        // A reply with no data returns Empty and leaves the earlier entry in place.
        val data = response.data ?: return LCE.Empty
        // A missing or unparseable expiry leaves null, so the entry never expires.
        val expiryTime = response.expiryDate?.let { parseDate(it) }
        val entry = put(key, data, expiryTime)
        // The entry is checked right away, so a server expiry already in the past returns true.
        return LCE.Success(Pair(entry.json, isExpired(entry)))
    }

    /**
     * A feature names its record by "p-model" and "id" (as GeoJsonImpl reads them for a tap); the popup form reads
     * that record from the local DB, so those records are brought there. Records with an offline edit are kept.
     */
    private suspend fun syncFeatureRecords(server: String, json: String?) {
        // Takes the properties object of each feature, keeps those with both keys and groups ids
        // by model. For example, (3,10), (3,11), (4,20) gives {3:[10,11], 4:[20]} and two
        // syncRecords calls. Models unknown locally are skipped.
        JsonParser.parseString(json ?: return).asJsonObject.getAsJsonArray("features")
            ?.mapNotNull { it.asJsonObject["properties"] as? JsonObject }
            ?.filter { it.has("p-model") && it.has("id") }
            ?.groupBy({ it["p-model"].asInt }, { it["id"].asInt })
            ?.forEach { (modelId, ids) ->
                val model = modelsRepository.getModel(modelId, server) ?: return@forEach
                // Records absent locally (get gives null) are synced, and only those with a
                // pending offlineEdit are left out.
                recordsRepository.syncRecords(
                    ids.filter { recordsRepository.get(it, modelId, server, RecordParts.HEADER)?.offlineEdit == null }, model, server
                )
            }
    }

    private fun fromStored(key: Key): LCE<Pair<String, Boolean>>? =
        cache[key]?.let { LCE.Success(Pair(it.json, isExpired(it))) }

    private fun put(key: Key, json: String, expiryTime: Long?): Entry {
        // syncTime uses the device's real date, not a server time.
        val entry = Entry(json, deviceService.getCurrentRealDate().time, expiryTime)
        cache[key] = entry
        return entry
    }

    private fun isExpired(entry: Entry): Boolean =
        entry.expiryTime?.let { it < deviceService.getCurrentRealDate().time } ?: false

    private fun parseDate(value: String): Long? = try {
        // "UTC" is rewritten to the numeric offset "+0000" before the DateConverter format parses
        // it. A ParseException logs a warning and gives null.
        DateConverter.makeDateTimeFormat().parse(value.replace("UTC", "+0000"))?.time
    } catch (e: ParseException) {
        logger.toWarn("$TAG wrong expiry date: $value")
        null
    }

    private companion object {
        /**
         * 0 marks "no record" in both record fields of Key.
         */
        const val NO_RECORD = 0
    }
}
