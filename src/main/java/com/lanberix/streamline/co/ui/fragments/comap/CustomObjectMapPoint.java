/*
 * Models one located item on a map layer. Gson builds it from JSON, or it is built from a
 * CustomInstance or a Site, and quick search shows it as a CO_MAP_POINT result. The position is
 * held as latitude and longitude plus a lazily created geo point, and setGeoPoint updates all
 * three together. Equality and hash use only the id, so two points with the same id are the same
 * item whatever their name or position. Only id, name and coordinates go through writeExternal and
 * readExternal; search results, geo point, offline edit and the quick-search flag are not kept.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItemType;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteLocationPoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class CustomObjectMapPoint implements Externalizable, QuickSearchItem {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    @Expose
    @SerializedName("search_result")
    private ArrayList<String> searchResult;

    /**
     * Not exposed to Gson and not streamed, so after either kind of read it stays null until
     * getGeoPoint builds it from the coordinates.
     */
    private IGeoPoint geoPoint;

    private boolean isFromQuickSearch;

    private OfflineEdit offlineEdit;

    public CustomObjectMapPoint() {
    }

    /**
     * If the instance has no geo point, setGeoPoint ignores the null and the coordinates stay 0,0.
     */
    public CustomObjectMapPoint(CustomInstance instance) {
        id = instance.getID();
        setGeoPoint(instance.getGeoPoint());
        offlineEdit = instance.getOfflineEdit();
    }

    /**
     * A site without a location point leaves the coordinates at 0,0, and this constructor sets no
     * name.
     */
    public CustomObjectMapPoint(Site site) {
        id = site.getId();
        SiteLocationPoint point = site.getLocationPoint();
        if (point != null) {
            latitude = point.getLatitude();
            longitude = point.getLongitude();
        }
    }

    @Override
    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public IGeoPoint getGeoPoint() {
        // Made on the first request from the stored coordinates and reused on every later call.
        if (geoPoint == null) geoPoint = new GeoPoint(latitude, longitude);
        return geoPoint;
    }

    public void setGeoPoint(IGeoPoint geoPoint) {
        // A null argument is ignored, so the previous position stays as it was.
        if (geoPoint != null) {
            this.geoPoint = geoPoint;
            this.latitude = geoPoint.getLatitude();
            this.longitude = geoPoint.getLongitude();
        }
    }

    public List<String> getSearchResult() {
        return searchResult;
    }

    public boolean isEditedOffline() {
        // Both a missing edit and one of type NONE count as not edited.
        return offlineEdit != null && offlineEdit.getType() != OfflineEdit.Type.NONE;
    }

    public OfflineEdit getOfflineEdit() {
        return offlineEdit;
    }

    public void setOfflineEdit(OfflineEdit offlineEdit) {
        this.offlineEdit = offlineEdit;
    }

    @Override
    public QuickSearchItemType getType() {
        return QuickSearchItemType.CO_MAP_POINT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomObjectMapPoint)) return false;

        CustomObjectMapPoint that = (CustomObjectMapPoint) o;

        // Only the id is compared, matching hashCode, which returns the id itself.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("id '%s', name '%s', location '%s,%s'", id, name, latitude, longitude);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        // A null name is written as "" and read back as "".
        out.writeUTF((name != null) ? name : "");
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        name = in.readUTF();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public boolean isFromQuickSearch() {
        return isFromQuickSearch;
    }

    public void setIsFromQuickSearch(boolean isFromQuickSearch) {
        this.isFromQuickSearch = isFromQuickSearch;
    }
}
