/*
 * Records a device position with altitude, signal strength, cell id, accuracy and a type, stored
 * in the devicelocationpoint table. Longitude, latitude and altitude pass through
 * Converter.toValidCoordinate in every constructor and setter. Java serialization goes through
 * JSON: writeExternal writes the Converter.toJSON text as one UTF string, and readExternal parses
 * it into a temporary point and copies its fields onto this one.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.utils.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@DatabaseTable(tableName = "devicelocationpoint")
public class DeviceLocationPoint extends LocationPoint implements Externalizable {
    public static final String KEY_ALTITUDE = "alt", KEY_RSSI = "rssi",
            KEY_ACCURACY = "accuracy", KEY_TYPE = "type";
    /**
     * Shared instance built by the no-argument constructor: zero coordinates, zero rssi and an
     * empty cell id. It is not final and its fields can be changed through setters.
     */
    public static DeviceLocationPoint EMPTY = new DeviceLocationPoint();
    @Expose
    @SerializedName("cgi")
    protected String cell;
    @Expose
    @SerializedName(KEY_ALTITUDE)
    protected double altitude;
    @Expose
    @SerializedName(KEY_RSSI)
    protected int rssi;
    @Expose
    @SerializedName(KEY_ACCURACY)
    protected float accuracy;
    @Expose
    @SerializedName(KEY_TYPE)
    protected DeviceLocationPointType type;
    private String provider;

    public DeviceLocationPoint() {
        // Note the argument order used by both constructors below: longitude, altitude, then
        // latitude.
        this(0.0, 0.0, 0.0, 0, "");
    }

    public DeviceLocationPoint(double longitude, double altitude, double latitude, int strength, String cellId) {
        // Accuracy defaults to 0; type stays null in every constructor.
        this(longitude, altitude, latitude, strength, cellId, 0f);
    }

    public DeviceLocationPoint(double longitude, double altitude, double latitude, int strength, String cellId, float accuracy) {
        setLongitude(longitude);
        this.altitude = Converter.toValidCoordinate(altitude);
        setLatitude(latitude);
        this.rssi = strength;
        this.cell = cellId;
        this.accuracy = accuracy;
    }

    /* Setters */
    @Override
    public void setLongitude(double longitude) {
        super.setLongitude(Converter.toValidCoordinate(longitude));
    }

    @Override
    public void setLatitude(double latitude) {
        super.setLatitude(Converter.toValidCoordinate(latitude));
    }

    public void setAltitude(double altitude) {
        this.altitude = Converter.toValidCoordinate(altitude);
    }

    public void setRssi(int signalStrength) {
        this.rssi = signalStrength;
    }

    public void setCell(String cellId) {
        this.cell = cellId;
    }

    /* Getters */
    public double getAltitude() {
        return altitude;
    }

    public int getRssi() {
        return rssi;
    }

    public String getCell() {
        return cell;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setType(DeviceLocationPointType type) {
        this.type = type;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final String serializable = Converter.toJSON(this);
        // writeUTF accepts at most 65535 encoded bytes, so longer JSON makes it throw
        // UTFDataFormatException.
        out.writeUTF(serializable);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        DeviceLocationPoint point = Converter
                .fromJSON(DeviceLocationPoint.class, in.readUTF());
        // Longitude and latitude pass through the setters and are converted again, while altitude
        // is copied as parsed.
        setLongitude(point.getLongitude());
        this.altitude = point.altitude;
        this.rssi = point.rssi;
        setLatitude(point.getLatitude());
        this.cell = point.cell;
        this.accuracy = point.accuracy;
        // The provider is not copied from the parsed point, so it keeps this object's current
        // value.
        this.setType(point.type);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the cell id's hash and the rssi by multiplication; cell
        // must not be null here.
        int hash = super.hashCode();
        hash *= cell.hashCode();
        hash *= rssi;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceLocationPoint)) {
            return false;
        }
        DeviceLocationPoint toCompare = (DeviceLocationPoint) obj;
        // Compares doubles with ==, so NaN never equals itself while 0.0 and -0.0 count as equal;
        // this point's cell must not be null.
        return this.getLatitude() == toCompare.getLatitude()
                && this.getLongitude() == toCompare.getLongitude()
                && this.altitude == toCompare.altitude
                && this.rssi == toCompare.rssi
                && this.cell.equals(toCompare.cell)
                && this.accuracy == toCompare.accuracy;
    }

    @Override
    public String toString() {
        return Converter.toJSON(this);
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
