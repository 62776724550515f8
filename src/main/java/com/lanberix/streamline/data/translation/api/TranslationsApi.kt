/*
 * Declares three suspending translation calls; each takes the target server string and returns its
 * decoded payload wrapped in an LCE.
 */
package com.lanberix.streamline.data.translation.api

import com.lanberix.streamline.domain.base.LCE

interface TranslationsApi {

    suspend fun translations(server: String, params: TranslationsRequestParams): LCE<TranslationsResponse>

    suspend fun translationsUpdates(server: String): LCE<List<TranslationHashResponseItem>>

    suspend fun translationsArchive(server: String): LCE<TranslationsArchiveResponse>
}
