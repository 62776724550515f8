/*
 * Gives Koin a TicketsAcknowledgeTaskRunnerDefault, supplying the JobManager that the scope
 * resolves as its only constructor argument.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.TicketsAcknowledgeTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsAcknowledgeTaskRunnerDefaultDefinition :
    Function2<Scope, DefinitionParameters, TicketsAcknowledgeTaskRunnerDefault> {
  /**
   * JobManager is fetched by type on each call. A missing JobManager definition makes Koin throw
   * before the runner is constructed.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): TicketsAcknowledgeTaskRunnerDefault =
      TicketsAcknowledgeTaskRunnerDefault(p1.get<JobManager>(),)
}
