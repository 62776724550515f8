/*
 * Supplies a fresh UserRepositoryDefault, built without dependencies from the scope, and returns
 * the concrete type.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.UserRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserRepositoryDefinition {
    operator fun invoke(scope: Scope, parameters: DefinitionParameters): UserRepositoryDefault {
        return UserRepositoryDefault()
    }
}
