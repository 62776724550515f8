/*
 * Builds the DatabaseService through KoinInjector.makeDatabaseService, resolving its one argument
 * from Koin and casting the result.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.db.DatabaseService
import org.koin.core.definition.Definition

internal val DatabaseServiceDefinition: Definition<DatabaseService> = {
    KoinInjector.makeDatabaseService(
        get(),
    ) as DatabaseService
}
