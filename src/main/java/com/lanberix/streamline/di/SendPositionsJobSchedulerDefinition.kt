/*
 * Koin definition for SendPositionsJobSchedulerDefault. It pulls configuration and the
 * send-positions task runner from the scope, adds a logger named after the scheduler class, and
 * passes all three to the constructor.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.SendPositionsJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SendPositionsTaskRunner

import kotlin.jvm.functions.Function2

internal object SendPositionsJobSchedulerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SendPositionsJobSchedulerDefault> {
    /**
     * Lookup parameters are unused, so both dependencies must be resolvable in the scope for
     * construction to succeed.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SendPositionsJobSchedulerDefault = SendPositionsJobSchedulerDefault(
        _scope.get<ConfigProvider>(),
        _scope.get<SendPositionsTaskRunner>(),
        LoggerFactory.getLogger(SendPositionsJobSchedulerDefault::class.java)
    )
}
