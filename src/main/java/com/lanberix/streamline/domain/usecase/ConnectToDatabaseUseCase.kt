/*
 * Declares the step that connects to the main database on a given server.
 */
package com.lanberix.streamline.domain.usecase

interface ConnectToDatabaseUseCase {
    fun onConnectToMainDatabase(server: String)
}
