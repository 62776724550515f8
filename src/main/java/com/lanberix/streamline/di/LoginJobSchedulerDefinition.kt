/*
 * Koin definition that builds LoginJobSchedulerDefault from two dependencies resolved from the
 * Koin scope by type, with the logger passed last to match the constructor's parameter order.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.usecase.LoginJobSchedulerDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginJobSchedulerDefinition : (Scope, DefinitionParameters) -> LoginJobSchedulerDefault {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginJobSchedulerDefault =
        LoginJobSchedulerDefault(scope.get(), scope.get(), LoggerFactory.getLogger(LoginJobSchedulerDefault::class.java))
}
