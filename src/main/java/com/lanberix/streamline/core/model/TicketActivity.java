/*
 * Holds a ticket activity both as an ORMLite row in tickets_activities and as Gson JSON fields,
 * keyed by a string id that is supplied rather than generated, with a requiredSite flag read from
 * required_site.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tickets_activities")
public class TicketActivity extends UserDependency {
	
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_REQUIRED_SITE = "required_site";

	@Expose
	@SerializedName(KEY_ID)
	@DatabaseField(id = true, generatedId = false, columnName = KEY_ID)
	public String id;
	
	@Expose
	@SerializedName(KEY_NAME)
	@DatabaseField(columnName = KEY_NAME)
	public String name;
	
	@Expose
	@SerializedName(KEY_REQUIRED_SITE)
	@DatabaseField(columnName = KEY_REQUIRED_SITE)
	public boolean requiredSite;	
}
