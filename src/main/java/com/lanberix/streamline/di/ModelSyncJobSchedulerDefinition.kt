/*
 * Builds a ModelSyncJobSchedulerDefault for Koin from the task runner and config provider held in
 * the scope, plus a logger that it creates itself.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.ModelSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.ModelSyncTaskRunner

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ModelSyncJobSchedulerDefinition :
  (Scope, DefinitionParameters) -> ModelSyncJobSchedulerDefault
{
  override fun invoke(
    scope: Scope,
    it: DefinitionParameters,
  ): ModelSyncJobSchedulerDefault {
    // The logger comes straight from LoggerFactory, keyed by the scheduler's class, not from the
    // container, so a Koin module cannot swap it out.
    val logger: Logger = LoggerFactory.getLogger(ModelSyncJobSchedulerDefault::class.java)
    // The constructor takes the runner, config provider and logger in that order, and the incoming
    // parameters are unused.
    return ModelSyncJobSchedulerDefault(
      scope.get<ModelSyncTaskRunner>(null, null),
      scope.get<ConfigProvider>(null, null),
      logger,
    )
  }
}
