/*
 * Resolves ModelSyncJobScheduler from a Koin scope only when the returned function is called, so
 * the stored qualifier and parameters apply at that time.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.usecase.ModelSyncJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ModelSyncJobSchedulerLookup(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: (() -> DefinitionParameters)?
) : () -> ModelSyncJobScheduler {
	/**
	 * The number of instances created depends on whether the definition is a single or a factory.
	 */
	override fun invoke(): ModelSyncJobScheduler {
		return this.scope.get(ModelSyncJobScheduler::class, this.qualifier, this.parameters)
	}
}
