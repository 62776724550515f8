/*
 * Gives callers a function that fetches LoginJobScheduler from a Koin scope, so they need not know
 * about the scope themselves.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.LoginJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class LoginJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> LoginJobScheduler {
	/**
	 * With a null qualifier, the unqualified definition is used.
	 */
	override fun invoke(): LoginJobScheduler {
		return this.scope.get(LoginJobScheduler::class, this.qualifier, this.parameters)
	}
}
