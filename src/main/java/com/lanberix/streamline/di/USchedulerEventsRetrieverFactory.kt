/*
 * Builds a USchedulerEventsRetrieverDefault for Koin by resolving six dependencies from the
 * calling scope: the records, model resources and models repositories, ConfigProvider,
 * UserProvider and FilterMatcherCreator.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.helper.FilterMatcherCreator
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.providers.UserProvider
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.domain.uscheduler.eventsRetriever.USchedulerEventsRetrieverDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object USchedulerEventsRetrieverFactory : (Scope, DefinitionParameters) -> USchedulerEventsRetrieverDefault {
    /**
     * All six are looked up on each call and passed positionally; if any one is missing from the
     * scope, scope.get fails and no retriever is built.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): USchedulerEventsRetrieverDefault =
        USchedulerEventsRetrieverDefault(
            scope.get<RecordsRepository>(),
            scope.get<ModelResourcesRepository>(),
            scope.get<ModelsRepository>(),
            scope.get<ConfigProvider>(),
            scope.get<UserProvider>(),
            scope.get<FilterMatcherCreator>()
        )
}
