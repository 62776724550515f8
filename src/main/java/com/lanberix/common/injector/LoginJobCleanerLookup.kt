/*
 * Exposes LoginJobCleaner as a () -> LoginJobCleaner backed by a Koin scope lookup that runs at
 * call time.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.LoginJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class LoginJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> LoginJobCleaner {
	/**
	 * Koin's get throws if no definition matches the type and qualifier.
	 */
	override fun invoke(): LoginJobCleaner {
		return this.scope.get(LoginJobCleaner::class, this.qualifier, this.parameters)
	}
}
