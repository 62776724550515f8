/*
 * Builds an AutoSaveJobCleanerDefault for the Koin container. Its task runner is resolved from the
 * scope passed to invoke.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.AutoSaveJobCleanerDefault
import com.lanberix.streamline.domain.usecase.AutoSaveTaskRunner

import kotlin.jvm.functions.Function2

internal object AutoSaveJobCleanerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, AutoSaveJobCleanerDefault> {
    /**
     * The parameters argument is ignored, and each call asks the scope anew for an
     * AutoSaveTaskRunner.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): AutoSaveJobCleanerDefault = AutoSaveJobCleanerDefault(_scope.get<AutoSaveTaskRunner>())
}
