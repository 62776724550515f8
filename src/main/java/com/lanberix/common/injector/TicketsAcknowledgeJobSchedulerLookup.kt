/*
 * Resolves TicketsAcknowledgeJobScheduler from a stored Koin scope each time the function is
 * called, passing the fixed qualifier and the optional parameter factory along.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class TicketsAcknowledgeJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> TicketsAcknowledgeJobScheduler {
	/**
	 * Koin's get throws if the scope has no definition for this type and qualifier.
	 */
	override fun invoke(): TicketsAcknowledgeJobScheduler {
		return this.scope.get(TicketsAcknowledgeJobScheduler::class, this.qualifier, this.parameters)
	}
}
