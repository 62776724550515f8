/*
 * Sends a site id plus a list of Data entries. Each entry pairs a string id with a list of
 * serializable objects, which is written under the objects key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class InventoryOldSubmitParameters extends BaseRequestParameters {
  public static final String KEY_SITE = "site_id";
  public static final String KEY_DATA = "data";
  public static final String KEY_OBJECTS = "objects";
  public static final String KEY_ID = "id";

  @Expose
  @SerializedName (KEY_SITE)
  public int siteID;

  @Expose
  @SerializedName (KEY_DATA)
  public List<Data> dataList;

  @Override
  public int hashCode () {
    // The hash is the site id alone; the contents of dataList are ignored.
    return this.siteID;
  }

  public static class Data implements Serializable {
    @Expose
    @SerializedName (KEY_ID)
    public String id;
    @Expose
    @SerializedName (KEY_OBJECTS)
    public List<Serializable> dynamics;
  }
}
