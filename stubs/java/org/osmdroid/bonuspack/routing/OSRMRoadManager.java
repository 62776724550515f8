// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.routing.OSRMRoadManager (bonuspack is
// served by no registry here): asks an OSRM routing service (HTTP, JSON answer) for the driving
// route through the waypoints and decodes its polyline shape. When the service can't be reached or
// finds no route, the road is the straight lines through the waypoints, marked
// STATUS_TECHNICAL_ISSUE, as in bonuspack.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class OSRMRoadManager extends RoadManager {

    public static final String DEFAULT_SERVICE = "https://router.project-osrm.org/route/v1/driving/";

    private final String userAgent;
    private String serviceUrl = DEFAULT_SERVICE;

    public OSRMRoadManager(Context context) {
        this.userAgent = context.getPackageName();
    }

    public void setService(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(serviceUrl);
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint p = waypoints.get(i);
            if (i > 0) {
                url.append(';');
            }
            url.append(String.format(Locale.US, "%.10f,%.10f", p.getLongitude(), p.getLatitude()));
        }
        url.append("?alternatives=false&overview=full&steps=false");
        try {
            JSONObject answer = new JSONObject(get(url.toString()));
            if (!"Ok".equals(answer.optString("code"))) {
                return new Road(waypoints);
            }
            JSONArray routes = answer.getJSONArray("routes");
            if (routes.length() == 0) {
                return new Road(waypoints);
            }
            JSONObject route = routes.getJSONObject(0);
            Road road = new Road();
            road.mStatus = Road.STATUS_OK;
            road.mLength = route.optDouble("distance", 0) / 1000.0;
            road.mDuration = route.optDouble("duration", 0);
            road.mRouteHigh = decodePolyline(route.getString("geometry"));
            return road;
        } catch (Exception e) {
            return new Road(waypoints);
        }
    }

    private String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", userAgent);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Google's encoded polyline format, precision 1e-5 (OSRM's default "polyline"). */
    static ArrayList<GeoPoint> decodePolyline(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int shift = 0;
            int result = 0;
            int b;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            points.add(new GeoPoint(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
