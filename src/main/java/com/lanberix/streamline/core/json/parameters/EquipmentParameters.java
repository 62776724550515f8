/*
 * Adds a reason string to the inherited integer id. The no-argument constructor sets id to 0 and
 * reason to an empty string.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EquipmentParameters extends IDParameters {

  public static final String KEY_REASON = "reason";

  @Expose
  @SerializedName (KEY_REASON)
  public String reason;

  public EquipmentParameters() {
    this(0, "");
  }

  public EquipmentParameters(final int id, final String reason) {
    this.id = id;
    this.reason = reason;
  }

  @Override
  public int hashCode () {
    // Adds the reason's hash to the id hash; for example, id 5 with a null reason hashes to 5.
    return super.hashCode() + (this.reason == null ? 0 : this.reason.hashCode());
  }
}
