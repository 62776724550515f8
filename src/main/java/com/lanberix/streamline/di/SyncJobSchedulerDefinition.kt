/*
 * Supplies Koin with a SyncJobSchedulerDefault built from the scope's ConfigProvider and
 * SyncTaskRunner, plus a logger tagged with the scheduler's class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.SyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SyncTaskRunner

import kotlin.jvm.functions.Function2

internal object SyncJobSchedulerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SyncJobSchedulerDefault> {
    /**
     * Each invoke resolves both dependencies and requests a logger again. The constructor
     * arguments are positional, in config, runner, logger order.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SyncJobSchedulerDefault = SyncJobSchedulerDefault(
        _scope.get<ConfigProvider>(),
        _scope.get<SyncTaskRunner>(),
        LoggerFactory.getLogger(SyncJobSchedulerDefault::class.java)
    )
}
