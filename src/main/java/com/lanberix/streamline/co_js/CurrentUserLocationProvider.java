package com.lanberix.streamline.co_js;

import android.location.Location;

/**
 * Coordinates are primitive doubles and cannot signal "no fix"; use getLocation for the
 * null-object case.
 */
public interface CurrentUserLocationProvider {

    /**
     * Method is used to provide get geolocation of client node. Only location will be calculated
     * Wrapper can use null object pattern to override this behavior - simplest way is to return null-ed {@code Location}.
     * Best way - is to declare method {@code isLocationProvided()} to detect if value was actually calculated.
     *
     * @return object with location of the current client node (calculated previously object!!!)
     */
    Location getLocation();

    double getLatitude();

    double getLongitude();

    double getAltitude();
}
