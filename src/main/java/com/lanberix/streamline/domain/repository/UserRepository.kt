/*
 * Declares a synchronous, non-null session string lookup keyed by server.
 */
package com.lanberix.streamline.domain.repository

interface UserRepository {
    fun getSession(server: String): String

}
