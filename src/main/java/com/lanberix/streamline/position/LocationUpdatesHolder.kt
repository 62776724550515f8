/*
 * Lets a component receive batches of location updates.
 */
package com.lanberix.streamline.position

import android.location.Location

interface LocationUpdatesHolder {

    fun holdLocationUpdates(updates: List<Location>)

}
