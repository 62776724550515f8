/*
 * Gives Koin a LoginTaskRunnerDefault that receives the JobManager resolved from the current
 * scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.LoginTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters,
    LoginTaskRunnerDefault> {
  /**
   * If no JobManager definition is available, the lookup fails inside Koin and no runner is
   * produced.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): LoginTaskRunnerDefault =
      LoginTaskRunnerDefault(p1.get<JobManager>(),)
}
