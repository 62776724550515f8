/*
 * Exposes the Koin-bound HandleUrlStrategy, resolved lazily on first access, as a static getter.
 */
package com.lanberix.streamline.co.ui

import com.lanberix.streamline.navigation.HandleUrlStrategy

import org.koin.core.KoinComponent
import org.koin.core.inject

object HandleUrlStrategyProvider: KoinComponent {

    @JvmStatic
    val handleUrlStrategy: HandleUrlStrategy by inject()

}
