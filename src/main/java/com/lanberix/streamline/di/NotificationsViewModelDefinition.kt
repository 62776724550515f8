/*
 * Koin definition for the notifications view model, the top of the notification chain: its
 * retriever comes from Koin, which in turn needs the item mapper.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.notification.vm.NotificationsViewModelImpl
import org.koin.core.definition.Definition

/**
 * The localization and navigation managers come from DependencyInjector, not Koin.
 */
internal val NotificationsViewModelDefinition: Definition<NotificationsViewModelImpl> =
    {
        NotificationsViewModelImpl(
            logger = LoggerFactory.getLogger(NotificationsViewModelImpl::class.java),
            l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java),
            navigationManager = DependencyInjector.getInstance(NavigationManager::class.java),
            notificationsRetriever = get(),
        )
    }
