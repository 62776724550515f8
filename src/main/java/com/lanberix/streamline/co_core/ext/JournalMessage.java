/*
 * Stores a text entry with a date and its author, mapped to an ORMLite table and partly to JSON
 * through Gson. Text, date and user are exposed to JSON. The ci, co, server and field columns and
 * the generated id are not. The user is stored as one serialized column, and Gson both reads and
 * writes it. The constructor keeps a null text as null.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.User;

import java.util.Comparator;
import java.util.Date;

@DatabaseTable(tableName = "journalmessage")
public class JournalMessage {
	public static final String KEY_CI_ID    = "ci_id";
	public static final String KEY_CO_ID    = "co_id";
	public static final String KEY_SERVER   = "server";
	public static final String KEY_FIELD_ID = "field_id";

	public static final String KEY_TEXT = "text";
	@Expose
	@SerializedName(KEY_TEXT)
	@DatabaseField(columnName = KEY_TEXT)
	public String text;
	public static final String KEY_DATE = "date";
	public static final        Comparator<JournalMessage> COMPARATOR_BY_DATE = new Comparator<JournalMessage>() {
																					@Override
																					public int compare(JournalMessage lhs, JournalMessage rhs) {
																						// Sorts oldest first; both dates must be non-null.
																						return lhs.date.compareTo(rhs.date);
																					}
																				};
	@Expose
	@SerializedName(KEY_DATE)
	@DatabaseField(columnName = KEY_DATE)
	public Date date;
	public static final String KEY_USER = "user";
	@SerializedName(KEY_USER)
	@DatabaseField(columnName = KEY_USER, dataType = DataType.SERIALIZABLE)
	@Expose
	public User user;
	@DatabaseField(generatedId = true)
	private int generatedId;
	@DatabaseField(columnName = KEY_CI_ID)
	public int ciID;
	@DatabaseField(columnName = KEY_CO_ID)
	public int coID;
	@DatabaseField(columnName = KEY_SERVER)
	public String server;
	@DatabaseField(columnName = KEY_FIELD_ID)
	public int fieldID;

	/**
	 * No-arg constructor that ORMLite needs. It starts with an empty server and text, the current
	 * date and a new User.
	 */
	public JournalMessage() {
		this("", "", new Date(), new User());
	}

	public JournalMessage(String server, String text, Date date, User user) {
		this.server = server;
		this.text   = text;
		this.date   = date;
		this.user   = user;
	}
}
