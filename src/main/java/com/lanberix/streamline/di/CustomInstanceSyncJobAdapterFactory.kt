/*
 * Supplies Koin with a CustomInstanceSyncJobAdapterDefault that needs no dependencies.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.CustomInstanceSyncJobAdapterDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CustomInstanceSyncJobAdapterFactory
    : Function2<Scope, DefinitionParameters, CustomInstanceSyncJobAdapterDefault> {

    // Neither the scope nor the parameters are read, so each call simply returns a new adapter.
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CustomInstanceSyncJobAdapterDefault {
        return CustomInstanceSyncJobAdapterDefault()
    }
}
