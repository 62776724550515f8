/*
 * Creates a SyncJobCleanerDefault from the SyncTaskRunner registered in the Koin scope passed to
 * invoke.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.SyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SyncTaskRunner

import kotlin.jvm.functions.Function2

internal object SyncJobCleanerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SyncJobCleanerDefault> {
    /**
     * Parameters are unused; only the scope supplies the runner.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SyncJobCleanerDefault = SyncJobCleanerDefault(
        _scope.get<SyncTaskRunner>()
    )
}
