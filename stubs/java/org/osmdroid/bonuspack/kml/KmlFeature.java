// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlFeature (bonuspack is served by
// no registry here): the common part of KML/GeoJSON features (id, name, visibility, extended data),
// GeoJSON parsing and writing, and building of osmdroid overlays through a Styler.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import java.util.HashMap;

public abstract class KmlFeature implements Cloneable {

    /** Called back while overlays are built, so that the app styles each of them. */
    public interface Styler {
        void onFeature(Overlay overlay, KmlFeature kmlFeature);

        void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint);

        void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString);

        void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon);

        void onTrack(Polyline polyline, KmlPlacemark kmlPlacemark, KmlTrack kmlTrack);
    }

    public String mId;
    public String mName;
    public String mDescription;
    public boolean mVisibility = true;
    public HashMap<String, String> mExtendedData;

    /** A FeatureCollection gives a KmlFolder, a Feature a KmlPlacemark; anything else null. */
    public static KmlFeature parseGeoJSON(JsonObject json) {
        if (json == null || !json.has("type")) {
            return null;
        }
        String type = json.get("type").getAsString();
        if ("FeatureCollection".equals(type)) {
            return new KmlFolder(json);
        } else if ("Feature".equals(type)) {
            return new KmlPlacemark(json);
        }
        return null;
    }

    public String getExtendedData(String name) {
        return mExtendedData == null ? null : mExtendedData.get(name);
    }

    public void setExtendedData(String name, String value) {
        if (mExtendedData == null) {
            mExtendedData = new HashMap<>();
        }
        mExtendedData.put(name, value);
    }

    /** GeoJSON properties: "name" and every extended data entry. */
    protected JsonObject geoJSONProperties() {
        JsonObject properties = new JsonObject();
        if (mName != null) {
            properties.addProperty("name", mName);
        }
        if (mExtendedData != null) {
            for (java.util.Map.Entry<String, String> entry : mExtendedData.entrySet()) {
                properties.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }

    public abstract JsonObject asGeoJSON(boolean isRoot);

    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument);

    @Override
    public KmlFeature clone() {
        try {
            KmlFeature copy = (KmlFeature) super.clone();
            if (mExtendedData != null) {
                copy.mExtendedData = new HashMap<>(mExtendedData);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
