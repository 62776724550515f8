/*
 * Supplies OkHttp clients per server, with an optional explicit timeout.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import okhttp3.OkHttpClient

interface OkHttpClientFactory {

    fun create(server: String, timeout: Long): OkHttpClient

    fun create(server: String): OkHttpClient
}
