// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlPolygon (bonuspack is served by no
// registry here): a GeoJSON Polygon (outer ring in mCoordinates, inner rings in mHoles); builds an
// osmdroid Polygon.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

import java.util.ArrayList;

public class KmlPolygon extends KmlGeometry {

    public ArrayList<ArrayList<GeoPoint>> mHoles;

    public KmlPolygon() {
        mCoordinates = new ArrayList<>();
    }

    KmlPolygon(JsonObject json) {
        JsonArray rings = json.getAsJsonArray("coordinates");
        mCoordinates = parseGeoJSONPositions(rings.get(0).getAsJsonArray());
        if (rings.size() > 1) {
            mHoles = new ArrayList<>(rings.size() - 1);
            for (int i = 1; i < rings.size(); i++) {
                mHoles.add(parseGeoJSONPositions(rings.get(i).getAsJsonArray()));
            }
        }
    }

    @Override
    public JsonObject asGeoJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "Polygon");
        JsonArray rings = new JsonArray();
        rings.add(geoJSONCoordinates(mCoordinates));
        if (mHoles != null) {
            for (ArrayList<GeoPoint> hole : mHoles) {
                rings.add(geoJSONCoordinates(hole));
            }
        }
        json.add("coordinates", rings);
        return json;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
                                KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Polygon polygon = new Polygon(map);
        polygon.setPoints(mCoordinates);
        if (mHoles != null) {
            polygon.setHoles(mHoles);
        }
        polygon.setTitle(kmlPlacemark.mName);
        polygon.setSnippet(kmlPlacemark.mDescription);
        polygon.setRelatedObject(this);
        polygon.setId(mId);
        // defaultStyle and kmlDocument are ignored in this stub, so with a null styler the polygon
        // keeps osmdroid's default stroke and fill; bonuspack then styles it from the placemark's
        // style or defaultStyle instead.
        if (styler != null) {
            styler.onPolygon(polygon, kmlPlacemark, this);
        }
        return polygon;
    }

    @Override
    public KmlPolygon clone() {
        KmlPolygon copy = (KmlPolygon) super.clone();
        if (mHoles != null) {
            copy.mHoles = new ArrayList<>(mHoles.size());
            for (ArrayList<GeoPoint> hole : mHoles) {
                ArrayList<GeoPoint> holeCopy = new ArrayList<>(hole.size());
                for (GeoPoint point : hole) {
                    holeCopy.add(point.clone());
                }
                copy.mHoles.add(holeCopy);
            }
        }
        return copy;
    }
}
