/*
 * Contract for receiving a batch of Android location updates as one list.
 */
package com.lanberix.streamline.usecase

import android.location.Location

interface LocationChangedAndroidCase {
    fun onLocationUpdatesReceived(updates: List<Location>)
}
