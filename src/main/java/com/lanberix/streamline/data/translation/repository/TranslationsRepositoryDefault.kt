/*
 * Keeps per-model translations for a server in a local database and refreshes them from a remote
 * API that returns LCE results. Every database access goes through getDao, which may return null;
 * reads then fall back to false or null, and writes are skipped. Change detection compares remote
 * hashes with stored ones. sync fetches one model's translations, stores each item, and then
 * records that model's hash. saveBatch writes many models' translations and hashes in two bulk
 * calls, and network errors are logged and passed on, while Done, Empty or malformed payloads
 * become a generic unknown error.
 */
package com.lanberix.streamline.data.translation.repository

import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.mapper.toDomain
import com.lanberix.streamline.data.translation.api.TranslationHashResponseItem
import com.lanberix.streamline.data.translation.api.TranslationsApi
import com.lanberix.streamline.data.translation.api.TranslationsRequestParams
import com.lanberix.streamline.data.translation.api.TranslationsResponse
import com.lanberix.streamline.data.translation.db.TranslationEntity
import com.lanberix.streamline.data.translation.db.TranslationHashEntity
import com.lanberix.streamline.data.translation.db.TranslationsDao
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.entity.ModelTranslationsHolder
import com.lanberix.streamline.domain.entity.Translation
import com.lanberix.streamline.domain.repository.TranslationsRepository

/**
 * Default implementation of [TranslationsRepository]
 */
internal class TranslationsRepositoryDefault(
    private val logger: Logger,
    private val translationsApi: TranslationsApi,
    private val databaseProvider: DatabaseProvider
) : TranslationsRepository {

    /**
     * Without a database, this reports false rather than failing.
     */
    override suspend fun exists(server: String, modelId: Int, name: String): Boolean {
        return getDao()?.exists(server, modelId, name) ?: false
    }

    /**
     * The inner try catches a failed mapping and the outer one catches DAO failures. Both log and
     * return null, so a missing row and a failed read or mapping look the same to callers.
     */
    override suspend fun get(server: String, modelId: Int, name: String): Translation? {
        try {
            val dao = getDao() ?: return null
            val entity = dao.get(server, modelId, name) ?: return null

            return try {
                entity.toDomain()
            } catch (e: Exception) {
                logger.toError(e)
                null
            }
        } catch (e: Exception) {
            logger.toError(e)
            return null
        }
    }

    override suspend fun getModelsWithChangedTranslations(server: String): LCE<List<Int>> {
        val response: LCE<List<TranslationHashResponseItem>> = translationsApi.translationsUpdates(server)
        return handleTranslationsUpdatesResponse(server, response)
    }

    private suspend fun handleTranslationsUpdatesResponse(
        server: String,
        response: LCE<List<TranslationHashResponseItem>>
    ): LCE<List<Int>> {
        return when (response) {
            is LCE.Success -> {
                // A Success with null data is treated as a malformed response.
                val items = response.data
                    ?: return wrongResponseError()

                // If there is no database, oldTranslationHashes is null, find yields null, and
                // every item with a non-empty hash counts as changed. Example: remote (1,"a"),
                // (2,"b"), (3,"") against stored (1,"a") gives [2].
                val oldTranslationHashes = getDao()?.getAll(server)
                items
                    .filter { !it.hash.isNullOrEmpty() }
                    .filterNot { item ->
                        oldTranslationHashes?.find { modelHash ->
                            modelHash.modelId == item.modelId && modelHash.hash == item.hash
                        } != null
                    }
                    .map { it.modelId }
                    .let {
                        LCE.Success(it)
                    }
            }

            is LCE.Error -> {
                logger.toError(response.message)
                LCE.Error(response.message, response.type)
            }

            LCE.Done, LCE.Empty -> {
                wrongResponseError()
            }
        }
    }

    override suspend fun getTranslationsArchiveLink(server: String): LCE<String> {
        return when (val response = translationsApi.translationsArchive(server)) {
            is LCE.Success -> {
                (response.data.link ?: "").let {
                    LCE.Success(it)
                }
            }

            is LCE.Error -> {
                logger.toError(response.message)
                LCE.Error(response.message, response.type)
            }

            LCE.Done, LCE.Empty -> {
                wrongResponseError()
            }
        }
    }

    private suspend fun handleTranslationsResponse(
        server: String,
        modelId: Int,
        response: LCE<TranslationsResponse>
    ): LCE<List<Translation>> {
        return when (response) {
            is LCE.Success -> handleSuccessResponse(server, modelId, response.data)
            is LCE.Error -> {
                logger.toError(response.message)
                LCE.Error(response.message, response.type)
            }

            LCE.Done, LCE.Empty -> {
                wrongResponseError()
            }
        }
    }

    private suspend fun handleSuccessResponse(
        server: String,
        modelId: Int,
        data: TranslationsResponse
    ): LCE<List<Translation>> {
        // isValid needs both hash and items to be non-null. An empty items list still passes, so
        // the result is an empty Success and the hash is still stored.
        return if (!data.isValid()) {
            wrongResponseError()
        } else {
            LCE.Success(saveRetrievedReport(server, modelId, data))
        }
    }

    private fun TranslationsResponse?.isValid(): Boolean {
        return this != null &&
        this.hash != null &&
        this.items != null
    }

    private suspend fun saveRetrievedReport(
        server: String,
        modelId: Int,
        response: TranslationsResponse
    ): List<Translation> {
        // Entities are written one at a time, and the hash is stored only after all of them. If an
        // insert throws, the old hash stays, so the change check can report this model again.
        return fromResponse(server, modelId, response)
            .map { insertOrUpdate(it).toDomain() }
            .also {
                getDao()?.insertOrReplace(
                    TranslationHashEntity(server, modelId, response.hash ?: "")
                )
            }
    }

    /**
     * Passes modelId in the request params and hands the response to handleTranslationsResponse,
     * which validates, persists and maps it.
     */
    override suspend fun sync(server: String, modelId: Int): LCE<List<Translation>> {
        val response = translationsApi.translations(
            server,
            TranslationsRequestParams(modelId)
        )
        return handleTranslationsResponse(server, modelId, response)
    }

    override suspend fun saveBatch(
        server: String,
        holders: List<ModelTranslationsHolder>
    ) {
        val translationEntities = mutableListOf<TranslationEntity>()
        val hashEntities = mutableListOf<TranslationHashEntity>()

        holders.forEach {
            val modelId = it.id
            // A holder without translations still gets a hash row with an empty hash. That row
            // never equals a non-empty remote hash, so the change check will later report the
            // model.
            val hash = it.translations?.hash ?: ""
            hashEntities.add(
                TranslationHashEntity(server, modelId, hash)
            )
            // Each item value is serialized with TypeConverter, and a null result is stored as
            // "[]".
            val items = it.translations?.items
            items?.forEach { item ->
                translationEntities.add(
                    TranslationEntity(
                        server = server,
                        modelId = modelId,
                        name = item.name,
                        value = TypeConverter.toString(item.value) ?: "[]"
                    )
                )
            }
        }
        // Translations are written before hashes in two separate calls. Each call resolves the DAO
        // again, so either one may be skipped on its own.
        getDao()?.insertOrReplace(translationEntities)
        getDao()?.insertOrReplaceHashes(hashEntities)
    }

    /**
     * Logs the message and returns it with ErrorType.UNKNOWN. It covers Done, Empty, null data and
     * invalid payloads.
     */
    private fun wrongResponseError(): LCE.Error {
        val errorMessage = "Wrong response from server"
        logger.toError(errorMessage)
        return LCE.Error(errorMessage, ErrorType.UNKNOWN)
    }

    /**
     * Returns the input entity whether or not a database was available, so the returned
     * translations match the server data even when nothing was persisted.
     */
    private suspend fun insertOrUpdate(translation: TranslationEntity): TranslationEntity {
        return getDao()
            ?.let { dao ->
                dao.insertOrReplace(translation)
                translation
            } ?: translation
    }

    private fun fromResponse(server: String, modelId: Int, response: TranslationsResponse): List<TranslationEntity> {
        // Null items become an empty list here, although handleSuccessResponse has already
        // rejected null items.
        return response.items.orEmpty().map {
            TranslationEntity(
                server = server,
                modelId = modelId,
                name = it.name,
                value = TypeConverter.toString(it.value) ?: "[]"
            )
        }
    }

    /**
     * Resolves the DAO on each call, so each operation reflects whether the database is available
     * at that moment.
     */
    private fun getDao(): TranslationsDao? {
        return databaseProvider.getDatabase()?.translationsDao()
    }
}
