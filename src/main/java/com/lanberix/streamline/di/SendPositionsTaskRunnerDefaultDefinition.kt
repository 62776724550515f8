/*
 * Gives Koin a SendPositionsTaskRunnerDefault that receives the JobManager resolved from the
 * scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.SendPositionsTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SendPositionsTaskRunnerDefaultDefinition :
    Function2<Scope, DefinitionParameters, SendPositionsTaskRunnerDefault> {
  /**
   * Whether the runners share one JobManager depends on how JobManager is registered, because this
   * code only asks the scope for it.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): SendPositionsTaskRunnerDefault =
      SendPositionsTaskRunnerDefault(p1.get<JobManager>(),)
}
