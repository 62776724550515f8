/*
 * Assembles a JSEnvironmentBuilderForFormRelatedItem from two sources. Only PositionsRepository is
 * resolved through the Koin scope. The privilege, user, resource, network and CO providers are
 * fetched from DependencyInjector by their implementation classes and held under their interface
 * types. The definition parameters are ignored. All dependencies are gathered first and then
 * handed to the constructor in one positional call.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.net.NetworkManagerImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JSEnvironmentBuilderForFormRelatedItemFactory :
    Function2<Scope, DefinitionParameters, JSEnvironmentBuilderForFormRelatedItem> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): JSEnvironmentBuilderForFormRelatedItem {
        val logger: Logger = LoggerFactory.getLogger(JSEnvironmentBuilderForFormRelatedItem::class.java)
        // Each DependencyInjector lookup names the concrete Impl class, so changing an
        // implementation means editing this line rather than a Koin binding.
        val privilegeProvider: CustomObjectPrivilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java)
        val userProvider: UserProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        val resourceProvider: StreamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl::class.java)
        // Koin throws here if the scope has no PositionsRepository definition.
        val repository = scope.get<PositionsRepository>()
        // Uses the core.controller NetworkManager, obtained as NetworkManagerImpl, not the
        // domain.common NetworkManager that the script synchronizer factory takes from Koin.
        val manager: NetworkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)
        val coProvider: COProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        // Keep this order: privilege, user, resource, repository, manager, CO provider.
        return JSEnvironmentBuilderForFormRelatedItem(
            logger,
            privilegeProvider,
            userProvider,
            resourceProvider,
            repository,
            manager,
            coProvider,
        )
    }
}
