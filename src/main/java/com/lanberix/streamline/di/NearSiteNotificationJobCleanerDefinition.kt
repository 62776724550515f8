/*
 * Koin definition for NearSiteNotificationJobCleanerDefault. It resolves a
 * NearSiteNotificationTaskRunner from the calling scope and passes it as the only constructor
 * argument. Nothing else is fetched, and the definition parameters are not read.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobCleanerDefault
import com.lanberix.streamline.domain.usecase.NearSiteNotificationTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NearSiteNotificationJobCleanerDefinition : Function2<Scope, DefinitionParameters, NearSiteNotificationJobCleanerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): NearSiteNotificationJobCleanerDefault {
        val taskRunner = scope.get<NearSiteNotificationTaskRunner>()
        return NearSiteNotificationJobCleanerDefault(taskRunner)
    }
}
