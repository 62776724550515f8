/*
 * Provides CheckNewVersionJobCleaner lazily, because the scope is queried only when invoke runs
 * and not when this object is created.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.CheckNewVersionJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CheckNewVersionJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> CheckNewVersionJobCleaner {
	/**
	 * Whether repeated calls return one shared instance depends on how the type is declared in the
	 * scope.
	 */
	override fun invoke(): CheckNewVersionJobCleaner {
		return this.scope.get(CheckNewVersionJobCleaner::class, this.qualifier, this.parameters)
	}
}
