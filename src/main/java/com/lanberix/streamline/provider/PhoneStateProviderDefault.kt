/*
 * Reports phone state through the PhoneStateProvider contract. Signal strength and cell always
 * come back as 0 and an empty string. The two GPS checks first require location permission and
 * only then ask LocationManager whether the GPS or network provider exists and is enabled.
 */
package com.lanberix.streamline.provider

import android.content.Context
import android.location.LocationManager

import com.lanberix.streamline.data.utils.PermissionHelper
import com.lanberix.streamline.domain.providers.PhoneStateProvider

class PhoneStateProviderDefault(private val context: Context) : PhoneStateProvider {
        override fun getSignalStrength(): Int {
                return 0
        }

        override fun getCell(): String {
                return ""
        }

        override fun isGpsOn(): Boolean {
                // The && short-circuits, so LocationManager is never consulted when the location
                // permission check fails.
                return PermissionHelper.accessLocationPermissionsGranted(context) &&
                        isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        override fun isAGpsOn(): Boolean {
                return PermissionHelper.accessLocationPermissionsGranted(context) &&
                        isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        /**
         * Returns false for a provider the device does not list in allProviders, so
         * isProviderEnabled is only queried for a provider known to exist.
         */
        private fun isProviderEnabled(name: String): Boolean {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                var enabled: Boolean = name in locationManager.allProviders
                if (enabled) {
                        enabled = enabled && locationManager.isProviderEnabled(name)
                }
                return enabled
        }
}
