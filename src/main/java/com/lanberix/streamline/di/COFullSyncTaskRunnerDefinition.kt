/*
 * Supplies a Koin definition that builds COFullSyncTaskRunnerDefault from one dependency, which
 * Koin resolves by its parameter type.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.manager.job.task.COFullSyncTaskRunnerDefault
import org.koin.core.definition.Definition

internal val COFullSyncTaskRunnerDefinition: Definition<COFullSyncTaskRunnerDefault> = {
    COFullSyncTaskRunnerDefault(
        get(),
    )
}
