/*
 * Gives Koin a TicketsSyncTaskRunnerDefault built around the JobManager resolved from the current
 * scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.TicketsSyncTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsSyncTaskRunnerDefaultDefinition :
    Function2<Scope, DefinitionParameters, TicketsSyncTaskRunnerDefault> {
  /**
   * The JobManager lookup runs each time this definition is invoked and fails within Koin if
   * JobManager is not registered.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): TicketsSyncTaskRunnerDefault =
      TicketsSyncTaskRunnerDefault(p1.get<JobManager>(),)
}
