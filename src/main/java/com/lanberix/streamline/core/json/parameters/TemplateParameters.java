/*
 * Sends a template type and a template id, the id going under the id key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemplateParameters extends BaseRequestParameters {
  public static final String KEY_TYPE         = "type";
  public static final String KEY_ID           = "id";

  @Expose
  @SerializedName (KEY_TYPE)
  public String type;
  @Expose
  @SerializedName (KEY_ID)
  public String templateId;

  @Override
  public int hashCode () {
    // Sums the two string hashes, so swapping the two values gives the same hash; if either is
    // null, this throws NullPointerException.
    return this.templateId.hashCode() + this.type.hashCode(); // not really unique
  }
}
