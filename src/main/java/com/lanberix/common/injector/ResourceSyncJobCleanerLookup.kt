/*
 * Packs a Koin scope lookup for ResourceSyncJobCleaner into a function object, so resolution is
 * postponed until the first and each later call.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.ResourceSyncJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ResourceSyncJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> ResourceSyncJobCleaner {
	/**
	 * Koin's get throws when the scope holds no matching definition.
	 */
	override fun invoke(): ResourceSyncJobCleaner {
		return this.scope.get(ResourceSyncJobCleaner::class, this.qualifier, this.parameters)
	}
}
