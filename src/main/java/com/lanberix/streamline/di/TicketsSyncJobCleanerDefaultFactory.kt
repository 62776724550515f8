/*
 * Builds a TicketsSyncJobCleanerDefault for Koin from the TicketsSyncTaskRunner in the resolving
 * scope, ignoring the definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.TicketsSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.TicketsSyncTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsSyncJobCleanerDefaultFactory :
    Function2<Scope, DefinitionParameters, TicketsSyncJobCleanerDefault> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TicketsSyncJobCleanerDefault {
        // The sync job scheduler factory resolves this same runner type, so both receive whatever
        // instance its Koin definition yields.
        val runner = scope.get<TicketsSyncTaskRunner>()
        return TicketsSyncJobCleanerDefault(runner)
    }
}
