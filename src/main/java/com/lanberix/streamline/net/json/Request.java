package com.lanberix.streamline.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.UserDependency;
import com.lanberix.streamline.net.NetCommands;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * The JSON envelope of one legacy command: id, session, command, device fix, client time and the
 * command's parameters. The host and priority stay on the device. Kept in the "Request" table while
 * a useful() command waits for the network (OfflineProviderImpl).
 */
@DatabaseTable(tableName = "Request")
public class Request extends UserDependency {

    public static final String KEY_ID = "id";
    public static final String KEY_HOST = "host";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_SESSION = "session";
    public static final String KEY_TIME = "time";
    public static final String KEY_TIME_ADDED = "time_added";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_GPS = "gps";
    public static final String KEY_PRIORITY = "priority";

    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(id = true, columnName = KEY_ID)
    protected int id;

    @DatabaseField(columnName = KEY_HOST)
    public String host;

    @Expose
    @SerializedName(KEY_COMMAND)
    @DatabaseField(columnName = KEY_COMMAND)
    public NetCommands command;

    @Expose
    @SerializedName(KEY_SESSION)
    public String session;

    @Expose
    @SerializedName(KEY_GPS)
    @DatabaseField(columnName = KEY_GPS, dataType = DataType.SERIALIZABLE)
    public DeviceLocationPoint locationPoint;

    @Expose
    @SerializedName(KEY_TIME)
    @DatabaseField(columnName = KEY_TIME_ADDED, dataType = DataType.DATE_LONG)
    public Date timeAdded;

    /**
     * One BaseRequestParameters, or an ArrayList of them for list commands.
     */
    @Expose
    @SerializedName(KEY_PARAMS)
    @DatabaseField(columnName = KEY_PARAMS, dataType = DataType.SERIALIZABLE)
    public Serializable parameters;

    @DatabaseField(columnName = KEY_PRIORITY)
    public int priority;

    /**
     * For ORMLite.
     */
    public Request() {
    }

    public Request(String host) {
        this.host = host;
        generateNewID();
    }

    public Request(Request request) {
        this(request, request.session, request.timeAdded);
    }

    /**
     * A copy of the request to send again with the host's current session and time. It gets its
     * own ID.
     */
    public Request(Request request, String session, Date timeAdded) {
        this(request.host);
        this.command = request.command;
        this.locationPoint = request.locationPoint;
        this.parameters = request.parameters;
        this.priority = request.priority;
        this.session = session;
        this.timeAdded = timeAdded;
    }

    public void generateNewID() {
        id = (int) UUID.randomUUID().getMostSignificantBits();
    }

    public int getRequestID() {
        return id;
    }

    /**
     * The content hash: host, command and parameters, not the ID, session or time. Equal requests
     * are merged in the queue and kept only once offline.
     */
    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + (host != null ? host.hashCode() : 0);
        hash = 31 * hash + (command != null ? command.hashCode() : 0);
        hash = 31 * hash + (parameters != null ? parameters.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Request)) {
            return false;
        }
        Request request = (Request) other;
        return command == request.command
                && (host == null ? request.host == null : host.equals(request.host))
                && hashCode() == request.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Request{id: %d, host: %s, command: %s, time: %s}",
                id, host, command != null ? command.getCommandName() : null, timeAdded);
    }
}
