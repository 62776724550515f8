/*
 * Exposes the Koin-provided LocationChangedAndroidCase to classes that Koin does not create, such
 * as broadcast receivers.
 */
package com.lanberix.streamline.receiver

import com.lanberix.streamline.usecase.LocationChangedAndroidCase

import org.koin.core.KoinComponent
import org.koin.core.inject

class LocationChangedUseCaseProvider : KoinComponent {
    val locationChangedAndroidCase: LocationChangedAndroidCase by inject()
}
