/*
 * Declares suspend operations for reading, syncing and saving translations per server and model
 * id, with fallible results wrapped in LCE. Every suspend function except exists has a deprecated
 * default twin that runs it inside runBlocking.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.entity.ModelTranslationsHolder
import com.lanberix.streamline.domain.entity.Translation
import kotlinx.coroutines.runBlocking

interface TranslationsRepository {
    @Deprecated("used in CO provider")
    fun getBlocking(server: String, modelId: Int, name: String): Translation? = runBlocking {
        get(server, modelId, name)
    }
    suspend fun get(server: String, modelId: Int, name: String): Translation?
    @Deprecated("used in CO provider")
    fun syncBlocking(server: String, modelId: Int): LCE<List<Translation>> = runBlocking {
        sync(server, modelId)
    }
    suspend fun sync(server: String, modelId: Int): LCE<List<Translation>>
    @Deprecated("used in CO provider")
    fun saveBatchBlocking(server: String, translations: List<ModelTranslationsHolder>) {
        runBlocking {
            saveBatch(server, translations)
        }
    }
    suspend fun saveBatch(server: String, holders: List<ModelTranslationsHolder>)
    /**
     * Has no blocking twin, so callers must already be in a coroutine.
     */
    suspend fun exists(server: String, modelId: Int, name: String): Boolean
    @Deprecated("used in CO provider")
    fun getModelsWithChangedTranslationsBlocking(server: String): LCE<List<Int>> = runBlocking {
        getModelsWithChangedTranslations(server)
    }
    suspend fun getModelsWithChangedTranslations(server: String): LCE<List<Int>>
    @Deprecated("used in CO provider")
    fun getTranslationsArchiveLinkBlocking(server: String): LCE<String> = runBlocking {
        getTranslationsArchiveLink(server)
    }
    suspend fun getTranslationsArchiveLink(server: String): LCE<String>
}
