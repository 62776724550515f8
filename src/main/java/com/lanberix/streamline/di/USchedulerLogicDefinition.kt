/*
 * Builds the scheduler logic for the dependency container by gathering a logger and eleven
 * collaborators, then passing them all to the default implementation, which is returned as the
 * interface type.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.action.ModelViewActionsRetriever
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.helper.FilterMatcherCreator
import com.lanberix.streamline.domain.navigation.UINavigator
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.domain.uscheduler.USchedulerActionsExecutor
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic
import com.lanberix.streamline.domain.uscheduler.USchedulerLogicDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerRepository
import com.lanberix.streamline.domain.uscheduler.eventsRetriever.USchedulerEventsRetriever
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendRetriever
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object USchedulerLogicDefinition : Function2<Scope, DefinitionParameters, USchedulerLogic> {
    /**
     * The return type is the interface, so whatever uses this definition sees only the scheduler
     * logic contract.
     */
    override fun invoke(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): USchedulerLogic {
        //we have to get all dependencies needed
        val logger: Logger = LoggerFactory.getLogger(USchedulerLogicDefault::class.java)
        // The logger is made directly by the factory, not from the scope, and is tagged with the
        // implementation class; every other dependency below is a scope lookup keyed on the
        // declared type, failing if that type has no definition.
        val preferences: UserPreferences = scope.get()
        val schedulerRepository: USchedulerRepository = scope.get()
        val recordsRepository: RecordsRepository = scope.get()
        val modelsRepository: ModelsRepository = scope.get()
        val modelResourcesRepository: ModelResourcesRepository = scope.get()
        val actionsRetriever: ModelViewActionsRetriever = scope.get()
        val executor: USchedulerActionsExecutor = scope.get()
        val creator: FilterMatcherCreator = scope.get()
        val legendRetriever: LegendRetriever = scope.get()
        val navigator: UINavigator = scope.get()
        val service: DeviceService = scope.get()
        val eventsRetriever: USchedulerEventsRetriever = scope.get()
        // Arguments are positional, so their order here follows the constructor, not the lookup
        // order above: the records repository comes after the resources repository, and the events
        // retriever is passed before the actions retriever.
        return USchedulerLogicDefault(
            logger,
            preferences,
            schedulerRepository,
            modelsRepository,
            modelResourcesRepository,
            recordsRepository,
            eventsRetriever,
            actionsRetriever,
            executor,
            legendRetriever,
            creator,
            navigator,
            service,
        )
    }

}
