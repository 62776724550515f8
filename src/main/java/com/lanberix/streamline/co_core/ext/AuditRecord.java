/*
 * Stores one change to a field as an old value and a new value, with a date, a type, a sync status
 * and a user. It is mapped to an ORMLite table and partly to JSON through Gson. The ci, co, server
 * and field columns and the database-generated id carry no Expose annotation. Java externalization
 * writes only the two values, the date and the user, so readExternal leaves type, status, ids and
 * server at their defaults. equals compares those same four parts and matches users by id.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.User;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.Date;

@DatabaseTable(tableName = "auditrecord")
public class AuditRecord implements Externalizable {
	public static final String KEY_CI_ID    = "ci_id";
	public static final String KEY_CO_ID    = "co_id";
	public static final String KEY_SERVER   = "server";
	public static final String KEY_FIELD_ID = "field_id";

	public static final  String KEY_OLD_VALUE = "old_value";
	@Expose
	@SerializedName(KEY_OLD_VALUE)
	@DatabaseField(columnName = KEY_OLD_VALUE)
	public               String oldValue;
	public static final  String KEY_NEW_VALUE = "new_value";
	@Expose
	@SerializedName(KEY_NEW_VALUE)
	@DatabaseField(columnName = KEY_NEW_VALUE)
	public               String newValue;
	public static final  String KEY_DATE      = "date";
	/**
	 * Orders records oldest first by date. Both dates must be non-null.
	 */
	public static final Comparator<AuditRecord> COMPARATOR_BY_DATE = new Comparator<AuditRecord>() {
		@Override
		public int compare(AuditRecord lhs, AuditRecord rhs) {
			return lhs.date.compareTo(rhs.date);
		}
	};
	@Expose
	@SerializedName(KEY_DATE)
	@DatabaseField(columnName = KEY_DATE)
	public               Date date;

	public static final String KEY_TYPE = "type";
	/**
	 * Type and status are stored in database columns but, unlike the value fields, carry no Expose
	 * annotation.
	 */
	@DatabaseField(columnName = KEY_TYPE)
	public              AuditTypes type;

	public static final String KEY_STATUS = "status";
	@DatabaseField(columnName = KEY_STATUS)
	public              AuditStatuses status;

	public static final  String KEY_USER = "user";
	/**
	 * With serialize set to false, this field is read from JSON but skipped when Gson writes. The
	 * database stores it as a serialized value in one column.
	 */
	@SerializedName(KEY_USER)
	@DatabaseField(columnName = KEY_USER, dataType = DataType.SERIALIZABLE)
	@Expose(serialize = false)
	public               User   user;
	@DatabaseField(generatedId = true)
	private              int    generatedId;
	@DatabaseField(columnName = KEY_CI_ID)
	public               int    ciID;
	@DatabaseField(columnName = KEY_CO_ID)
	public               int    coID;
	@DatabaseField(columnName = KEY_SERVER)
	public               String server;
	@DatabaseField(columnName = KEY_FIELD_ID)
	public               int    fieldID;

	public int getAuditRecordId() { return generatedId; }

	/**
	 * Externalizable and ORMLite both need this public no-arg constructor. It creates an empty
	 * UPDATE record with status NOT_SYNC, dated now, with a new User.
	 */
	public AuditRecord() {
		this("", "", "", new Date(), AuditTypes.UPDATE, AuditStatuses.NOT_SYNC, new User());
	}

	public AuditRecord(String server, String oldValue, String newValue, Date date, AuditTypes type, AuditStatuses status, User user) {
		this.server   = server;
		// Null values become empty strings, so writeExternal and equals, which call methods on
		// them, get non-null strings.
		this.oldValue = (oldValue == null) ? "" : oldValue;
		this.newValue = (newValue == null) ? "" : newValue;
		this.date     = date;
		this.type     = type;
		this.status   = status;
		this.user     = user;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read in the same order writeExternal writes: old value, new value, date, user.
		oldValue = in.readUTF();
		newValue = in.readUTF();
		date = (Date) in.readObject();
		user = (User) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF needs non-null strings, which the constructor's null-to-empty rule provides.
		out.writeUTF(oldValue);
		out.writeUTF(newValue);
		out.writeObject(date);
		out.writeObject(user);
	}

	@Override
	public boolean equals(Object o) {
		// The argument is cast directly, so it must be an AuditRecord or null. A null argument
		// yields false.
		AuditRecord auditRecord = (AuditRecord) o;

		// Users match when both are null or both have the same id. Type, status and the database
		// columns are not compared.
		return  (auditRecord != null) &&
				(oldValue.equals(auditRecord.oldValue)) &&
				(newValue.equals(auditRecord.newValue)) &&
				(date.equals(auditRecord.date)) &&
				(((user != null && auditRecord.user != null) && (user.getId() == auditRecord.user.getId())) ||
						(user == null && auditRecord.user == null));
	}
}
