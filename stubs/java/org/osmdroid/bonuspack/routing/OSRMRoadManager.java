// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.routing.OSRMRoadManager (bonuspack is
// served by no registry here). The real class asks an OSRM routing server, which can't be had
// here: this plain stand-in gives the road as the straight lines through the waypoints (what
// bonuspack itself falls back to when the server can't be reached).
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {

    public OSRMRoadManager(Context context) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        return new Road(waypoints);
    }
}
