/*
 * Resolves CheckNewVersionJobScheduler from the stored Koin scope each time this function object
 * is invoked, using the qualifier and parameters fixed at construction.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.CheckNewVersionJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CheckNewVersionJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> CheckNewVersionJobScheduler {
	/**
	 * The lookup goes to the stored scope each time, so its result reflects that scope's
	 * definitions at the moment of the call.
	 */
	override fun invoke(): CheckNewVersionJobScheduler {
		return this.scope.get(CheckNewVersionJobScheduler::class, this.qualifier, this.parameters)
	}
}
