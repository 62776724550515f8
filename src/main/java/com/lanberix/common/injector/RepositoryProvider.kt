/*
 * Exposes seven repositories through one object, each one resolved from the Koin container rather
 * than built here.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import com.lanberix.streamline.domain.repository.MapViewCacheRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.domain.repository.RelatedAttrsRepository
import com.lanberix.streamline.domain.repository.TranslationsRepository
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

@Global
class RepositoryProvider : KoinComponent {

    /**
     * inject() resolves lazily on first read and reuses that result; a type with no registered
     * definition fails at that read, not at construction.
     */
    val recordsRepository: RecordsRepository by inject()

    val globalScriptsRepository: GlobalScriptsRepository by inject()

    val translationsRepository: TranslationsRepository by inject()

    val relatedAttrsRepository: RelatedAttrsRepository by inject()

    val positionsRepository: PositionsRepository by inject()

    val modelResourcesRepository: ModelResourcesRepository by inject()

    val mapViewCacheRepository: MapViewCacheRepository by inject()
}
