/*
 * Supplies a logger named after the application class, so every Logger injected through this
 * definition shares that name; parameters are unused.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.domain.Logger

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val ApplicationLoggerFactory: Scope.(parameters: DefinitionParameters) -> Logger =
    { LoggerFactory.getLogger(StreamlineApplication::class.java) }
