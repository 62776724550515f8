/*
 * Builds a LocationChangedAndroidCaseDefault for Koin from three scope-resolved dependencies: the
 * background-task pre-execute use case, the LocationUpdatesHolder and UserPreferences. They are
 * passed positionally in that order, and the definition parameters are ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase
import com.lanberix.streamline.position.LocationUpdatesHolder
import com.lanberix.streamline.usecase.LocationChangedAndroidCaseDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LocationChangedAndroidCaseDefaultFactory :
    Function2<Scope, DefinitionParameters, LocationChangedAndroidCaseDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): LocationChangedAndroidCaseDefault {
        // Each of these three lookups throws from Koin if its type has no definition visible in
        // this scope.
        val btpeuc = scope.get<BackgroundTaskPreExecuteUseCase>()
        val holder = scope.get<LocationUpdatesHolder>()
        val preferences = scope.get<UserPreferences>()
        return LocationChangedAndroidCaseDefault(btpeuc, holder, preferences)
    }
}
