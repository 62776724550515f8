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

  // Each get() is resolved by the constructor's parameter type. A missing binding fails only when
  // this repository is first requested, not when the module loads.
  single<RecordsRepository> { RecordsRepositoryDefault(get()) }

  single<USchedulerRepository> { USchedulerRepositoryDefault(get()) }

  // Not constructed here. The instance is taken from DatabaseService so callers share the one that
  // service holds, and resolving it first resolves DatabaseService.
  single<ModelsRepository> { get<DatabaseService>().modelsRepository }

  single<ModelResourcesRepository> { ModelResourcesRepositoryDefault(get()) }

  single<UserRepository> { UserRepositoryDefault(get()) }

  single<DownloadsRepository> { DownloadsRepositoryDefault(get()) }

  single<COReportsRepository> { COReportsRepositoryDefault(get()) }

  single<GlobalScriptsRepository> { GlobalScriptsRepositoryDefault(get()) }

  single<TranslationsRepository> { TranslationsRepositoryDefault(get()) }

  single<RelatedAttrsRepository> { RelatedAttrsRepositoryDefault(get()) }

  single<PositionsRepository> { PositionsRepositoryDefault(get()) }

  // Bound to its concrete class rather than an interface. As a single, every consumer that injects
  // it shares one holder.
  single<LocationUpdatesHolder> { LocationUpdatesHolder() }

  single<GeoJsonRepository> { GeoJsonRepositoryDefault(get()) }
  
  single<MapViewCacheRepository> { MapViewCacheRepositoryDefault(get()) }
}
