/*
 * Builds a NearSiteNotificationJobSchedulerDefault for Koin. Invoke resolves a ConfigProvider and
 * a NearSiteNotificationTaskRunner from the calling scope, creates a logger tagged with the
 * scheduler class, and passes all three to the constructor in that order. Definition parameters
 * are not used.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.NearSiteNotificationTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NearSiteNotificationJobSchedulerDefinition : Function2<Scope, DefinitionParameters, NearSiteNotificationJobSchedulerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): NearSiteNotificationJobSchedulerDefault {
        val preferences = scope.get<ConfigProvider>()
        // The NearSiteNotificationTaskRunner is held as locationTaskRunner and becomes the second
        // constructor argument.
        val locationTaskRunner = scope.get<NearSiteNotificationTaskRunner>()
        val logger: Logger = LoggerFactory.getLogger(NearSiteNotificationJobSchedulerDefault::class.java)
        return NearSiteNotificationJobSchedulerDefault(preferences, locationTaskRunner, logger)
    }
}
