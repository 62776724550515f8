/*
 * Declares suspend storage calls for translation values and their hashes, keyed by server and
 * model id, plus name for values; writes insert or replace.
 */
package com.lanberix.streamline.data.translation.db

interface TranslationsDao {

    suspend fun insertOrReplace(entity: TranslationEntity)

    suspend fun insertOrReplace(entities: List<TranslationEntity>)

    suspend fun insertOrReplace(hashEntity: TranslationHashEntity)

    suspend fun insertOrReplaceHashes(entities: List<TranslationHashEntity>)

    suspend fun exists(server: String, modelId: Int, name: String): Boolean

    suspend fun get(server: String, modelId: Int, name: String): TranslationEntity

    /**
     * Returns hash records for one server, not the translation values.
     */
    suspend fun getAll(server: String): List<TranslationHashEntity>
}
