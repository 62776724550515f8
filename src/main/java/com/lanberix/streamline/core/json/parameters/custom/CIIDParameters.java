/*
 * Names one CI record by custom object ID and CI ID, as Gson JSON and as a two-int Externalizable
 * stream.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CIIDParameters extends COIDParameters implements Externalizable {

  public static final String KEY_ID = "ci_id";
  @Expose @SerializedName(KEY_ID)
  public Integer ciID;

  @Override
  public int hashCode() {
    // With coID 5 and ciID 42 this gives 5042; ciID is unboxed, so it must be non-null.
    return coID * 1000 + ciID;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads coID then ciID, matching the write order.
    coID = in.readInt();
    ciID = in.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(coID);
    out.writeInt(ciID);
  }
}
