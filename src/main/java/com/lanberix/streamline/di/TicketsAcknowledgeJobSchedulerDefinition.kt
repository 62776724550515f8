/*
 * Creates a TicketsAcknowledgeJobSchedulerDefault for the Koin container. It uses the scope's
 * ConfigProvider and TicketsAcknowledgeTaskRunner, with a logger named after the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeTaskRunner

import kotlin.jvm.functions.Function2

internal object TicketsAcknowledgeJobSchedulerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, TicketsAcknowledgeJobSchedulerDefault> {
    /**
     * The definition parameters are ignored, and both dependencies come from the scope. The three
     * constructor arguments must stay in config, runner, logger order to match positionally.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): TicketsAcknowledgeJobSchedulerDefault = TicketsAcknowledgeJobSchedulerDefault(
        _scope.get<ConfigProvider>(),
        _scope.get<TicketsAcknowledgeTaskRunner>(),
        LoggerFactory.getLogger(TicketsAcknowledgeJobSchedulerDefault::class.java)
    )
}
