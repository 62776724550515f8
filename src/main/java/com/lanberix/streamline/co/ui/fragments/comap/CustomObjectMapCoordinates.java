/*
 * Holds one latitude and longitude pair, filled by Gson from the "latitude" and "longitude" keys
 * and written by Java serialization as exactly two doubles. The osmdroid point is built from that
 * pair on demand and is never stored in either form.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * One point of a layer's map shape (CustomObjectMapData), read by Gson and written by Java
 * serialization.
 */
public class CustomObjectMapCoordinates implements Externalizable {

    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    /**
     * Transient, so Gson skips it, and writeExternal never writes it; after readExternal it is
     * null and getGeoPoint builds it again from the values read.
     */
    private transient IGeoPoint geoPoint;

    /**
     * Externalizable needs this public no-argument constructor, because deserialization creates
     * the object with it before calling readExternal.
     */
    public CustomObjectMapCoordinates() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public IGeoPoint getGeoPoint() {
        // Built once from the coordinates and then cached.
        if (geoPoint == null) geoPoint = new GeoPoint(latitude, longitude);
        return geoPoint;
    }

    @Override
    public String toString() {
        return String.format("location '%s,%s'", latitude, longitude);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read the two doubles in the same order writeExternal wrote them, latitude first.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}
