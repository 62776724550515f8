/*
 * Carries changed field values for one record, named by custom object ID and CI ID, as Gson JSON
 * and as an Externalizable stream. Each AuditRecordChange pairs a field ID with its list of
 * AuditRecord values, and the outer list of changes holds these entries. Both classes stream in
 * the same pattern: ints first, then a size, then the list as one object only when the size is
 * above zero. Both compare by their IDs and list contents, and each hash is built from the same
 * fields that equals compares.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.ext.AuditRecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Parameters that allow setting changed values for records with specified
 * CI ID and CO ID
 *
 */
public class AuditRecordsParameters extends COIDParameters implements Externalizable {

  public static final String KEY_CI_ID = "ci_id";
  @Expose @SerializedName(KEY_CI_ID)
  public int ciID;

  public static final String KEY_CHANGES = "changes";
  @Expose @SerializedName(KEY_CHANGES)
  public ArrayList<AuditRecordChange> changes;

  @Override
  public int hashCode() {
    if (changes == null) {
      return super.hashCode();
    }
    // With coID 1, ciID 2 and one change of fieldID 5 holding 3 records, the change hash is 158,
    // the list hash is 31 + 158 = 189, and the result is 32 * 33 * 189 = 199584.
    return (coID + 31) * (ciID + 31) * changes.hashCode();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    coID = in.readInt();
    ciID = in.readInt();
    // The size is read first so that a count of 0 skips the object read; a null list written as
    // size 0 therefore comes back as an empty list, not null.
    int size = in.readInt();
    changes = new ArrayList<>(size);
    if (size > 0)
      changes.addAll((ArrayList<AuditRecordChange>) in.readObject());
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(coID);
    out.writeInt(ciID);
    // A null list is written the same way as an empty one, and no list object follows.
    int size = changes != null ? changes.size() : 0;
    out.writeInt(size);
    if (size > 0)
      out.writeObject(changes);
  }

  @Override
  public boolean equals(Object o) {
    // The argument must be an AuditRecordsParameters or null, since it is cast before any check.
    AuditRecordsParameters p = (AuditRecordsParameters) o;
    if (p == null || this.coID != p.coID || this.ciID != p.ciID) {
      return false;
    }
    // When both lists exist, ArrayList.equals compares the changes in order, using
    // AuditRecordChange.equals.
    if (this.changes != null && p.changes != null) {
      return this.changes.equals(p.changes);
    }

    // A null list equals only another null list, so null and an empty list differ here.
    return this.changes == null && p.changes == null;
  }

  public static class AuditRecordChange implements Externalizable {

    public static final String KEY_FIELD_ID = "field_id";
    @Expose @SerializedName(KEY_FIELD_ID)
    public int fieldID;

    public static final String KEY_RECORDS = "records";
    // corresponds to value of a field identified by field_id
    @Expose @SerializedName(KEY_RECORDS)
    public ArrayList<AuditRecord> records;

    /**
     * Externalizable reading needs a public no-argument constructor to create the object before
     * readExternal fills it.
     */
    public AuditRecordChange() {

    }

    public AuditRecordChange(int fieldID, ArrayList<AuditRecord> records) {
      this.fieldID = fieldID;
      this.records = records;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      fieldID = in.readInt();
      // Uses the same count-then-list pattern as the outer class, so a null records list reads
      // back as an empty one.
      int size = in.readInt();
      records = new ArrayList<>(size);
      if (size > 0)
        records.addAll((ArrayList<AuditRecord>)in.readObject());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(fieldID);
      int size = records != null ? records.size() : 0;
      out.writeInt(size);
      if (size > 0)
        out.writeObject(records);
    }

    @Override
    public boolean equals(Object o) {
      // Like the outer equals, this casts first, so callers must pass an AuditRecordChange or
      // null.
      AuditRecordChange p = (AuditRecordChange) o;
      if (p == null || this.fieldID != p.fieldID) {
        return false;
      }
      if (this.records != null && p.records != null) {
        return this.records.equals(p.records);
      }
      return this.records == null && p.records == null;
    }

    /**
     * AuditRecord has no hashCode of its own, so only the list size is hashed; equal lists have
     * equal sizes.
     */
    @Override
    public int hashCode() {
      return 31 * fieldID + (records == null ? 0 : records.size());
    }

  }
}
