/*
 * Declares a single check, checkForFirstStart, which returns no result.
 */
package com.lanberix.streamline.domain.usecase

interface FirstEverStartUseCase {
    fun checkForFirstStart()
}
