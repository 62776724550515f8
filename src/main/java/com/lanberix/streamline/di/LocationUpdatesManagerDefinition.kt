/*
 * Creates the location updates manager from the Android context registered with Koin at startup
 * and one more dependency resolved by type from the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.manager.LocationUpdatesManagerDefault
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LocationUpdatesManagerDefinition :
    Function2<Scope, DefinitionParameters, LocationUpdatesManagerDefault> {
    override fun invoke(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): LocationUpdatesManagerDefault {
        return LocationUpdatesManagerDefault(scope.androidContext(), scope.get())
    }
}
