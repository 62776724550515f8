package com.lanberix.streamline.data.net

import com.google.gson.annotations.SerializedName

/**
 * Device fix sent in every request envelope; the JSON keys are those of the legacy
 * DeviceLocationPoint (cgi, alt, rssi, lat, long).
 */
data class GpsRequest(
    @SerializedName("cgi") val cell: String,
    @SerializedName("alt") val altitude: Int,
    @SerializedName("rssi") val rssi: Int,
    @SerializedName("lat") val latitude: Double,
    @SerializedName("long") val longitude: Double
)
