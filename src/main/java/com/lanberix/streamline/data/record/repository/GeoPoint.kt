/*
 * Holds one position as latitude and longitude in degrees.
 */
package com.lanberix.streamline.data.record.repository

data class GeoPoint(val latitude: Double, val longitude: Double)
