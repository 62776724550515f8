/*
 * Builds a TicketsAcknowledgeJobCleanerDefault for Koin and hands it the
 * TicketsAcknowledgeTaskRunner resolved from the scope. The definition parameters are ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleanerDefault
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsAcknowledgeJobCleanerDefaultFactory :
    Function2<Scope, DefinitionParameters, TicketsAcknowledgeJobCleanerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): TicketsAcknowledgeJobCleanerDefault {
        // The runner is the cleaner's only dependency, so a missing runner definition makes Koin
        // throw here.
        val runner =
            scope.get<TicketsAcknowledgeTaskRunner>()
        return TicketsAcknowledgeJobCleanerDefault(runner)
    }
}
