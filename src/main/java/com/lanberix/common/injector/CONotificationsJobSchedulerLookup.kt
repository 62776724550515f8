/*
 * Turns a Koin scope, an optional qualifier and an optional parameter factory into a callable that
 * yields CONotificationsJobScheduler on demand.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.CONotificationsJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CONotificationsJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> CONotificationsJobScheduler {
	override fun invoke(): CONotificationsJobScheduler {
		return this.scope.get(CONotificationsJobScheduler::class, this.qualifier, this.parameters)
	}
}
