/*
 * Gathers six domain objects behind one Koin component, so callers reach them through a
 * UseCaseProvider instead of each injecting them itself.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.domain.co_report.ViewContentSwitcher
import com.lanberix.streamline.domain.download.Downloader
import com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchronizer
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic
import com.lanberix.streamline.domain.usecase.ConnectToDatabaseUseCase
import com.lanberix.streamline.domain.usecase.FirstEverStartUseCase

import org.koin.core.KoinComponent
import org.koin.core.inject

// The root scope is taken when the provider is built; each instance is resolved on first access.
@Global
class UseCaseProvider : KoinComponent {
    /**
     * Koin must already be started with a definition for each type here; a missing definition
     * fails only when that property is first read, not when the provider is built.
     */
    val connectToDatabaseUseCase: ConnectToDatabaseUseCase by inject()
    val downloader: Downloader by inject()
    val firstEverStartUseCase: FirstEverStartUseCase by inject()
    val viewContentSwitcher: ViewContentSwitcher by inject()
    val globalScriptsSynchronizer: GlobalScriptsSynchronizer by inject()
    val uschedulerLogic: USchedulerLogic by inject()
}
