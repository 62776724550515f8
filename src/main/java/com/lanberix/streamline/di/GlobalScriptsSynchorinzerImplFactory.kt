/*
 * Supplies Koin with a GlobalScriptsSynchorinzerImpl built from a class-tagged logger and the
 * NetworkManager and GlobalScriptsRepository resolved from the scope. The definition parameters
 * are not used. Arguments are positional, in the order logger, manager, repository.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchorinzerImpl
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GlobalScriptsSynchorinzerImplFactory :
    Function2<Scope, DefinitionParameters, GlobalScriptsSynchorinzerImpl> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): GlobalScriptsSynchorinzerImpl {
        val logger: Logger = LoggerFactory.getLogger(
            GlobalScriptsSynchorinzerImpl::class.java,
        )
        // This is the domain.common NetworkManager, a different type from the core.controller
        // NetworkManager used by the JS environment factory.
        val manager = scope.get<NetworkManager>()
        val repository = scope.get<GlobalScriptsRepository>()
        return GlobalScriptsSynchorinzerImpl(
            logger,
            manager,
            repository,
        )
    }
}
