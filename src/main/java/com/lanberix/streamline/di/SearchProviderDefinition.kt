/*
 * Koin definition for the search provider that RecordsRetrieverDefinition requests through get().
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.presenter.quick_search.RecordsCacheImpl
import com.lanberix.streamline.co.presenter.quick_search.SearchProviderImpl
import org.koin.core.definition.Definition

/**
 * Each run of this lambda creates a new RecordsCacheImpl, so every SearchProviderImpl built here
 * gets its own cache.
 */
internal val SearchProviderDefinition: Definition<SearchProviderImpl> =
    {
        SearchProviderImpl(
            logger = LoggerFactory.getLogger(SearchProviderImpl::class.java),
            recordsCache = RecordsCacheImpl(),
        )
    }
