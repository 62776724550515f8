/*
 * Builds the positions repository from the Android context plus a phone state provider, user
 * preferences and a location updates manager, all resolved from the Koin scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.manager.LocationUpdatesManager
import com.lanberix.streamline.domain.providers.PhoneStateProvider
import com.lanberix.streamline.position.PositionsRepositoryDefault
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PositionsRepositoryDefinition {
    operator fun invoke(scope: Scope, parameters: DefinitionParameters) = PositionsRepositoryDefault(
        context = scope.androidContext(),
        phoneStateProvider = scope.get<PhoneStateProvider>(),
        preferences = scope.get<UserPreferences>(),
        locationUpdatesManager = scope.get<LocationUpdatesManager>(),
    )
}
