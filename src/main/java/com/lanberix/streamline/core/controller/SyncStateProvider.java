/*
 * Extends StateControllable with needToSync, a boolean check, and syncStateFromServer, which can
 * throw StatusException.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.StateControllable;
import com.lanberix.streamline.core.exception.StatusException;

public interface SyncStateProvider extends StateControllable {

    boolean needToSync();
    void syncStateFromServer() throws StatusException;
}
