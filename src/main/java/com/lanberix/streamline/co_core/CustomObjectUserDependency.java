/*
 * Extends the dependency base type with a link to one User, stored as a foreign column that is
 * auto-refreshed and is part of the table's unique combination. Equality and hashing add this user
 * on top of the base fields.
 */
package com.lanberix.streamline.co_core;

import com.j256.ormlite.field.DatabaseField;
import com.lanberix.streamline.core.model.User;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CustomObjectUserDependency extends CustomObjectDependency {

	public static final String KEY_USER = "user";
	
	@DatabaseField(columnName = KEY_USER,  foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private User user;
	
	/**
	 * After every user change, buildUniqueId is called again, so any identifier it derives is
	 * rebuilt from the new user.
	 */
	public void setUser(User user) {
		this.user = user;
		buildUniqueId();
	}
	
	public User getUser() {
		return user;
	}
	
	/**
	 * A missing user adds -1 to the hash, so two objects with no user still hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(7, 17)
		.appendSuper(super.hashCode())
		.append(user != null ? user.hashCode() : -1)
		.toHashCode();
	}
	
	/**
	 * The classes must match exactly, so a subclass instance never equals a base instance even
	 * when the shared fields agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!o.getClass().equals(getClass())) return false;
		
		User oUser = ((CustomObjectUserDependency) o).user;
		// Users match when both are absent, or both are present with equal ids.
		boolean sameUser = (oUser == null && user == null)
				|| (oUser != null && user != null && oUser.getId() == user.getId());
		return super.equals(o) && sameUser;
	}
}
