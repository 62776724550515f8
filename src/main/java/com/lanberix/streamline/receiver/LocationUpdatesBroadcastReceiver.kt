/*
 * Handles broadcasts that carry fused-location results. It logs every received location's
 * coordinates, accuracy, time and mock flag, then passes any non-empty location list to
 * LocationChangedAndroidCase through a lazily built provider. Broadcasts with a null context or
 * intent, or with a different action, are only logged.
 */
package com.lanberix.streamline.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.LocationResult
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger

/**
 * Receiver for processing location updates.
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {
    companion object {
        // Read on first use: the logger is null until the application has initialised it.
        private val log: Logger by lazy { LoggerFactory.getLogger(LocationUpdatesBroadcastReceiver::class.java) }
        /**
         * Only intents whose action equals this string are processed.
         */
        const val ACTION = "com.lanberix.streamline.action.PROCESS_LOCATION_UPDATES"
    }

    /**
     * Created the first time a non-empty result is handed off, so ignored or empty broadcasts
     * never cause a Koin lookup.
     */
    private val provider: LocationChangedUseCaseProvider by lazy {
        LocationChangedUseCaseProvider()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        log.toInfo("Location updates: onReceive()")
        if (context != null && intent != null && intent.action == ACTION) {
            // Returns null when the intent holds no location result, and then nothing else
            // happens.
            val result = LocationResult.extractResult(intent)
            if (result != null) {
                // For one location the output is, for example, "52.1,4.3 acc: 10.0, time: 1000,
                // mock: false". Entries for several locations are joined with ", ".
                val resultString = result.locations.joinToString { it ->
                    val latitude = "${it.latitude},${it.longitude}"
                    val accStr = "acc: ${it.accuracy}"
                    val timeStr = "time: ${it.time}"
                    val mockStr = "mock: ${it.isFromMockProvider}"
                    "$latitude $accStr, $timeStr, $mockStr" }
                log.toTrace(String.format("Location updates: get location result: %s", resultString))
                if (result.locations.isNotEmpty()) {
                    provider.locationChangedAndroidCase.onLocationUpdatesReceived(
                        updates = result.locations
                    )
                }
            }
        }
    }
}
