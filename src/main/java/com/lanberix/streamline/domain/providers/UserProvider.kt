/*
 * Answers questions about the current user: id, login state, offline login, approval and logout
 * progress.
 */
package com.lanberix.streamline.domain.providers

interface UserProvider {
    fun getCurrentUserId(): Int

    fun hasLoggedUser(): Boolean

    fun isUserLoggedInOffline(): Boolean

    fun hasApprovedLoggedUser(): Boolean

    fun isLogoutInProgress(): Boolean
}
