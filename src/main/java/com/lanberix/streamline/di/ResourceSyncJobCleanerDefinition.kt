/*
 * Supplies Koin with a definition function that creates a ResourceSyncJobCleanerDefault from the
 * ResourceSyncTaskRunner registered in the given scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.ResourceSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.ResourceSyncTaskRunner

import kotlin.jvm.functions.Function2

internal object ResourceSyncJobCleanerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, ResourceSyncJobCleanerDefault> {
    /**
     * Definition parameters go unused, so a runner cannot be passed in at lookup time and must
     * already be resolvable from the scope.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): ResourceSyncJobCleanerDefault = ResourceSyncJobCleanerDefault(
        _scope.get<ResourceSyncTaskRunner>()
    )
}
