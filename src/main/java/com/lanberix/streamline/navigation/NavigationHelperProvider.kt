package com.lanberix.streamline.navigation

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Provider to get the navigation helper by java class.
 */
@Deprecated(message = "from .java usage")
object NavigationHelperProvider : KoinComponent {
    @JvmStatic
    val navigationHelper : NavigationHelper by inject()
}
