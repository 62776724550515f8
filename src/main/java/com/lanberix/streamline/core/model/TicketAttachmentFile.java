/*
 * Describes one file attached to a ticket by name, creation date and URL, and carries it through
 * Gson, Android Parcels and Java object streams. The Parcel path writes name, the date as epoch
 * milliseconds, then url, and CREATOR rebuilds the file through the Parcel constructor; the
 * Externalizable path uses the same order with UTF strings. BY_DATE orders files oldest first.
 */
package com.lanberix.streamline.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.Date;

public class TicketAttachmentFile implements Parcelable, Externalizable
{
	public static final String KEY_NAME = "name";
	public static final String KEY_DATE = "date_created";
	public static final String KEY_URL = "url";
	
	@Expose
	@SerializedName(KEY_NAME)
	public String name;
	
	@Expose
	@SerializedName(KEY_DATE)
	public Date date;
	
	@Expose
	@SerializedName(KEY_URL)
	public String url;
	
	/**
	 * Leaves date null, so a date must be set before this file is parcelled or written out, since
	 * both of those call date.getTime().
	 */
	public TicketAttachmentFile()
	{
		this("", null, "");
	}

	/**
	 * Reads in the order writeToParcel writes; the long goes through the three-argument
	 * constructor to become a Date.
	 */
	public TicketAttachmentFile(Parcel p)
	{
		this(p.readString(), p.readLong(), p.readString());
	}
	
	public TicketAttachmentFile(String name, long date, String url)
	{
		this(name, new Date(date), url);
	}
	
	public TicketAttachmentFile(String name, Date date, String url)
	{
		this.name = name;
		this.date = date;
		this.url = url;
	}
	
	public static final Parcelable.Creator CREATOR  = new Parcelable.Creator()
	{
        public TicketAttachmentFile createFromParcel(Parcel in) {
            return new TicketAttachmentFile(in);
        }
 
        public TicketAttachmentFile[] newArray(int size) {
            return new TicketAttachmentFile[size];
        }
    };
    @Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
    	dest.writeLong(date.getTime());
    	dest.writeString(url);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = in.readUTF();
    	date = new Date(in.readLong());
    	url = in.readUTF();
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF does not accept null, so name and url must be non-null here.
		out.writeUTF(name);
    	out.writeLong(date.getTime());
    	out.writeUTF(url);
	}
	
	public static Comparator<TicketAttachmentFile> BY_DATE = new Comparator<TicketAttachmentFile>()
	{

		@Override
		public int compare(TicketAttachmentFile lhs, TicketAttachmentFile rhs) {
			// Ascending by date, so the earlier of two files sorts first; both dates must be
			// non-null.
			return lhs.date.compareTo(rhs.date);
		}
		
	};
}
