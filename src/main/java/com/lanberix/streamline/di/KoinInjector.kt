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

    private val commonModule = module { }

    private val dbModule = module { }

    private val daoModule = module { }

    private val repositoryModule = module { }

    private val useCaseModule = module { }

    private val logicModule = module { }

    private val viewModelModule = module { }

    private val networkModule = module { }

    private val apiModule = module { }

    /**
     * Each definition passes its Scope and parameters to a factory object's invoke operator. As a
     * single, the result is built once on first request and then reused.
     */
    private val adapterModule = module {
        single { FilterMatcherCreatorFactory(this, it) }
        single { NetworkManagerAdapterFactory(this, it) }
        single { Migration4to5Factory(this, it) }
        single { Migration6to7Factory(this, it) }
        single { Migration7to8Factory(this, it) }
        single { Migration8to9Factory(this, it) }
        single { Migration9to10Factory(this, it) }
        single { Migration10to11Factory(this, it) }
        single { Migration12to13Factory(this, it) }
    }

    private val providersModule = module { }

    private val managersModule = module { }

    private val jobsModule = module { }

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
    private fun makeDatabaseService(databaseProvider: DatabaseProvider): DatabaseService {
        return databaseProvider as DatabaseService
    }

    // The positions repository also serves as the holder of location updates.
    private fun makeLocationUpdatesHolder(repository: PositionsRepository?): LocationUpdatesHolder {
        // A null repository makes this cast throw instead of returning null.
        return repository as LocationUpdatesHolder
    }

}
