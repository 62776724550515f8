/*
 * Produces a SettingsSyncFailedJobSchedulerDefault for the Koin container. It combines the scope's
 * ConfigProvider and SettingsSyncFailedTaskRunner with a logger named after the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedTaskRunner

import kotlin.jvm.functions.Function2

internal object SettingsSyncFailedJobSchedulerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SettingsSyncFailedJobSchedulerDefault> {
    /**
     * The parameters argument is ignored. The constructor arguments follow a fixed positional
     * order of config, runner, then logger, and every call constructs a new instance.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SettingsSyncFailedJobSchedulerDefault = SettingsSyncFailedJobSchedulerDefault(
        _scope.get<ConfigProvider>(),
        _scope.get<SettingsSyncFailedTaskRunner>(),
        LoggerFactory.getLogger(SettingsSyncFailedJobSchedulerDefault::class.java)
    )
}
