/*
 * Answers read, write and admin checks for scripts from one privilege level fixed at construction.
 * Reading is allowed for any level but NONE, writing only for READ_WRITE or ADMIN, and admin only
 * for ADMIN.
 */
package com.lanberix.streamline.co;

import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_js.CurrentUserPrivilegeProvider;

public class JSUserDirectionPrivilegeProvider implements CurrentUserPrivilegeProvider
{
	private PrivilegeLevel currentPrivilegeLevel;

	public JSUserDirectionPrivilegeProvider(PrivilegeLevel currentPrivilegeLevel) {
		this.currentPrivilegeLevel = currentPrivilegeLevel;
	}

	@Override
	public boolean canAtLeastRead() {
		return currentPrivilegeLevel != PrivilegeLevel.NONE;
	}

	@Override
	public boolean canAtLeastWrite() {
		return currentPrivilegeLevel == PrivilegeLevel.READ_WRITE || currentPrivilegeLevel == PrivilegeLevel.ADMIN;
	}

	@Override
	public boolean isAdmin() {
		return currentPrivilegeLevel == PrivilegeLevel.ADMIN;
	}
}
