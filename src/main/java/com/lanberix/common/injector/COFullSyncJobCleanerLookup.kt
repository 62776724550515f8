/*
 * Defers getting a COFullSyncJobCleaner until the function is called, so holders can take a plain
 * () -> COFullSyncJobCleaner instead of the Koin scope.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.COFullSyncJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class COFullSyncJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> COFullSyncJobCleaner {
	/**
	 * A new lookup runs against the scope on every call.
	 */
	override fun invoke(): COFullSyncJobCleaner {
		return this.scope.get(COFullSyncJobCleaner::class, this.qualifier, this.parameters)
	}
}
