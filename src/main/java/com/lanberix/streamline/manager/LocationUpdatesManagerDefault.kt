/*
 * Registers fused-location updates that are delivered by broadcast to
 * LocationUpdatesBroadcastReceiver, taking the interval and distance from foreground or background
 * preferences. It subscribes to application state events on construction. A switch between pause
 * and resume records the new mode and re-registers with that mode's settings. Each registration
 * first removes the existing one for the same PendingIntent, then requests anew only if the
 * removal succeeded. Public calls are launched on a main-thread coroutine scope and return before
 * the location tasks finish.
 */
package com.lanberix.streamline.manager

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.utils.PermissionHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.UserPreferences
import com.lanberix.streamline.domain.manager.LocationUpdatesManager
import com.lanberix.streamline.events.ApplicationStateEvent
import com.lanberix.streamline.events.ApplicationStateEvent.State
import com.lanberix.streamline.receiver.LocationUpdatesBroadcastReceiver

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationUpdatesManagerDefault(
    private val context: Context,
    private val preferences: UserPreferences
) : LocationUpdatesManager, LanberixEventSubscriber {

    // Value of PendingIntent.FLAG_MUTABLE
    private val FLAG_MUTABLE_COMPAT = 0x02000000

    /**
     * Public entry points launch on the main dispatcher, so callers return at once.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Built once on first use and then reused, so removeLocationUpdates targets the same
     * PendingIntent that requestLocationUpdates registered.
     */
    private val locationUpdatePendingIntent: PendingIntent by lazy {
        Intent(context, LocationUpdatesBroadcastReceiver::class.java).apply {
            action = "com.lanberix.streamline.action.PROCESS_LOCATION_UPDATES"
        }.let { intent ->
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a PendingIntent needs an explicit mutability flag; mutable lets
                // the location service attach results to the broadcast intent. FLAG_UPDATE_CURRENT
                // keeps an existing matching PendingIntent and replaces its extras.
                PendingIntent.FLAG_UPDATE_CURRENT or FLAG_MUTABLE_COMPAT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            PendingIntent.getBroadcast(context, 0, intent, flags)
        }
    }

    private val eventBus: LanberixEventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java)

    /**
     * Starts as resume, so the app counts as foreground until a pause event arrives, and a first
     * resume event is ignored as a repeat.
     */
    private var lastMode: State = State.ACTIVITY_RESUME

    init {
        eventBus.listenEvent(this, ApplicationStateEvent::class.java)
    }

    override fun restartListenLocationUpdates() {
        // Only a recorded pause selects the background keys; every other mode uses the foreground
        // ones. When a preference is missing, the fallbacks passed to getInt are 60 seconds and
        // 100 metres.
        val isBackground = lastMode == State.ACTIVITY_PAUSE
        val coordinatesAgeSetting =
            if (isBackground) SETTING_COORDINATES_AGE_BACKGROUND else SETTING_COORDINATES_AGE
        val coordinatesAge =
            preferences.getInt(coordinatesAgeSetting, 60)
        val trackingDistanceSetting =
            if (isBackground) SETTING_TRACKING_DISTANCE_BACKGROUND else SETTING_TRACKING_DISTANCE
        val trackingDistance =
            preferences.getInt(trackingDistanceSetting, 100)
        val mode = if (isBackground) "background" else "foreground"
        log?.toDebug("Set coordinates age ($coordinatesAgeSetting) : $coordinatesAge and tracking distance ($trackingDistanceSetting): $trackingDistance for $mode")
        restartListenLocationUpdates(coordinatesAge, trackingDistance)
    }

    override fun restartListenLocationUpdates(coordinatesAgeSeconds: Int, trackingDistance: Int) {
        uiScope.launch {
            // Permissions are checked when the coroutine runs, not when the caller asks; without
            // them nothing is removed or requested.
            if (!PermissionHelper.accessLocationPermissionsGranted(context)) {
                log?.toError("Access to location is not granted")
                return@launch
            }
            log?.toDebug("Restart listen location updates for coordinates age: $coordinatesAgeSeconds and tracking distance: $trackingDistance")
            // A SecurityException from the location client, such as a permission revoked after the
            // check, is logged instead of propagating on the main thread.
            try {
                updateLocationRequests(coordinatesAgeSeconds, trackingDistance)
            } catch (permissionRevoked: SecurityException) {
                log?.toError(permissionRevoked)
            }
        }
    }

    override fun stopListenLocationUpdates() {
        uiScope.launch {
            log?.toDebug("Stop listen location updates")
            removeLocationUpdates()
        }
    }

    private fun removeLocationUpdates() {
        // The result is only logged, and this method returns before the task completes.
        val task = client.removeLocationUpdates(locationUpdatePendingIntent)
        task.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                log?.toDebug("RemoveLocationUpdates successful!")
            } else {
                log?.toError("RemoveLocationUpdates unsuccessful! ${task.exception ?: Exception("null")}")
            }
        }
    }

    private fun updateLocationRequests(coordinatesAge: Int, trackingDistance: Int) {
        // requestLocationUpdates is chained inside the removal's completion listener, so it starts
        // only after the removal finishes; a failed removal leaves no new request.
        client
            .removeLocationUpdates(locationUpdatePendingIntent)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    log?.toDebug("RemoveLocationUpdates before request successful!")
                    client
                        .requestLocationUpdates(
                            makeLocationRequest(coordinatesAge, trackingDistance),
                            locationUpdatePendingIntent
                        )
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                log?.toDebug("RequestLocationUpdates successful!")
                            } else {
                                log?.toError("RequestLocationUpdates unsuccessful! ${task.exception ?: Exception("null")}")
                            }
                        }
                } else {
                    log?.toError("RemoveLocationUpdates before request unsuccessful! ${task.exception ?: Exception("null")}")
                }
            }.addOnFailureListener { e ->
                log?.toError("Exception during removeLocationUpdates: $e")
            }
    }

    /**
     * Example: coordinatesAge 60 gives interval 60000 ms and fastestInterval 60000/3 + 1000 =
     * 21000 ms; an age of 0 gives interval 0 and fastestInterval 1000 ms.
     */
    private fun makeLocationRequest(coordinatesAge: Int, trackingDistance: Int) =
        LocationRequest().apply {
            val intervalMillis = TimeUnit.SECONDS.toMillis(coordinatesAge.toLong())
            interval = intervalMillis
            fastestInterval = intervalMillis / 3 + 1000
            // Updates are delivered only after the device moves at least this many metres.
            smallestDisplacement = trackingDistance.toFloat()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

    override fun getSubscriberClass(): Class<*> = LocationUpdatesManagerDefault::class.java

    override fun onEvent(lanberixEvent: LanberixEvent?) {
        val event = lanberixEvent as? ApplicationStateEvent
        event?.apply {
            // Repeated states are dropped, so the same mode never re-registers twice in a row;
            // states other than pause or resume neither change lastMode nor restart updates.
            if (state == lastMode) return
            if (state == State.ACTIVITY_PAUSE || state == State.ACTIVITY_RESUME) {
                lastMode = state
                restartListenLocationUpdates()
            }
        }
    }

    companion object {
        /**
         * Nullable logger; every call uses ?. so logging is skipped when none is provided.
         */
        val log: Logger? = LoggerFactory.getLogger(LocationUpdatesManagerDefault::class.java)

        private const val SETTING_COORDINATES_AGE = "normalGpsUpdateTime"

        private const val SETTING_TRACKING_DISTANCE = "gpsDistance"

        private const val SETTING_COORDINATES_AGE_BACKGROUND = "gps_coordinates_age_background"

        private const val SETTING_TRACKING_DISTANCE_BACKGROUND =
            "accuracy_of_positioning_background"
    }
}
