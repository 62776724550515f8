/*
 * Koin definition for Migration6to7Impl. It resolves Context and MultiServerProvider from the
 * given scope and creates a logger tagged with the migration class before calling the constructor.
 */
package com.lanberix.streamline.di

import android.content.Context
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration6to7Impl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration6to7Factory : (Scope, DefinitionParameters) -> Migration6to7Impl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration6to7Impl {
        val context = scope.get<Context>()
        // The logger is tagged with the Impl class, so log lines name the migration step.
        val logger: Logger = LoggerFactory.getLogger(Migration6to7Impl::class.java)
        val multiServerProvider = scope.get<MultiServerProvider>()
        return Migration6to7Impl(context, logger, multiServerProvider)
    }

}
