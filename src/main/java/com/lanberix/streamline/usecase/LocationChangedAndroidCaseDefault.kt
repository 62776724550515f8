package com.lanberix.streamline.usecase

import android.location.Location

import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase
import com.lanberix.streamline.position.LocationUpdatesHolder

/**
 * Handles a batch of location updates delivered in the background: prepares the app for
 * background work (as JobWorker does), then hands the batch to the holder that keeps the actual
 * position.
 */
class LocationChangedAndroidCaseDefault(
    private val backgroundTaskPreExecuteUseCase: BackgroundTaskPreExecuteUseCase,
    private val locationUpdatesHolder: LocationUpdatesHolder,
    private val userPreferences: UserPreferences
) : LocationChangedAndroidCase {

    override fun onLocationUpdatesReceived(updates: List<Location>) {
        backgroundTaskPreExecuteUseCase.preExecute()
        locationUpdatesHolder.holdLocationUpdates(updates)
    }
}
