/*
 * Turns a Koin scope lookup of TicketsSyncJobCleaner into a function object, so consumers resolve
 * it only when they actually call it.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.TicketsSyncJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class TicketsSyncJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> TicketsSyncJobCleaner {
	/**
	 * Each call queries the scope again.
	 */
	override fun invoke(): TicketsSyncJobCleaner {
		return this.scope.get(TicketsSyncJobCleaner::class, this.qualifier, this.parameters)
	}
}
