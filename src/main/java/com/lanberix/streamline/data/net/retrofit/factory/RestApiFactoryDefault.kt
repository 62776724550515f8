/*
 * Builds a Retrofit-backed RestApi for one server. The server name is mapped to a base URL, an
 * OkHttp client is made for that same server, and Gson gets a Date adapter and no HTML escaping.
 * create stores the server in a field before createRetrofit runs, because createRetrofit reads
 * that field instead of taking the server as a parameter.
 */
package com.lanberix.streamline.data.net.retrofit.factory

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lanberix.streamline.data.net.converter.DateConverter
import com.lanberix.streamline.data.net.retrofit.RestApi
import com.lanberix.streamline.data.net.retrofit.factory.baseUrlMapper.BaseUrlMapper
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory
import com.lanberix.streamline.domain.Logger
import java.util.Date
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestApiFactoryDefault(
    private val baseUrlMapper: BaseUrlMapper,
    private val okHttpClientFactory: OkHttpClientFactory,
    private val logger: Logger,
) : RestApiFactory {

    /**
     * Set by create and read by createRetrofit, so reading it before any create call throws
     * UninitializedPropertyAccessException. Each create call overwrites it, so the instance
     * remembers only the latest server.
     */
    private lateinit var server: String

    override fun create(server: String) =
        server.run {
            // This assignment must come before createRetrofit, which passes this field, not the
            // mapped base URL, to the OkHttp client factory.
            this@RestApiFactoryDefault.server = server
            baseUrlMapper.map(server)
        }.let {
            createRetrofit(it)
        }.create(RestApi::class.java)

    private fun createRetrofit(baseUrl: String) =
        okHttpClientFactory.create(server).let { okHttpClient ->
            createGsonConverterFactory().let { gsonConverterFactory ->
                Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(okHttpClient)
                        .addCallAdapterFactory(CoroutineCallAdapterFactory())
                        .addConverterFactory(gsonConverterFactory)
                        .build()
            }
        }

    private fun createGsonConverterFactory() =
        GsonBuilder().apply {
            // Date fields in JSON are read and written through DateConverter, which is given the
            // logger.
            registerTypeAdapter(Date::class.java, DateConverter(logger))
            // Keeps characters such as <, > and & literal in the JSON that Gson writes, instead of
            // turning them into unicode escapes.
            disableHtmlEscaping()
        }.create().let {
            GsonConverterFactory.create(it)
        }
}
