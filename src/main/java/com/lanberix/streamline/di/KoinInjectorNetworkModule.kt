/*
 * Declares a Koin module that binds six network-layer interfaces to single shared instances. Each
 * instance comes from a matching definition function that receives the resolving scope and the
 * first lookup's parameters, so it can pull its own dependencies from the container.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreatorDefault
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.data.net.retrofit.RestApiProviderDefault
import com.lanberix.streamline.data.net.retrofit.factory.RestApiFactory
import com.lanberix.streamline.data.net.retrofit.factory.RestApiFactoryDefault
import com.lanberix.streamline.data.net.retrofit.factory.baseUrlMapper.BaseUrlMapper
import com.lanberix.streamline.data.net.retrofit.factory.baseUrlMapper.BaseUrlMapperDefault
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactoryDefault
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TrustManagerCreator
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TrustManagerCreatorImpl

import org.koin.dsl.module

internal val networkModule = module {
    // Singles are created lazily on first request and then cached, so parameters passed to later
    // lookups are ignored, and the order of these declarations does not matter.
    single<RestApiProvider> { RestApiProviderDefinition(this, it) }
    single<RestApiFactory> { RestApiFactoryDefinition(this, it) }
    single<OkHttpClientFactory> { OkHttpClientFactoryDefinition(this, it) }
    single<BaseUrlMapper> { BaseUrlMapperDefinition(this, it) }
    single<ApiRequestCreator> { ApiRequestCreatorDefinition(this, it) }
    single<TrustManagerCreator> { TrustManagerCreatorDefinition(this, it) }
}
