/*
 * Gives Koin a JsTaskRunnerDefault built around the JobManager held in the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.job.JsTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JsTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, JsTaskRunnerDefault> {
  /**
   * JobManager is looked up on every call, so a JobManager definition must be loaded before this
   * runner is requested.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): JsTaskRunnerDefault =
      JsTaskRunnerDefault(p1.get<JobManager>(),)
}
