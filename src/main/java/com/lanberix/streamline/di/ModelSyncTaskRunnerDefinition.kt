/*
 * Creates the model sync task runner from two dependencies, each resolved from the scope by the
 * type of the constructor parameter it fills; definition parameters are not read.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.ModelSyncTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ModelSyncTaskRunnerDefinition :
    Function2<Scope, DefinitionParameters, ModelSyncTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): ModelSyncTaskRunnerDefault {
        return ModelSyncTaskRunnerDefault(scope.get(), scope.get())
    }
}
