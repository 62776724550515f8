/*
 * Turns a server name into a ready-to-use RestApi client.
 */
package com.lanberix.streamline.data.net.retrofit.factory

import com.lanberix.streamline.data.net.retrofit.RestApi

interface RestApiFactory {

    fun create(server: String): RestApi
}
