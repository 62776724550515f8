// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlPlacemark (bonuspack is served by
// no registry here): a feature with one geometry; a GeoJSON Feature whose properties become the
// extended data ("name" becomes mName).
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.Map;

public class KmlPlacemark extends KmlFeature {

    public KmlGeometry mGeometry;

    public KmlPlacemark() {
    }

    /** A placemark with a point at the position. */
    public KmlPlacemark(GeoPoint position) {
        this();
        mGeometry = new KmlPoint(position);
    }

    /** A placemark with the polyline's id, title, snippet and points as a LineString. */
    public KmlPlacemark(Polyline polyline, KmlDocument kmlDoc) {
        // kmlDoc is ignored in this stub; bonuspack's constructor also turns the polyline's colour
        // and width into a line style that it adds to that document and links to this placemark.
        this();
        mId = polyline.getId();
        mName = polyline.getTitle();
        mDescription = polyline.getSnippet();
        KmlLineString lineString = new KmlLineString();
        lineString.mId = polyline.getId();
        lineString.mCoordinates = new ArrayList<>(polyline.getActualPoints());
        mGeometry = lineString;
        mVisibility = polyline.isEnabled();
    }

    /** From a GeoJSON Feature. */
    public KmlPlacemark(JsonObject json) {
        this();
        if (json.has("id") && !json.get("id").isJsonNull()) {
            mId = json.get("id").getAsString();
        }
        if (json.has("geometry") && json.get("geometry").isJsonObject()) {
            mGeometry = KmlGeometry.parseGeoJSON(json.getAsJsonObject("geometry"));
        }
        if (json.has("properties") && json.get("properties").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("properties").entrySet()) {
                JsonElement element = entry.getValue();
                String value;
                if (element.isJsonPrimitive()) {
                    value = element.getAsString();
                } else {
                    value = element.toString();
                }
                setExtendedData(entry.getKey(), value);
            }
            if (mExtendedData != null && mExtendedData.containsKey("name")) {
                mName = mExtendedData.remove("name");
            }
        }
    }

    @Override
    public JsonObject asGeoJSON(boolean isRoot) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "Feature");
        if (mId != null) {
            json.addProperty("id", mId);
        }
        json.add("geometry", mGeometry == null ? null : mGeometry.asGeoJSON());
        json.add("properties", geoJSONProperties());
        return json;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
        if (mGeometry == null) {
            return null;
        }
        Overlay overlay = mGeometry.buildOverlay(map, defaultStyle, styler, this, kmlDocument);
        if (styler != null) {
            styler.onFeature(overlay, this);
        }
        overlay.setEnabled(mVisibility);
        return overlay;
    }

    @Override
    public KmlPlacemark clone() {
        KmlPlacemark copy = (KmlPlacemark) super.clone();
        if (mGeometry != null) {
            copy.mGeometry = mGeometry.clone();
        }
        return copy;
    }
}
