/*
 * Gives Koin a ResourceSyncTaskRunnerDefault wired to the scope's JobManager, the same dependency
 * that the other task-runner definitions here request.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.ResourceSyncTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ResourceSyncTaskRunnerDefaultDefinition :
    Function2<Scope, DefinitionParameters, ResourceSyncTaskRunnerDefault> {
  /**
   * The JobManager lookup happens at creation time, so a missing definition surfaces only when
   * this runner is requested.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): ResourceSyncTaskRunnerDefault =
      ResourceSyncTaskRunnerDefault(p1.get<JobManager>(),)
}
