/*
 * Describes an upload by id, type and the inherited name, and also streams them as an
 * Externalizable record. Java's writeUTF cannot take null, so writeExternal stores a null string
 * as the text "null" and readExternal turns that text back into null. Both methods must keep the
 * order id, type, name.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UploadTransmissionParameters extends NameParameters implements Externalizable {

  public static final String KEY_ID = "id";
  @Expose @SerializedName(KEY_ID)
  public int id;

  public static final String KEY_TYPE = "type";
  @Expose @SerializedName(KEY_TYPE)
  public String type;

  /**
   * Marks a null string in the stream. A real type or name equal to "null" therefore comes back as
   * null after a round trip.
   */
  private static final String NULL_STRING = "null";

  @Override
  public String toString() {
    return "name: " + name + ", type: " + type + ", id:" + id;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Must read in the same order writeExternal writes: the int id first, then type, then name.
    id = in.readInt();

    type = in.readUTF();
    if (type.equals(NULL_STRING)) {
      type =null;
    }

    name = in.readUTF();
    if (name.equals(NULL_STRING)) {
      name =null;
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(id);

    // Replaces null with the marker because writeUTF throws on a null argument.
    out.writeUTF(type == null ? NULL_STRING : type);

    out.writeUTF(name == null ? NULL_STRING : name);
  }
}
