package com.lanberix.streamline.di

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.db.DatabaseService
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.position.LocationUpdatesHolder
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Collects the Koin definitions. Empty modules add nothing, but they still hold their place in the
 * list that modules() returns.
 */
object KoinInjector {

    // The module bodies live in their own files (CommonModule, DbModule, DaoModule, ...); each
    // definition there goes through the per-class *Definition/*Factory object that holds the
    // constructor arguments.
    private val commonModule = module { CommonModule(this) }

    private val logicModule = module { LogicModuleDefinition(this) }

    private val apiModule = module(moduleDeclaration = ApiModuleInit)

    private val managersModule = module { ManagersModule(this) }

    /**
     * @return the list of `Module`s to load into Koin for injection
     */
    fun modules(): List<Module> = listOf(
        commonModule,
        dbModule,
        daoModule,
        repositoryModule,
        useCaseModule,
        logicModule,
        viewModelModule,
        networkModule,
        apiModule,
        adapterModule,
        providersModule,
        managersModule,
        jobsModule,
        *ReferenceDialogModule.modules(),
        *GlobalReferenceDialogModule.modules(),
        *RTLDialogModule.modules(),
        *JournalDialogModule.modules()
    )

    /**
     * Throws ClassCastException when the provider does not also implement DatabaseService.
     */
    internal fun makeDatabaseService(databaseProvider: DatabaseProvider): DatabaseService {
        return databaseProvider as DatabaseService
    }

    // The positions repository also serves as the holder of location updates.
    internal fun makeLocationUpdatesHolder(repository: PositionsRepository?): LocationUpdatesHolder {
        // A null repository makes this cast throw instead of returning null.
        return repository as LocationUpdatesHolder
    }

}
