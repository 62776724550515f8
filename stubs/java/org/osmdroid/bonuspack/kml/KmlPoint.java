// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlPoint (bonuspack is served by no
// registry here): a GeoJSON Point; builds an osmdroid Marker.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public class KmlPoint extends KmlGeometry {

    public KmlPoint() {
        mCoordinates = new ArrayList<>(1);
    }

    public KmlPoint(GeoPoint position) {
        this();
        setPosition(position);
    }

    KmlPoint(JsonObject json) {
        this();
        mCoordinates.add(parseGeoJSONPosition(json.getAsJsonArray("coordinates")));
    }

    public void setPosition(GeoPoint position) {
        if (mCoordinates.isEmpty()) {
            mCoordinates.add(position);
        } else {
            mCoordinates.set(0, position);
        }
    }

    public GeoPoint getPosition() {
        return mCoordinates.get(0);
    }

    @Override
    public JsonObject asGeoJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "Point");
        json.add("coordinates", geoJSONPosition(getPosition()));
        return json;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlFeature.Styler styler,
                                KmlPlacemark kmlPlacemark, KmlDocument kmlDocument) {
        Marker marker = new Marker(map);
        marker.setTitle(kmlPlacemark.mName);
        marker.setSnippet(kmlPlacemark.mDescription);
        marker.setPosition(getPosition());
        marker.setRelatedObject(this);
        marker.setId(mId);
        // defaultStyle and kmlDocument go unused in this stub, so with a null styler the marker
        // keeps osmdroid's default icon; bonuspack then applies the placemark's or the default
        // style.
        if (styler != null) {
            styler.onPoint(marker, kmlPlacemark, this);
        }
        return marker;
    }
}
