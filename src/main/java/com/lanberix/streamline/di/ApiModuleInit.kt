/*
 * Gathers the API bindings into a Koin module body. Each API interface is registered as a
 * singleton, and its instance is built by a matching factory function that receives the resolving
 * scope (`this`) and the definition parameters (`it`).
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.co_report.api.COReportsApi
import com.lanberix.streamline.data.co_report.api.COReportsApiDefault
import com.lanberix.streamline.data.geojson.api.GeoJsonApi
import com.lanberix.streamline.data.geojson.api.GeoJsonApiDefault
import com.lanberix.streamline.data.global_scripts.api.GlobalScriptsApi
import com.lanberix.streamline.data.global_scripts.api.GlobalScriptsApiDefault
import com.lanberix.streamline.data.map_co2.api.ViewCacheApi
import com.lanberix.streamline.data.map_co2.api.ViewCacheApiDefault
import com.lanberix.streamline.data.record.api.RecordsApi
import com.lanberix.streamline.data.record.api.RecordsApiDefault
import com.lanberix.streamline.data.translation.api.TranslationsApi
import com.lanberix.streamline.data.translation.api.TranslationsApiDefault
import com.lanberix.streamline.data.uscheduler.api.USchedulerApi
import com.lanberix.streamline.data.uscheduler.api.USchedulerApiDefault

import org.koin.core.module.Module

/**
 * Apply this as the body of a module declaration. Because every entry is `single`, each factory
 * runs only on the first lookup of its interface, and parameters passed on later lookups are
 * ignored.
 */
internal val ApiModuleInit: Module.() -> Unit = {
    single<USchedulerApi> { USchedulerApiFactory(this, it) }
    single<RecordsApi> { RecordsApiFactory(this, it) }
    single<ViewCacheApi> { ViewCacheApiFactory(this, it) }
    single<COReportsApi> { COReportsApiFactory(this, it) }
    single<GlobalScriptsApi> { GlobalScriptsApiFactory(this, it) }
    single<TranslationsApi> { TranslationsApiFactory(this, it) }
    single<GeoJsonApi> { GeoJsonApiFactory(this, it) }
}
