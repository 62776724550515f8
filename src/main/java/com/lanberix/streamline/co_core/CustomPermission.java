/*
 * Holds a permission rule bound to a dependency owner, persisted in the custompermission table and
 * exchanged as JSON through Gson's exposed fields. It pairs the rule text with a PermissionAction.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.ext.PermissionAction;

@DatabaseTable(tableName = "custompermission")
public class CustomPermission extends CustomObjectDependency {
	
	public static final String KEY_RULE = "rule";
	public static final String KEY_ACTION = "action";
	
	@Expose @SerializedName(KEY_RULE)
	@DatabaseField(columnName = KEY_RULE)
	public String rule;
	
	/**
	 * ENUM_INTEGER stores the constant's ordinal, so reordering PermissionAction constants would
	 * change the meaning of rows already saved.
	 */
	@Expose @SerializedName(KEY_ACTION)
	@DatabaseField(columnName = KEY_ACTION, dataType = DataType.ENUM_INTEGER)
	public PermissionAction action;
}
