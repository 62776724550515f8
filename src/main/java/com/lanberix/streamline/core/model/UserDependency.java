/*
 * Base for models tied to a user. ORMLite stores an indexed foreign reference to the user and
 * loads only the key of the referenced User.
 */
package com.lanberix.streamline.core.model;

import com.j256.ormlite.field.DatabaseField;

public abstract class UserDependency
{
	@DatabaseField(foreign = true, foreignAutoRefresh = false, index = true, columnName = KEY_USER)
	protected User user;

	public static final String KEY_USER = "user";
	
	public void setUser(User user) {
		this.user = user;
	}
	
}
