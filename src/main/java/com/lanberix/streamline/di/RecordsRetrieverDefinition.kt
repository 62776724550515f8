package com.lanberix.streamline.di

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.RecordsRetrieverImpl
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.net.NetworkManagerImpl
import org.koin.core.definition.Definition

/**
 * Same cast pattern as the grid dialog definition. Each DependencyInjector lookup is narrowed to
 * the interface the constructor takes, and a mismatch throws ClassCastException at construction.
 * The GreenRobotEventBus instance is passed in as LanberixEventBus. searchProvider is the only
 * Koin-resolved dependency, so SearchProviderDefinition must be registered, or resolution fails
 * when this runs.
 */
internal val RecordsRetrieverDefinition: Definition<RecordsRetrieverImpl> =
    {
        RecordsRetrieverImpl(
            logger = LoggerFactory.getLogger(RecordsRetrieverImpl::class.java),
            coProvider = DependencyInjector.getInstance(
                COProviderImpl::class.java) as COProvider,
            instanceProvider = DependencyInjector.getInstance(
                CustomInstanceProviderImpl::class.java) as CustomInstanceProvider,
            viewProvider = DependencyInjector.getInstance(
                CustomViewProviderImpl::class.java) as CustomViewProvider,
            networkManager = DependencyInjector.getInstance(
                NetworkManagerImpl::class.java) as NetworkManager,
            eventBus = DependencyInjector.getInstance(
                GreenRobotEventBus::class.java) as LanberixEventBus,
            l10n = DependencyInjector.getInstance(
                L10NProviderImpl::class.java) as L10NProvider,
            toastProvider = DependencyInjector.getInstance(
                ToastProviderImpl::class.java) as ToastProvider,
            searchProvider = get(),
        )
    }
