package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.inventory.InventoryAction;

import java.util.List;

/**
 * This is what needs to be filled in order to push inventory update to server.
 */
public class InventorySubmitParameters extends BaseRequestParameters {
  public static final String KEY_SITE     = "site";
  public static final String KEY_CHANGES  = "changes";
  public static final String KEY_DATA     = "data";

  @Expose
  @SerializedName (KEY_SITE)
  public Site site;

  @Expose
  @SerializedName (KEY_CHANGES)
  public List<InventoryAction> changes;

  @Expose
  @SerializedName (KEY_DATA)
  public List<FlexDynamic> data;

  /**
   * site must be non-null; for example site id 3 hashes to 42, and changes and data are ignored.
   */
  @Override
  public int hashCode () {
    return 7 * 2 * this.site.getId(); // not really unique
  }
}
