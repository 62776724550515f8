/*
 * Copies a Position's coordinates into public fields for Js, rounding accuracy to a whole number
 * and labelling the source from its provider name.
 */
package com.lanberix.streamline.js;

import android.location.LocationManager;
import android.text.TextUtils;

import com.lanberix.streamline.domain.entity.serialized.Position;

/**
 * JSLocationWrapper is a convenience wrapper for passing location data to Js in a convenient way.
 *
 */

public class JSLocationWrapper {
    public double latitude, longitude, altitude;
    public int accuracy;
    public String type;

    public JSLocationWrapper(Position loc) {
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        altitude = loc.getAltitude();
        // Math.round on a float returns an int, so an accuracy of 4.6 becomes 5.
        accuracy = Math.round(loc.getAccuracy());

        String provider = loc.getProvider();
        // TextUtils.isEmpty covers both a null and an empty provider, and either one falls through
        // to "manual".
        if (!TextUtils.isEmpty(provider)) {
            // The check ignores case, and any non-empty provider other than GPS is labelled "gls".
            type = provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) ? "gps" : "gls";
        } else {
            type = "manual";
        }
    }
}
