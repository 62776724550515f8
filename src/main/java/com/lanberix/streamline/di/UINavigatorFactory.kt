/*
 * Creates a new default UI navigator on every call, with no dependencies and no use of the
 * parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.navigation.UINavigatorDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val UINavigatorFactory: Scope.(parameters: DefinitionParameters) -> UINavigatorDefault =
    {
        UINavigatorDefault()
    }
