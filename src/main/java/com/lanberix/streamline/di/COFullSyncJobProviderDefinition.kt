/*
 * Supplies a Koin definition that builds a new COFullSyncJobProviderAdapter, which takes no
 * dependencies.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.COFullSyncJobProviderAdapter
import org.koin.core.definition.Definition

internal val COFullSyncJobProviderDefinition: Definition<COFullSyncJobProviderAdapter> = {
    COFullSyncJobProviderAdapter()
}
