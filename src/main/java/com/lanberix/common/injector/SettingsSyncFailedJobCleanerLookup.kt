/*
 * Produces SettingsSyncFailedJobCleaner on demand from a Koin scope, with the qualifier and the
 * optional parameter factory captured once and reused for every call.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class SettingsSyncFailedJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> SettingsSyncFailedJobCleaner {
	/**
	 * Whether each call returns the same instance is decided by how the type is declared in the
	 * scope.
	 */
	override fun invoke(): SettingsSyncFailedJobCleaner {
		return this.scope.get(SettingsSyncFailedJobCleaner::class, this.qualifier, this.parameters)
	}
}
