/*
 * Registers app-wide singletons on a Koin module, each built by a separate factory object.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.download.Downloader
import com.lanberix.streamline.domain.navigation.UINavigator
import com.lanberix.streamline.navigation.BundleStorage
import org.koin.core.module.Module

internal object CommonModule: (Module) -> Unit {
    override fun invoke(module: Module) {
        with(module) {
            // Inside each lambda, this is the Koin Scope and it is the DefinitionParameters, and
            // both are forwarded to the factory; single caches the first instance for later
            // lookups.
            single<UserPreferences> { UserPreferencesFactory(this, it) }
            single<UINavigator> { UINavigatorFactory(this, it) }
            single<Logger> { ApplicationLoggerFactory(this, it) }
            single<Downloader> { DownloaderFactory(this, it) }
            single<BundleStorage> { AppCachedBundleStorageFactory(this, it) }
        }
    }
}
