/*
 * Koin definition that creates LoginJobCleanerDefault from one dependency, resolved from the Koin
 * scope by the constructor's parameter type.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.LoginJobCleanerDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginJobCleanerDefinition : (Scope, DefinitionParameters) -> LoginJobCleanerDefault {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginJobCleanerDefault =
        LoginJobCleanerDefault(scope.get())
}
