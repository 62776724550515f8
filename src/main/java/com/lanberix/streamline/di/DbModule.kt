/*
 * Registers the database provider and the database service as Koin singletons. The service's
 * definition resolves its argument from this same container.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.db.DatabaseService
import org.koin.dsl.module

internal val dbModule = module {
    single<DatabaseProvider>(definition = DatabaseProviderDefinition)
    single<DatabaseService>(definition = DatabaseServiceDefinition)
}
