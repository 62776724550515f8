/*
 * Supplies Koin with a GlobalScriptExecutorImpl. Each call creates a logger tagged with that
 * class, pulls the GlobalScriptsRepository from the resolving scope, and passes both to the
 * constructor with the logger first. The definition parameters are not read.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorImpl
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GlobalScriptExecutorImplFactory :
    Function2<Scope, DefinitionParameters, GlobalScriptExecutorImpl> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): GlobalScriptExecutorImpl {
        val logger: Logger = LoggerFactory.getLogger(
            GlobalScriptExecutorImpl::class.java,
        )
        // Koin throws here if the scope has no GlobalScriptsRepository definition.
        val repository = scope.get<GlobalScriptsRepository>()
        return GlobalScriptExecutorImpl(
            logger,
            repository,
        )
    }
}
