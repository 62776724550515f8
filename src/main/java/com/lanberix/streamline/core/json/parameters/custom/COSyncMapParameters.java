/*
 * Describes a map sync request for one custom object view: a bounding box, the chosen layers,
 * filter text and paging. Points are built from osmdroid IGeoPoint values, and the hash uses only
 * the object ID and the view ID.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.List;

import org.osmdroid.api.IGeoPoint;

public class COSyncMapParameters extends BaseRequestParameters {

  @Expose
  @SerializedName("co_id")
  public int coId;

  @Expose
  @SerializedName("id")
  public int viewId;

  @Expose
  @SerializedName("hash")
  public String hash;

  /**
   * Sent as left_bottom; together with northEast it bounds the visible map area.
   */
  @Expose
  @SerializedName("left_bottom")
  public Point southWest;

  @Expose
  @SerializedName("right_top")
  public Point northEast;

  @Expose
  @SerializedName("sysdef_maplayers")
  public String mapLayers;

  @Expose
  @SerializedName("layers")
  public List<SelectedMapLayers> layers;

  @Expose
  @SerializedName("conditions")
  public String conditions;

  @Expose
  @SerializedName("search")
  public String query;

  /**
   * Boxed, so offset and limit may be left null to skip paging.
   */
  @Expose
  @SerializedName("offset")
  public Integer offset;

  @Expose
  @SerializedName("limit")
  public Integer limit;

  public static class Point {

    @Expose
    @SerializedName("latitude")
    public double latitude;

    @Expose
    @SerializedName("longitude")
    public double longitude;

    /**
     * Copies the latitude and longitude out of the osmdroid point, so later changes to that point
     * do not affect this one.
     */
    public Point(IGeoPoint geoPoint) {
      this.latitude = geoPoint.getLatitude();
      this.longitude = geoPoint.getLongitude();
    }
  }

  @Override
  public int hashCode() {
    // With coId 3 and viewId 7 this gives 93 + 7 = 100.
    return (coId * 31) + viewId;
  }
}
