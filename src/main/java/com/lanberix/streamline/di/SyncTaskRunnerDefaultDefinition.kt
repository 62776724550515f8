/*
 * Gives Koin a SyncTaskRunnerDefault that takes its JobManager from the scope in which it is
 * resolved.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.SyncTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SyncTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, SyncTaskRunnerDefault> {
  /**
   * The JobManager must be resolvable from the scope at this point, or creating the runner fails
   * within Koin.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): SyncTaskRunnerDefault = SyncTaskRunnerDefault(
      p1.get<JobManager>(),)
}
