/*
 * Wraps the Koin lookup of TicketsAcknowledgeJobCleaner in a () -> TicketsAcknowledgeJobCleaner,
 * so the resolution runs at call time rather than at construction.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class TicketsAcknowledgeJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> TicketsAcknowledgeJobCleaner {
	/**
	 * A null qualifier picks the definition registered without a qualifier.
	 */
	override fun invoke(): TicketsAcknowledgeJobCleaner {
		return this.scope.get(TicketsAcknowledgeJobCleaner::class, this.qualifier, this.parameters)
	}
}
