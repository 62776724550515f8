// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.routing.RoadManager (bonuspack is served
// by no registry here): gets a road through waypoints, and builds the polyline that shows it.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road) {
        return buildRoadOverlay(road, 0x800000FF, 5.0f);
    }

    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.setColor(color);
        roadOverlay.setWidth(width);
        if (road != null) {
            roadOverlay.setPoints(road.mRouteHigh);
        }
        return roadOverlay;
    }
}
