/*
 * Supplies Koin with a DownloadsStatusNotifierDefault, which is built without any dependencies.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.DownloadsStatusNotifierDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadsStatusNotifierFactory
    : Function2<Scope, DefinitionParameters, DownloadsStatusNotifierDefault> {

    // The scope and parameters go unused, and every call returns a new notifier.
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DownloadsStatusNotifierDefault {
        return DownloadsStatusNotifierDefault()
    }
}
