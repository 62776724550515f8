/*
 * Declares syncing custom-object privileges for a server, listing and saving them, and resolving a
 * PrivilegeLevel for one coId; only the sync call declares StatusException.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomPrivilege;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.List;

public interface CustomObjectPrivilegeProvider {
    void syncCustomObjectPrivileges(String server) throws StatusException;

    List<CustomPrivilege> getAll(String server);

    PrivilegeLevel getPrivilegeForCO(String server, int coId);

    void saveToDB(String server, CustomPrivilege privilege);
}
