/*
 * Plain serializable pair of a name and an id, written under the keys n and id. It does not extend
 * BaseRequestParameters and does not override hashCode.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents an edited object of the inventory tree.
 */
public class InventoryOldEdited implements Serializable {
  public static final String KEY_NAME = "n";
  public static final String KEY_ID = "id";

  @Expose
  @SerializedName (KEY_NAME)
  public String name;

  @Expose
  @SerializedName (KEY_ID)
  public String id;
}
