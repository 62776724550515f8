/*
 * Koin definition that resolves a SafetyModeTaskRunner from the calling scope and wraps it in a
 * SafetyModeJobCleanerDefault. The definition parameters are not read.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.SafetyModeJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SafetyModeTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SafetyModeJobCleanerDefinition : Function2<Scope, DefinitionParameters, SafetyModeJobCleanerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SafetyModeJobCleanerDefault {
        val taskRunner = scope.get<SafetyModeTaskRunner>()
        return SafetyModeJobCleanerDefault(taskRunner)
    }
}
