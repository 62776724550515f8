// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlFolder (bonuspack is served by no
// registry here): a list of features; a GeoJSON FeatureCollection; builds an osmdroid FolderOverlay.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public class KmlFolder extends KmlFeature {

    public ArrayList<KmlFeature> mItems;

    public KmlFolder() {
        mItems = new ArrayList<>();
    }

    /** From a GeoJSON FeatureCollection: each parsable member of "features" becomes an item. */
    public KmlFolder(JsonObject json) {
        this();
        if (json.has("id") && !json.get("id").isJsonNull()) {
            mId = json.get("id").getAsString();
        }
        JsonArray features = json.getAsJsonArray("features");
        if (features != null) {
            for (JsonElement element : features) {
                KmlFeature feature = KmlFeature.parseGeoJSON(element.getAsJsonObject());
                if (feature != null) {
                    add(feature);
                }
            }
        }
    }

    public void add(KmlFeature item) {
        mItems.add(item);
    }

    @Override
    public JsonObject asGeoJSON(boolean isRoot) {
        JsonObject json = new JsonObject();
        if (isRoot) {
            JsonObject crs = new JsonObject();
            crs.addProperty("type", "name");
            JsonObject crsProperties = new JsonObject();
            crsProperties.addProperty("name", "urn:ogc:def:crs:OGC:1.3:CRS84");
            crs.add("properties", crsProperties);
            json.add("crs", crs);
        }
        json.addProperty("type", "FeatureCollection");
        JsonArray features = new JsonArray();
        for (KmlFeature item : mItems) {
            JsonObject feature = item.asGeoJSON(false);
            if (feature != null) {
                features.add(feature);
            }
        }
        json.add("features", features);
        json.add("properties", geoJSONProperties());
        return json;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
        FolderOverlay folderOverlay = new FolderOverlay();
        folderOverlay.setName(mName);
        folderOverlay.setDescription(mDescription);
        for (KmlFeature item : mItems) {
            Overlay overlay = item.buildOverlay(map, defaultStyle, styler, kmlDocument);
            if (overlay != null) {
                folderOverlay.add(overlay);
            }
        }
        if (styler != null) {
            styler.onFeature(folderOverlay, this);
        }
        folderOverlay.setEnabled(mVisibility);
        return folderOverlay;
    }

    @Override
    public KmlFolder clone() {
        KmlFolder copy = (KmlFolder) super.clone();
        copy.mItems = new ArrayList<>(mItems.size());
        for (KmlFeature item : mItems) {
            copy.mItems.add(item.clone());
        }
        return copy;
    }
}
