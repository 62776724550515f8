/*
 * Creates a fresh default user preferences object per call, ignoring the parameters and resolving
 * nothing from the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.core.controller.provider.UserPreferencesDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val UserPreferencesFactory: Scope.(parameters: DefinitionParameters) -> UserPreferencesDefault =
    {
        UserPreferencesDefault()
    }
