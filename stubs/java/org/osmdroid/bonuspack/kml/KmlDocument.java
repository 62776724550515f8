// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.KmlDocument (bonuspack is served by
// no registry here): holds the root folder and parses GeoJSON (Gson) into it.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

public class KmlDocument {

    public KmlFolder mKmlRoot;

    public KmlDocument() {
        mKmlRoot = new KmlFolder();
    }

    /**
     * Parses a GeoJSON FeatureCollection (or a single Feature) into mKmlRoot.
     * Returns false when the object is neither.
     */
    public boolean parseGeoJSON(JsonObject geoJSON) {
        KmlFeature feature = KmlFeature.parseGeoJSON(geoJSON);
        if (feature instanceof KmlFolder) {
            mKmlRoot = (KmlFolder) feature;
            return true;
        } else if (feature != null) {
            mKmlRoot = new KmlFolder();
            mKmlRoot.add(feature);
            return true;
        }
        return false;
    }
}
