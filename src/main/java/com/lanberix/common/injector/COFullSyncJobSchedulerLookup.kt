/*
 * Wraps a Koin scope lookup of COFullSyncJobScheduler as a no-argument function, keeping the
 * qualifier and parameter factory fixed for every later call.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.COFullSyncJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class COFullSyncJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> COFullSyncJobScheduler {
	/**
	 * Koin's get throws when the scope has no matching definition.
	 */
	override fun invoke(): COFullSyncJobScheduler {
		return this.scope.get(COFullSyncJobScheduler::class, this.qualifier, this.parameters)
	}
}
