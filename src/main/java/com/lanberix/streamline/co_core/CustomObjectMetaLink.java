/*
 * Holds two links read from JSON by Gson, link and zipLink, and writes and reads them as two UTF
 * strings in that order through Externalizable.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CustomObjectMetaLink implements Externalizable {

	public static final String KEY_LINK = "link";
	public static final String KEY_ZIP_LINK = "zip_link";

	@SerializedName(KEY_LINK)
	@Expose
	private String link;

	@SerializedName(KEY_ZIP_LINK)
	@Expose
	private String zipLink;

	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		link = oi.readUTF();
		zipLink = oi.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		// Both values must be non-null, since writeUTF throws on null; a new instance has neither
		// set until Gson or readExternal fills them.
		oo.writeUTF(getLink());
		oo.writeUTF(getZipLink());
	}

	public String getLink() {
		return link;
	}

	public String getZipLink() {
		return zipLink;
	}
}
