/*
 * Koin definition for the notifications retriever. It takes the event bus and the instance,
 * notification and storage providers from DependencyInjector, and four collaborators from Koin.
 * One of those, notificationItemMapper, is the type NotificationItemMapperDefinition builds, and
 * NotificationsViewModelDefinition in turn asks Koin for this retriever.
 */
package com.lanberix.streamline.di

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationsRetrieverImpl
import org.koin.core.definition.Definition

/**
 * Arguments are evaluated in the order written, so the first get() without a binding throws and
 * the DependencyInjector lookups after it never run.
 */
internal val NotificationsRetrieverDefinition: Definition<NotificationsRetrieverImpl> =
    {
        NotificationsRetrieverImpl(
            logger = LoggerFactory.getLogger(NotificationsRetrieverImpl::class.java),
            downloader = get(),
            multiServerProvider = get(),
            eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java),
            instanceProvider = DependencyInjector.getInstance(
                CustomInstanceProviderImpl::class.java),
            notificationProvider = DependencyInjector.getInstance(
                ActivityDashboardNotificationProviderImpl::class.java),
            storageManager = DependencyInjector.getInstance(StorageManagerImpl::class.java),
            notificationItemMapper = get(),
            navigationHelper = get(),
        )
    }
