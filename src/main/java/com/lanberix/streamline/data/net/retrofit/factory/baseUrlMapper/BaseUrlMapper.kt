/*
 * Converts a server name into the base URL used for its requests.
 */
package com.lanberix.streamline.data.net.retrofit.factory.baseUrlMapper

interface BaseUrlMapper {
    fun map(server: String): String
}
