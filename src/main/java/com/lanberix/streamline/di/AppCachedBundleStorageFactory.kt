/*
 * Builds the cached bundle storage from the Android context registered with Koin, ignoring the
 * definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.navigation.AppCachedBundleStorage

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val AppCachedBundleStorageFactory: Scope.(parameters: DefinitionParameters) -> AppCachedBundleStorage =
    {
        AppCachedBundleStorage(androidContext())
    }
