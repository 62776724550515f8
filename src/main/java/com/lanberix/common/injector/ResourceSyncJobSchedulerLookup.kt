/*
 * Fetches ResourceSyncJobScheduler from the captured Koin scope on each invocation, so holders
 * depend on a simple function rather than on the container.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.ResourceSyncJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ResourceSyncJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> ResourceSyncJobScheduler {
	/**
	 * When the parameter factory is null, no definition parameters are supplied.
	 */
	override fun invoke(): ResourceSyncJobScheduler {
		return this.scope.get(ResourceSyncJobScheduler::class, this.qualifier, this.parameters)
	}
}
