/*
 * Holds the values of an event-creation form so they can travel in a Parcel, for example across
 * saved instance state. The ids and times start at -1 and the comments at an empty string until
 * they are set.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Parcel;
import android.os.Parcelable;

public class EventCreateViewState implements Parcelable {

	int activityId = -1;
	int siteId = -1;
	String comments = "";
	long dateStart = -1;
	long timeStart = -1;
	long dateEnd = -1;
	long timeEnd = -1;
	long dateDue = -1;
	long dateStartFrom = -1;
	int eventForUpdateId = -1;
	int userId = -1;

	public EventCreateViewState() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. If either order changes
	 * alone, values land in the wrong fields.
	 */
	public EventCreateViewState(Parcel in) {
		this.activityId = in.readInt();
		this.siteId = in.readInt();
		this.comments = in.readString();
		this.dateStart = in.readLong();
		this.timeStart = in.readLong();
		this.dateEnd = in.readLong();
		this.timeEnd = in.readLong();
		this.dateDue = in.readLong();
		this.dateStartFrom = in.readLong();
		this.eventForUpdateId = in.readInt();
		this.userId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.activityId);
		dest.writeInt(this.siteId);
		dest.writeString(this.comments);
		dest.writeLong(this.dateStart);
		dest.writeLong(this.timeStart);
		dest.writeLong(this.dateEnd);
		dest.writeLong(this.timeEnd);
		dest.writeLong(this.dateDue);
		dest.writeLong(this.dateStartFrom);
		dest.writeInt(this.eventForUpdateId);
		dest.writeInt(this.userId);
	}

	/**
	 * Declared with the raw Creator type, and it rebuilds instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public EventCreateViewState createFromParcel(Parcel source) {
			return new EventCreateViewState(source);
		}

		@Override
		public EventCreateViewState[] newArray(int size) {
			return new EventCreateViewState[size];
		}
	};
}
