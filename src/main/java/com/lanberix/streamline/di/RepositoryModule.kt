/*
 * Declares the Koin module that binds each repository interface, and LocationUpdatesHolder, to a
 * definition object that builds the instance. Every entry passes Koin's receiver Scope and the
 * request's parameters on to its definition, so each builder resolves its own dependencies from
 * the container. Koin creates each singleton on its first request, so the order of the entries
 * here does not decide which instance is built first.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co.repositories.ModelResourcesRepositoryDefault
import com.lanberix.streamline.co_core.adapter.UserRepositoryDefault
import com.lanberix.streamline.data.co_report.repository.COReportsRepositoryDefault
import com.lanberix.streamline.data.download.DownloadsRepositoryDefault
import com.lanberix.streamline.data.geojson.repository.GeoJsonRepositoryDefault
import com.lanberix.streamline.data.global_scripts.repository.GlobalScriptsRepositoryDefault
import com.lanberix.streamline.data.map_co2.MapViewCacheRepositoryDefault
import com.lanberix.streamline.data.record.repository.RecordsRepositoryDefault
import com.lanberix.streamline.data.related_attrs.repository.RelatedAttrsRepositoryDefault
import com.lanberix.streamline.data.translation.repository.TranslationsRepositoryDefault
import com.lanberix.streamline.data.uscheduler.USchedulerRepositoryDefault
import com.lanberix.streamline.domain.db.DatabaseService
import com.lanberix.streamline.domain.download.DownloadsRepository
import com.lanberix.streamline.domain.repository.COReportsRepository
import com.lanberix.streamline.domain.repository.GeoJsonRepository
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import com.lanberix.streamline.domain.repository.MapViewCacheRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.domain.repository.RelatedAttrsRepository
import com.lanberix.streamline.domain.repository.TranslationsRepository
import com.lanberix.streamline.domain.repository.UserRepository
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.domain.uscheduler.USchedulerRepository
import com.lanberix.streamline.position.LocationUpdatesHolder
import com.lanberix.streamline.position.PositionsRepositoryDefault

import org.koin.core.module.Module
import org.koin.dsl.module

// All repositories are registered as singletons bound to their interface types.
val repositoryModule: Module = module {

  // Here this is the Scope doing the resolving and it is the DefinitionParameters of the first get
  // call. Because the instance is cached, parameters passed by later callers never reach the
  // definition.
  single<RecordsRepository> { RecordsRepositoryDefinition(this, it) }

  single<USchedulerRepository> { USchedulerRepositoryDefinition(this, it) }

  single<ModelsRepository> { ModelsRepositoryDefinition(this, it) }

  single<ModelResourcesRepository> { ModelResourcesRepositoryDefinition(this, it) }

  single<UserRepository> { UserRepositoryDefinition(this, it) }

  single<DownloadsRepository> { DownloadsRepositoryDefinition(this, it) }

  single<COReportsRepository> { COReportsRepositoryDefinition(this, it) }

  single<GlobalScriptsRepository> { GlobalScriptsRepositoryDefinition(this, it) }

  single<TranslationsRepository> { TranslationsRepositoryDefinition(this, it) }

  single<RelatedAttrsRepository> { RelatedAttrsRepositoryDefinition(this, it) }

  single<PositionsRepository> { PositionsRepositoryDefinition(this, it) }

  // Registered under the LocationUpdatesHolder type itself, so every component that resolves this
  // type gets the same cached instance.
  single<LocationUpdatesHolder> { LocationUpdatesHolderDefinition(this, it) }

  single<GeoJsonRepository> { GeoJsonRepositoryDefinition(this, it) }
  
  // A type that is requested but not declared in any loaded module makes Koin throw at the moment
  // of lookup, not when this module is loaded.
  single<MapViewCacheRepository> { MapViewCacheRepositoryDefinition(this, it) }
}
