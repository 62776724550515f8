package com.lanberix.streamline.position

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.utils.PermissionHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.entity.serialized.Position
import com.lanberix.streamline.domain.manager.LocationUpdatesManager
import com.lanberix.streamline.domain.providers.PhoneStateProvider
import com.lanberix.streamline.domain.repository.position.PositionsRepository

class PositionsRepositoryDefault(
    private val context: Context,
    private val phoneStateProvider: PhoneStateProvider,
    private val preferences: UserPreferences,
    private val locationUpdatesManager: LocationUpdatesManager
) : PositionsRepository,
    LocationUpdatesHolder {

    private val client: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Starts an async fetch so a cached location may already exist by the first getActualPosition
     * call.
     */
    override fun initialize() {
        askLastLocationFromClient()
    }

    /**
     * Returns an instance of the [Position] with actual location data,
     * or [Position.EMPTY] if location has not yet been obtained.
     */
    override fun getActualPosition(): Position {
        if (!PermissionHelper.accessLocationPermissionsGranted(context)) {
            log.toError("Positions repository: Access to location is not granted")
            return Position.EMPTY
        }

        // If lastKnownLocation is null, try to get it fresh and block for a short while
        if (lastKnownLocation == null) {
            // Trigger async fetch
            askLastLocationFromClient()
            
            // Wait up to 500ms for the listener to deliver a location.
            val startTime = System.currentTimeMillis()
            val timeout = 500L
            // Polls every 50 ms and blocks the caller for at most about 500 ms. The listener fills
            // lastKnownLocation from another callback.
            while (lastKnownLocation == null && System.currentTimeMillis() - startTime < timeout) {
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    log.toError(e)
                    // On interrupt it stops waiting and returns whatever is cached, possibly the
                    // empty position.
                    break
                }
            }
        }

        // Cell and signal strength are read now, not when the location was taken.
        return lastKnownLocation?.let {
            Position(
                it.latitude,
                it.longitude,
                it.altitude,
                it.accuracy,
                phoneStateProvider.getCell(),
                phoneStateProvider.getSignalStrength(),
                it.time,
                it.provider ?: ""
            )
        } ?: run {
            log.toDebug("Positions repository: returning EMPTY position with cell data only - lastKnownLocation is null (instance: ${hashCode()})")
            // Even without a location, the result still carries current cell data.
            Position.EMPTY.copy(
                cell = phoneStateProvider.getCell(),
                rssi = phoneStateProvider.getSignalStrength()
            )
        }
    }

    /**
     * A [LocationUpdatesHolder.holdLocationUpdates] implementation
     * that is used to preserve actual updates to be accessible
     * in [PositionsRepository.getActualPosition] method.
     *
     * This method filters the updates that are actually kept
     * if they are in user area and have acceptable accuracy.
     *
     * When update batch would be filtered, new last update from
     * Location Service is fetched by [askLastLocationFromClient] method.
     *
     * @param updates A [List]<[Location]> with actual updates.
     */
    override fun holdLocationUpdates(updates: List<Location>) {
        log.toDebug(String.format("Positions holder: hold %d location updates", updates.size))

        // Updates are applied in order, so the last accepted one wins. Each accuracy check
        // compares against the location accepted just before it.
        updates.forEach { location ->
            if (isInUserArea(location)) {
                if (isOkByAccuracy(location)) {
                    lastKnownLocation = location
                } else {
                    log.toTrace(String.format("Location %f, %f is with high accuracy", location.latitude, location.longitude))
                }
                // Note: If location is not OK by accuracy, we don't update lastKnownLocation
                // but also don't clear it, so any previous last known location remains available
            } else {
                log.toTrace(String.format("Location %f, %f is outside user area", location.latitude, location.longitude))
                // Note: If location is outside user area, we don't update lastKnownLocation
                // but also don't clear it, so any previous last known location remains available
            }
        }

        // Runs after every batch, even an empty one or one where nothing was accepted.
        askLastLocationFromClient()
    }

    /**
     * This method uses [FusedLocationProviderClient.getLastLocation]
     * to receive actual last obtained location from underlying system service.
     *
     * The received location may be null.
     */
    private fun askLastLocationFromClient() {
        // Check permissions before making the call
        if (!PermissionHelper.accessLocationPermissionsGranted(context)) {
            log.toError("Positions repository: Access to location is not granted")
            return
        }

        client.lastLocation.addOnSuccessListener(lastUpdateReceivedListener)
    }

    /**
     * A callback that is scheduled when the new location is
     * actual received, after system service is asked by
     * [askLastLocationFromClient].
     */
    private val lastUpdateReceivedListener = OnSuccessListener<Location> {
        if (it == null) {
            // Position service returned no location data.
            log.toTrace("Positions repository: asked last location: null")

            // Try to restart location updates if they seem to have stopped
            locationUpdatesManager.restartListenLocationUpdates()
        } else {
            log.toTrace(
                String.format(
                    "Positions repository: asked last location: %s, %s from %s acc %f time %d, mock: %s",
                    it.latitude,
                    it.longitude,
                    it.provider,
                    it.accuracy,
                    it.time,
                    it.isFromMockProvider
                )
            )

            // The same area and accuracy filters apply as for batched updates.
            if (isInUserArea(it) && isOkByAccuracy(it)) {
                lastKnownLocation = it
                log.toTrace("Positions repository: have updated lastKnownLocation")
            }
        }
    }

    private fun isInUserArea(location: Location): Boolean {
        // The setting is in kilometres. For example, 5 becomes 5000 m. A value of zero or less
        // turns the area check off.
        val radius = preferences.getInt(SETTING_AREA_RADIUS, 0).times(1000)
        if (radius <= 0) return true

        val latitudeSetting = preferences.getString(SETTING_AREA_LATITUDE)
        // An empty setting means 0.0. Non-numeric text throws NumberFormatException.
        val areaLat = if (latitudeSetting.isEmpty()) 0.0 else latitudeSetting.toDouble()
        val longitudeSetting = preferences.getString(SETTING_AREA_LONGITUDE)
        val areaLon = if (longitudeSetting.isEmpty()) 0.0 else longitudeSetting.toDouble()

        val userAreaCenter = Location("user_area").apply {
            latitude = areaLat
            longitude = areaLon
        }

        // distanceTo returns metres, which matches the radius.
        val distance = userAreaCenter.distanceTo(location)
        val isOk = distance <= radius

        if (!isOk) {
            log.toTrace(
                String.format(
                    "Positions repository: isInUserArea() returns false for " +
                            "userAreaCenter.distanceTo(location): %f & userAreaRadiusInMeters: %d",
                    distance, radius
                )
            )
        }

        return isOk
    }

    /**
     * This method identifies the result location accuracy
     * by it current value and previous one received from
     * polling system service. If it is less than previous,
     * or less than the actual one that is specified for user,
     * this location is identified as valid.
     */
    private fun isOkByAccuracy(location: Location): Boolean {
        // The first location is always accepted, however inaccurate.
        if (lastKnownLocation == null) return true

        // Accuracy is a radius in metres. With the default of 500 and a last accuracy of 800, a
        // new accuracy of 600 passes and 900 fails. Equal values pass.
        val requiredAccuracy = preferences.getInt(SETTING_MAX_ALLOWED_ACCURACY, 500)
        if (location.accuracy <= requiredAccuracy) return true

        val lastAccuracy = lastKnownLocation?.accuracy ?: Float.MAX_VALUE
        val isOk = location.accuracy <= lastAccuracy

        if (!isOk) {
            log.toTrace(
                String.format(
                    "Positions repository: isOkByAccuracy() returns false for " +
                            "location.accuracy: %f & lastKnownAccuracy: %f",
                    location.accuracy, lastAccuracy
                )
            )
        }

        return isOk
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(PositionsRepositoryDefault::class.java)

        private const val SETTING_AREA_LATITUDE = "gps_fresh_fix_latitude"
        private const val SETTING_AREA_LONGITUDE = "gps_fresh_fix_longtitude"
        private const val SETTING_AREA_RADIUS = "gps_fresh_fix_radius"

        private const val SETTING_MAX_ALLOWED_ACCURACY = "settingMaxAllowedAccuracy"

        /**
         * It lives in the companion, so every instance shares and overwrites the same cached
         * location.
         */
        private var lastKnownLocation: Location? = null
    }

}
