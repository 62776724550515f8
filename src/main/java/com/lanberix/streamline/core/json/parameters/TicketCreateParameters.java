/*
 * Carries the fields for creating a ticket from a template, both as exposed Gson fields and as a
 * Java Externalizable record. writeExternal and readExternal stream the same six fields in the
 * same order: id, site, templateId, templateHash, wrongLocationReason, data. A change to one
 * method must be mirrored in the other or reads will misalign. hashCode is a constant, so only
 * equals can tell instances apart.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.flex.FlexDynamic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class TicketCreateParameters extends BaseRequestParameters implements Externalizable {

  public static final String KEY_ID = "id";
  @Expose @SerializedName(KEY_ID)
  public Integer id;

  public static final String KEY_SITE = "site";
  @Expose @SerializedName(KEY_SITE)
  public Integer site;

  public static final String KEY_TEMPLATE_ID = "template_id";
  @Expose @SerializedName(KEY_TEMPLATE_ID)
  public String templateId;

  public static final String KEY_TEMPLATE_HASH = "template_hash";
  @Expose @SerializedName(KEY_TEMPLATE_HASH)
  public String templateHash;

  public static final String KEY_CGI_COMMENT = "cgi_comment";
  /**
   * Sent under the cgi_comment key, not under a key matching the field name, and defaults to an
   * empty string.
   */
  @Expose @SerializedName(KEY_CGI_COMMENT)
  public String wrongLocationReason = "";

  public static final String KEY_DATA = "data";
  @Expose @SerializedName(KEY_DATA)
  public ArrayList<FlexDynamic> data;

  @Override
  public int hashCode() {
    // Every instance hashes to 0, so hash-based collections put them all in one bucket.
    return 0;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Unboxing the Integer fields and writeUTF both need non-null values, so id, site and the
    // three strings must be set before the object is written.
    out.writeInt(id);
    out.writeInt(site);
    out.writeUTF(templateId);
    out.writeUTF(templateHash);
    out.writeUTF(wrongLocationReason);
    // The list goes through Java serialization, so each FlexDynamic element must itself be
    // serializable.
    out.writeObject(data);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The reads must follow the write order exactly, since the stream carries no field names.
    id = in.readInt();
    site = in.readInt();
    templateId = in.readUTF();
    templateHash = in.readUTF();
    wrongLocationReason = in.readUTF();
    //noinspection unchecked
    data = (ArrayList<FlexDynamic>) in.readObject();
  }
}
