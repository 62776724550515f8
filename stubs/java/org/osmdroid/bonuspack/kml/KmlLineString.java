// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlLineString (bonuspack is served by
// no registry here): a GeoJSON LineString; builds an osmdroid Polyline.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public class KmlLineString extends KmlGeometry {

    public KmlLineString() {
        mCoordinates = new ArrayList<>();
    }

    KmlLineString(JsonObject json) {
        mCoordinates = parseGeoJSONPositions(json.getAsJsonArray("coordinates"));
    }

    @Override
    public JsonObject asGeoJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "LineString");
        json.add("coordinates", geoJSONCoordinates(mCoordinates));
        return json;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
                                KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Polyline polyline = new Polyline(map);
        polyline.setPoints(mCoordinates);
        polyline.setTitle(kmlPlacemark.mName);
        polyline.setSnippet(kmlPlacemark.mDescription);
        polyline.setRelatedObject(this);
        polyline.setId(mId);
        // defaultStyle and kmlDocument are ignored in this stub, so with a null styler the
        // polyline keeps osmdroid's plain look; bonuspack then styles it from the placemark's
        // style or defaultStyle.
        if (styler != null) {
            styler.onLineString(polyline, kmlPlacemark, this);
        }
        return polyline;
    }
}
