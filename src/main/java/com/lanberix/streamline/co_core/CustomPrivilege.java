/*
 * Holds a PrivilegeLevel for one user, persisted in the customprivilege table. The user link, and
 * the unique combination on it, come from the user-dependency base.
 */
package com.lanberix.streamline.co_core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;

@DatabaseTable(tableName = "customprivilege")
public class CustomPrivilege extends CustomObjectUserDependency {

	public static final String KEY_LEVEL = "privilege";
	public static final String KEY_SERVER = "server";
	
	@DatabaseField(columnName = KEY_LEVEL)
	public PrivilegeLevel level;
}
