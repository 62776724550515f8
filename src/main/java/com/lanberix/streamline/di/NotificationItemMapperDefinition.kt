/*
 * Koin definition that builds the notification item mapper only from DependencyInjector lookups,
 * so it needs no other Koin bindings. NotificationsRetrieverDefinition asks Koin for a
 * notificationItemMapper through get(), which this definition can supply.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItemMapperImpl
import org.koin.core.definition.Definition

/**
 * The storage, device and localization managers are passed as returned, without the interface
 * casts used in the grid dialog definition.
 */
internal val NotificationItemMapperDefinition: Definition<NotificationItemMapperImpl> =
    {
        NotificationItemMapperImpl(
            logger = LoggerFactory.getLogger(NotificationItemMapperImpl::class.java),
            storageManager = DependencyInjector.getInstance(StorageManagerImpl::class.java),
            deviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java),
            l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java),
        )
    }
