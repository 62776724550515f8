/*
 * Abstract base holding a latitude/longitude pair that Gson reads as "lat"/"long" and ORMLite
 * stores in indexed columns, plus a cached android Location built from them. Each setter and
 * readExternal rebuild the cached Location so it tracks the coordinates, and getLocation builds it
 * lazily when fields were filled by reflection. Externalizable output is longitude then latitude
 * as two doubles, and readExternal must read them back in that order.
 */
package com.lanberix.streamline.core.model;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class LocationPoint implements Externalizable {

    public static final String KEY_CELL = "cgi";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "long";

    @DatabaseField(columnName = KEY_LONGITUDE, index = true)
    @Expose
    @SerializedName(KEY_LONGITUDE)
    private double longitude;



    @DatabaseField(columnName = KEY_LATITUDE, index = true)
    @Expose
    @SerializedName(KEY_LATITUDE)
    private double latitude;

    /**
     * Derived cache only: it is not annotated for Gson or ORMLite and writeExternal skips it, so
     * it is always rebuilt from the two coordinates.
     */
    private Location location;

    private void updateLocation() {
        location = new Location("Location Point");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        updateLocation();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        updateLocation();
    }

    public Location getLocation() {
        if(null == location) {
            updateLocation();
        }
        return location;
    }

    /**
     * Exactly 0,0 is treated as no location, so a point lying exactly there also reads as empty.
     */
    public boolean isLocationEmpty() {
        return latitude == 0 && longitude == 0;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeDouble(longitude);
        out.writeDouble(latitude);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        longitude = in.readDouble();
        latitude = in.readDouble();
        updateLocation();
    }

    @Override
    public int hashCode() {
        // Each step narrows to int after adding, e.g. lat 59.3, long 18.1: 2053035 + 59.3 gives
        // 2053094, then 2053094 + 18.1 gives 2053112; nearby points therefore often share a hash.
        int hash = 2053035;
        hash = (int) (hash + latitude);
        hash += longitude;
        return hash;
    }
}
