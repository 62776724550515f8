/*
 * Supplies the location updates holder by resolving the positions repository from the scope and
 * passing it to KoinInjector's factory.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.position.LocationUpdatesHolder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LocationUpdatesHolderDefinition {
    operator fun invoke(scope: Scope, parameters: DefinitionParameters): LocationUpdatesHolder =
        KoinInjector.makeLocationUpdatesHolder(repository = scope.get<PositionsRepository>())
}
