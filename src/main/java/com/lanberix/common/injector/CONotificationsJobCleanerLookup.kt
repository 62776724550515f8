/*
 * Hands out CONotificationsJobCleaner from a captured Koin scope through a function type, so
 * resolution happens when it is called rather than when it is built.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.CONotificationsJobCleaner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CONotificationsJobCleanerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> CONotificationsJobCleaner {
	override fun invoke(): CONotificationsJobCleaner {
		return this.scope.get(CONotificationsJobCleaner::class, this.qualifier, this.parameters)
	}
}
