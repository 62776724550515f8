/*
 * Creates the version-check task runner, filling the one argument it passes with whatever the
 * scope resolves for that parameter's type; the definition parameters are not read.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.manager.job.task.CheckNewVersionTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CheckNewVersionTaskRunnerDefinition :
    Function2<Scope, DefinitionParameters, CheckNewVersionTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): CheckNewVersionTaskRunnerDefault {
        return CheckNewVersionTaskRunnerDefault(scope.get())
    }
}
