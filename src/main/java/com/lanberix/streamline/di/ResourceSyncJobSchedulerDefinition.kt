/*
 * Creates a ResourceSyncJobSchedulerDefault for Koin. It resolves a ConfigProvider and a
 * ResourceSyncTaskRunner from the scope and pairs them with a logger of its own.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.ResourceSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.ResourceSyncTaskRunner

import kotlin.jvm.functions.Function2

internal object ResourceSyncJobSchedulerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, ResourceSyncJobSchedulerDefault> {
    /**
     * Arguments are positional, so their order must match the constructor's: config, runner, then
     * logger.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): ResourceSyncJobSchedulerDefault = ResourceSyncJobSchedulerDefault(
        _scope.get<ConfigProvider>(),
        _scope.get<ResourceSyncTaskRunner>(),
        LoggerFactory.getLogger(ResourceSyncJobSchedulerDefault::class.java)
    )
}
