/*
 * Gives the Koin-bound BundleStorage to callers without constructor injection; inject resolves it
 * lazily on first access.
 */
package com.lanberix.streamline.navigation

import com.lanberix.common.injector.Global
import org.koin.core.KoinComponent
import org.koin.core.inject

@Global
@Deprecated(message = "Used to connect with old java classes")
class BundleStorageProvider: KoinComponent {

    val bundleStorage: BundleStorage by inject()

}
