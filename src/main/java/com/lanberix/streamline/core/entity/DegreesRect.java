/*
 * Turns a distance in meters around a position into a latitude/longitude box in degrees. With only
 * a current point the box is centered on it; with a previous point as well, each axis is shifted
 * along the direction of travel. The helpers take one degree of latitude as 10^7/90 meters and
 * widen a longitude range by dividing by the cosine of the current latitude.
 */
package com.lanberix.streamline.core.entity;

import com.lanberix.streamline.core.model.LocationPoint;

public class DegreesRect {

    /**
     * For a non-negative range, fromLat never exceeds toLat, and fromLong never exceeds toLong.
     */
    public double fromLat;
    public double toLat;
    public double fromLong;
    public double toLong;

    public DegreesRect(LocationPoint lastPoint, LocationPoint currentPoint, int rangeInMeters) {
        double currentMyLatitude = currentPoint.getLatitude();
        double currentMyLongitude = currentPoint.getLongitude();

        double rangeToLatitudeDegrees = ToLatitude(rangeInMeters);
        double rangeToLongitudeDegrees = ToLongitude(rangeInMeters, currentMyLatitude);

        // With no previous point, the box spans one range each way: 1000 m gives about 0.009° of
        // latitude on either side.
        if (lastPoint == null) {
            fromLat = currentMyLatitude - rangeToLatitudeDegrees;
            toLat = currentMyLatitude + rangeToLatitudeDegrees;
            fromLong = currentMyLongitude - rangeToLongitudeDegrees;
            toLong = currentMyLongitude + rangeToLongitudeDegrees;
        } else {
            double lastMyLatitude = lastPoint.getLatitude();
            double lastMyLongitude = lastPoint.getLongitude();
            // With a previous point, the box runs from the last point to the current one, shifted
            // one range in the direction of travel. Moving north from 10.0 to 10.01 with a 0.009°
            // range gives 10.009 to 10.019. On an axis that did not change, the box extends one
            // range to each side of the current point.
            if (currentMyLatitude > lastMyLatitude) {
                fromLat = lastMyLatitude + rangeToLatitudeDegrees;
                toLat = currentMyLatitude + rangeToLatitudeDegrees;
            }
            if (currentMyLatitude < lastMyLatitude) {
                fromLat = currentMyLatitude - rangeToLatitudeDegrees;
                toLat = lastMyLatitude - rangeToLatitudeDegrees;
            }
            if (currentMyLatitude == lastMyLatitude) {
                fromLat = currentMyLatitude - rangeToLatitudeDegrees;
                toLat = currentMyLatitude + rangeToLatitudeDegrees;
            }
            if (currentMyLongitude > lastMyLongitude) {
                fromLong = lastMyLongitude + rangeToLongitudeDegrees;
                toLong = currentMyLongitude + rangeToLongitudeDegrees;
            }
            if (currentMyLongitude < lastMyLongitude) {
                fromLong = currentMyLongitude - rangeToLongitudeDegrees;
                toLong = lastMyLongitude - rangeToLongitudeDegrees;
            }
            if (currentMyLongitude == lastMyLongitude) {
                fromLong = currentMyLongitude - rangeToLongitudeDegrees;
                toLong = currentMyLongitude + rangeToLongitudeDegrees;
            }
        }
    }

    /**
     * 10^7/90 is about 111,111 m per degree, so 1000 m becomes about 0.009°.
     */
    private static double ToLatitude(int meters) {
        double oneDegreeOfLatitudeInMeters = Math.pow(10, 7) / 90;
        return meters / oneDegreeOfLatitudeInMeters;
    }

    /**
     * A degree of longitude shrinks as latitude grows: at 60° the cosine is 0.5, so 1000 m becomes
     * about 0.018°.
     */
    private static double ToLongitude(int meters, double latitude) {
        double oneDegreeOfLatitudeInMeters = Math.pow(10, 7) / 90;
        double oneDegreeOfLongitudeInMeters = oneDegreeOfLatitudeInMeters * Math.cos(Math.toRadians(latitude));
        return meters / oneDegreeOfLongitudeInMeters;
    }

    @Override
    public String toString() {
        return "DegreesRect{" +
                "fromLat=" + fromLat +
                ", toLat=" + toLat +
                ", fromLong=" + fromLong +
                ", toLong=" + toLong +
                '}';
    }
}
