/*
 * Represents one ticket comment as Gson fields and as an Externalizable record. The date is kept
 * as text in DATE_FORMAT; setDate formats a Date into that text and getDate parses it back, both
 * with a UK locale. Comments sort by ascending id.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ticket comment class.
 *
 */
public class TicketComment implements Comparable<TicketComment>, Externalizable {
	
	/**
	 * The trailing z writes a general time-zone name, and parsing expects the same layout; text in
	 * any other layout makes getDate throw ParseException.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";
	
	public static final String KEY_ID = "id";
	public static final String KEY_DATE = "date";
	public static final String KEY_USER = "user";
	public static final String KEY_GROUP = "group";
	public static final String KEY_READ = "read";
	public static final String KEY_TEXT = "text";
	public static final String KEY_RESOURCE_ID = "resource_id";
	public static final String KEY_RESOURCE_TYPE = "resource_type";
	public static final String KEY_ITEM_NAME = "item_name";
	public static final String KEY_ACTIVITY_NAME = "activity_name";
	public static final String KEY_SITE = "site";

	@Expose
	@SerializedName(KEY_ID)
	public int id;

	/**
	 * Starts empty, so getDate on a comment whose date was never set or received throws
	 * ParseException.
	 */
	@Expose
	@SerializedName(KEY_DATE)
	private String date = "";
	
	@Expose
	@SerializedName(KEY_USER)
	public String user = "";
	
	@Expose
	@SerializedName(KEY_GROUP)
	public String group = "";
	
	@Expose
	@SerializedName(KEY_READ)
	public boolean read;

	@Expose
	@SerializedName(KEY_TEXT)
	public String text = "";
	
	@Expose
	@SerializedName(KEY_RESOURCE_ID)
	public int resourceId;
	
	@Expose
	@SerializedName(KEY_RESOURCE_TYPE)
	public String resourceType = "";
	
	@Expose
	@SerializedName(KEY_ITEM_NAME)
	public String itemName = "";
	
	@Expose
	@SerializedName(KEY_ACTIVITY_NAME)
	public String activityName = "";
	
	public TicketComment(){}
	
	public Date getDate() throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(date);
	}

	public void setDate(final Date date) {
		this.date = new SimpleDateFormat(DATE_FORMAT, Locale.UK).format(date);
	}
	
	@Override
	public int compareTo(final TicketComment another) {

		// Ascending by id: ids 3 and 5 give -1, and equal ids give 0.
		return         id < another.id ? -1 : 
		(        id == another.id ?  0 : 1);
	}
	
	 @Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Fields are written in the order readExternal reads them. The strings start as empty text
		// because writeUTF throws on null, so any string field set to null fails here.
		out.writeInt(id);
		out.writeUTF(date);
		out.writeUTF(user);
		out.writeUTF(group);
		out.writeBoolean(read);
		out.writeUTF(text);
		out.writeInt(resourceId);
		out.writeUTF(resourceType);
		out.writeUTF(itemName);
		out.writeUTF(activityName);		
	}
	 
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		id = in.readInt();
		date = in.readUTF();
		user = in.readUTF();
		group = in.readUTF();
		read = in.readBoolean();
		text = in.readUTF();
		resourceId = in.readInt();
		resourceType = in.readUTF();
		itemName = in.readUTF();
		activityName = in.readUTF();
	}
}
