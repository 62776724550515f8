/*
 * Supplies the Koin definition that creates a RoomDatabaseProvider from the Android context and
 * exposes it to the container as DatabaseProvider.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.db.RoomDatabaseProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val DatabaseProviderDefinition: Definition<DatabaseProvider> = {
    RoomDatabaseProvider(
        androidContext(),
    )
}
