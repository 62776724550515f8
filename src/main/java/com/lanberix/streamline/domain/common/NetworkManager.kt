/*
 * Exposes a single read-only flag telling whether internet access is available.
 */
package com.lanberix.streamline.domain.common

interface NetworkManager {

    val isInternetAvailable: Boolean
}
