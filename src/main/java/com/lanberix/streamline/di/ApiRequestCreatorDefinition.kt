/*
 * Koin definition that builds the default API request creator from three collaborators taken from
 * the resolving scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreatorDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ApiRequestCreatorDefinition: (Scope, DefinitionParameters) -> ApiRequestCreatorDefault {
    override fun invoke(p1: Scope, p2: DefinitionParameters): ApiRequestCreatorDefault {
        // Each get() resolves the type of its named parameter, and the definition parameters in p2
        // go unused.
        return ApiRequestCreatorDefault(userRepository = p1.get(),
        deviceService = p1.get(),
        positionsRepository = p1.get()
        )
    }


}
