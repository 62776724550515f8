/*
 * Exposes TicketsSyncJobScheduler through a function type that asks the captured Koin scope for it
 * on every call, using the stored qualifier and parameters.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.TicketsSyncJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class TicketsSyncJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> TicketsSyncJobScheduler {
	/**
	 * When a parameter factory is present, Koin calls it at resolution time, and null supplies no
	 * parameters.
	 */
	override fun invoke(): TicketsSyncJobScheduler {
		return this.scope.get(TicketsSyncJobScheduler::class, this.qualifier, this.parameters)
	}
}
