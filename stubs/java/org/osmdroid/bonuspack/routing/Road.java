// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.routing.Road (bonuspack is served by no
// registry here): a route: its status, length (km), duration (s) and the points of its shape.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {

    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 1;

    public int mStatus;
    public double mLength;
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh;

    public Road() {
        mStatus = STATUS_INVALID;
        mRouteHigh = new ArrayList<>();
    }

    /** The default road when no route could be had: straight lines through the waypoints. */
    public Road(ArrayList<GeoPoint> waypoints) {
        this();
        mStatus = STATUS_TECHNICAL_ISSUE;
        mRouteHigh = new ArrayList<>(waypoints);
        for (int i = 1; i < waypoints.size(); i++) {
            mLength += waypoints.get(i - 1).distanceToAsDouble(waypoints.get(i)) / 1000.0;
        }
    }
}
