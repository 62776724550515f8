/*
 * Binds the domain provider interfaces and the executors provider to single instances, most of
 * them built with no arguments. The phone state provider instead takes the Android context
 * registered with Koin at startup.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.ConfigProviderAdapterDefault
import com.lanberix.streamline.co_core.adapter.MultiServerProviderAdapterDefault
import com.lanberix.streamline.co_core.adapter.UserProviderAdapterDefault
import com.lanberix.streamline.data.utils.ExecutorsProvider
import com.lanberix.streamline.data.utils.ExecutorsProviderImpl
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.providers.MultiServerProvider
import com.lanberix.streamline.domain.providers.PhoneStateProvider
import com.lanberix.streamline.domain.providers.UserProvider
import com.lanberix.streamline.provider.PhoneStateProviderDefault

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

internal val providersModule = module {
    single<MultiServerProvider> { MultiServerProviderAdapterDefault() }
    single<ConfigProvider> { ConfigProviderAdapterDefault() }
    single<UserProvider> { UserProviderAdapterDefault() }
    // androidContext() fails when this single is first resolved if no Android context was
    // registered when Koin was started.
    single<PhoneStateProvider> { PhoneStateProviderDefault(androidContext()) }
    single<ExecutorsProvider> { ExecutorsProviderImpl() }
}
