/*
 * Registers location updates and navigation helper singletons in a Koin module, handing
 * construction to separate definition objects.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.manager.LocationUpdatesManager
import com.lanberix.streamline.navigation.NavigationHelper
import org.koin.core.module.Module

object ManagersModule : (Module) -> Unit {
    override fun invoke(p1: Module) {
        // Inside single, this is the resolving scope and it carries the definition parameters,
        // passed on unchanged.
        p1.single<LocationUpdatesManager> { LocationUpdatesManagerDefinition(this, it) }

        p1.single<NavigationHelper> { NavigationHelperDefinition(this, it) }
    }
}
