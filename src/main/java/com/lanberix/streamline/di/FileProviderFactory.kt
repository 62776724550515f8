/*
 * Gives Koin a FileProviderDefault, built without dependencies.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.FileProviderDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FileProviderFactory
    : Function2<Scope, DefinitionParameters, FileProviderDefault> {

    // Scope and parameters are unused, so each call returns a new provider.
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FileProviderDefault {
        return FileProviderDefault()
    }
}
