/*
 * Builds the reports logic object for the dependency container: a logger made for the
 * implementation class plus six collaborators looked up from the current scope, all passed to the
 * constructor.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.co_report.COReportsLogicImpl
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.repository.COReportsRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Shaped as a Koin definition function, so it can be handed straight to a single or factory
 * declaration in place of a lambda.
 */
object COReportsLogicDefinition : Function2<Scope, DefinitionParameters, COReportsLogicImpl> {
    override fun invoke(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): COReportsLogicImpl {
        val logger: Logger = LoggerFactory.getLogger(COReportsLogicImpl::class.java)
        // Each lookup resolves by the declared variable type and throws if no definition for that
        // type is registered.
        val modelResourcesRepository: ModelResourcesRepository = scope.get()
        val reportsRepository: COReportsRepository = scope.get()
        val switcher: ViewContentSwitcher = scope.get()
        val manager: NetworkManager = scope.get()
        val modelsRepository: ModelsRepository = scope.get()
        val creator: JSEnvironmentBuilderCreator = scope.get()
        return COReportsLogicImpl(
            logger,
            modelsRepository,
            modelResourcesRepository,
            reportsRepository,
            switcher,
            manager,
            creator
        )
    }
}
