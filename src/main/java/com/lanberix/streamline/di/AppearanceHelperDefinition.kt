/*
 * Koin definition function that builds an AppearanceHelperDefault for the container.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.AppearanceHelperDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppearanceHelperDefinition : Function2<Scope, DefinitionParameters, AppearanceHelperDefault> {
    /**
     * Scope and parameters go unused; the only dependency is a logger obtained from LoggerFactory
     * for AppearanceHelperDefault's own class.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppearanceHelperDefault = AppearanceHelperDefault(
        LoggerFactory.getLogger(AppearanceHelperDefault::class.java)
    )
}
