/*
 * Gives Koin a SettingsSyncFailedTaskRunnerDefault, passing it the JobManager obtained from the
 * current scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.SettingsSyncFailedTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsSyncFailedTaskRunnerDefaultDefinition :
    Function2<Scope, DefinitionParameters, SettingsSyncFailedTaskRunnerDefault> {
  /**
   * get resolves JobManager by type at the moment of creation. If that type has no definition,
   * Koin raises an error instead of returning a runner.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): SettingsSyncFailedTaskRunnerDefault =
      SettingsSyncFailedTaskRunnerDefault(p1.get<JobManager>(),)
}
