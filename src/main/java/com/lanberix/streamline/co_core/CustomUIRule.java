/*
 * Stores a named script tied to a UI event on a dependency owner, with an order value, in the
 * customuirule table. The same fields are Gson-exposed for JSON exchange.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.ext.UIEvent;

@DatabaseTable(tableName = "customuirule")
public class CustomUIRule extends CustomObjectDependency {

	public static final String KEY_SCRIPT = "script";
	/**
	 * The constant is named ACTION, but the column and the JSON key are both "event".
	 */
	public static final String KEY_ACTION = "event";
	public static final String KEY_NAME = "name";
	public static final String KEY_ORDER = "order";
	
	@Expose @SerializedName(KEY_SCRIPT)
	@DatabaseField(columnName = KEY_SCRIPT)
	public String script = "";
	
	/**
	 * Stored as the enum ordinal, so the order of UIEvent constants must stay fixed once rows
	 * exist.
	 */
	@Expose @SerializedName(KEY_ACTION)
	@DatabaseField(columnName = KEY_ACTION, dataType = DataType.ENUM_INTEGER)
	public UIEvent action;
	
	@Expose @SerializedName(KEY_NAME)
	@DatabaseField(columnName = KEY_NAME)
	public String name;
	
	@Expose @SerializedName(KEY_ORDER)
	@DatabaseField(columnName = KEY_ORDER)
	public int order;
	
	/**
	 * A new rule starts with id -1, the ON_LOAD event, an empty name and order 0, so no field is
	 * left null except script's default "" and the inherited state.
	 */
	public CustomUIRule() {
		setId(-1);
		action = UIEvent.ON_LOAD;
		name = "";
		order = 0;
	}
}
