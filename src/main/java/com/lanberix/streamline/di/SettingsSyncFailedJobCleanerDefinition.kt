/*
 * Builds a SettingsSyncFailedJobCleanerDefault for Koin. Its only dependency, the
 * SettingsSyncFailedTaskRunner, comes from the scope handed to invoke.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedTaskRunner

import kotlin.jvm.functions.Function2

internal object SettingsSyncFailedJobCleanerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SettingsSyncFailedJobCleanerDefault> {
    /**
     * Nothing is cached here: every invoke resolves the runner again and constructs a new cleaner.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SettingsSyncFailedJobCleanerDefault = SettingsSyncFailedJobCleanerDefault(
        _scope.get<SettingsSyncFailedTaskRunner>()
    )
}
