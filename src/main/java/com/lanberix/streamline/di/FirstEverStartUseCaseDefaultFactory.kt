/*
 * Builds a FirstEverStartUseCaseDefault with no dependencies for Koin and ignores both the scope
 * and the definition parameters passed in.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.core.adapter.FirstEverStartUseCaseDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FirstEverStartUseCaseDefaultFactory :
    Function2<Scope, DefinitionParameters, FirstEverStartUseCaseDefault> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FirstEverStartUseCaseDefault = FirstEverStartUseCaseDefault()
}
