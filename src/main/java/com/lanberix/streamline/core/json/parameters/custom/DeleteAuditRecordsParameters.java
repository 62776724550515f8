/*
 * Carries the instance and cutoff date for deleting audit records, as JSON through Gson and
 * through Java's Externalizable form. The Externalizable form writes and reads only coID, ciID and
 * date, in that order.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class DeleteAuditRecordsParameters extends COIDParameters implements Externalizable {

	public static final String KEY_CI_ID = "ci_id";
	public static final String KEY_DATE = "date";

	@Expose
	@SerializedName(KEY_CI_ID) public int ciID;

	@Expose
	@SerializedName(KEY_DATE) public Date date;

	@Override
	public int hashCode() {
		// date must be non-null here. For coID 1 and ciID 2 the result is 32 * 33 *
		// date.hashCode(), that is 1056 times it, wrapping on int overflow.
		return (coID + 31) * (ciID + 31) * date.hashCode();
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal wrote: two ints, then the date object.
		coID = input.readInt();
		ciID = input.readInt();
		date = (Date) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(coID);
		output.writeInt(ciID);
		output.writeObject(date);
	}
}
