/*
 * Contract for building a BaseRequest envelope for a server and command, either with typed
 * parameters or with none.
 */
package com.lanberix.streamline.data.net.requestBuilder

import com.lanberix.streamline.data.net.BaseRequest

interface ApiRequestCreator {

    fun <T> create(
        server: String,
        command: String,
        params: T?
    ): BaseRequest<T>

    fun create(
        server: String,
        command: String
    ): BaseRequest<Any>

}
