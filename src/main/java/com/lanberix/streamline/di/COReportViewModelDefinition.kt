/*
 * Koin definition that builds the CO report view model, taking the reports logic, multi-server
 * provider and UI navigator from Koin and the localization and navigation managers from
 * DependencyInjector.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.domain.co_report.COReportsLogicImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.co_report.COReportViewModelImpl
import org.koin.core.definition.Definition

/**
 * The three get() calls resolve by constructor parameter type when Koin runs this lambda, so a
 * missing binding for any of them fails here, before the view model exists.
 */
internal val COReportViewModelDefinition: Definition<COReportViewModelImpl> =
    {
        COReportViewModelImpl(
            logger = LoggerFactory.getLogger(COReportsLogicImpl::class.java),
            coReportsLogic = get(),
            l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java),
            navigationManager = DependencyInjector.getInstance(NavigationManager::class.java),
            multiServerProvider = get(),
            uiNavigator = get(),
        )
    }
