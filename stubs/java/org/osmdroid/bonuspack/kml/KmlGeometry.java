// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlGeometry (bonuspack is served by
// no registry here): the coordinates of a geometry, GeoJSON reading and writing of positions
// ([longitude, latitude(, altitude)]).
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public abstract class KmlGeometry implements Cloneable {

    public String mId;
    public ArrayList<GeoPoint> mCoordinates;

    /** Point, LineString or Polygon; other geometry types give null. */
    public static KmlGeometry parseGeoJSON(JsonObject json) {
        if (json == null || !json.has("type")) {
            return null;
        }
        String type = json.get("type").getAsString();
        KmlGeometry geometry;
        if ("Point".equals(type)) {
            geometry = new KmlPoint(json);
        } else if ("LineString".equals(type)) {
            geometry = new KmlLineString(json);
        } else if ("Polygon".equals(type)) {
            geometry = new KmlPolygon(json);
        } else {
            // MultiPoint, MultiLineString, MultiPolygon and GeometryCollection also end here as
            // null in this stub, so a Feature with one of them gets no geometry and builds no
            // overlay; bonuspack parses them into a KmlMultiGeometry.
            return null;
        }
        if (json.has("id") && !json.get("id").isJsonNull()) {
            geometry.mId = json.get("id").getAsString();
        }
        return geometry;
    }

    static GeoPoint parseGeoJSONPosition(JsonArray position) {
        double longitude = position.get(0).getAsDouble();
        double latitude = position.get(1).getAsDouble();
        if (position.size() > 2) {
            return new GeoPoint(latitude, longitude, position.get(2).getAsDouble());
        }
        return new GeoPoint(latitude, longitude);
    }

    static ArrayList<GeoPoint> parseGeoJSONPositions(JsonArray positions) {
        ArrayList<GeoPoint> points = new ArrayList<>(positions.size());
        for (JsonElement position : positions) {
            points.add(parseGeoJSONPosition(position.getAsJsonArray()));
        }
        return points;
    }

    static JsonArray geoJSONPosition(GeoPoint point) {
        JsonArray position = new JsonArray();
        position.add(point.getLongitude());
        position.add(point.getLatitude());
        if (point.getAltitude() != 0.0) {
            position.add(point.getAltitude());
        }
        return position;
    }

    static JsonArray geoJSONCoordinates(ArrayList<GeoPoint> points) {
        JsonArray coordinates = new JsonArray();
        if (points != null) {
            for (GeoPoint point : points) {
                coordinates.add(geoJSONPosition(point));
            }
        }
        return coordinates;
    }

    public abstract JsonObject asGeoJSON();

    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
                                         KmlPlacemark kmlPlacemark, KmlDocument kmlDocument);

    @Override
    public KmlGeometry clone() {
        try {
            KmlGeometry copy = (KmlGeometry) super.clone();
            if (mCoordinates != null) {
                copy.mCoordinates = new ArrayList<>(mCoordinates.size());
                for (GeoPoint point : mCoordinates) {
                    copy.mCoordinates.add(point.clone());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
