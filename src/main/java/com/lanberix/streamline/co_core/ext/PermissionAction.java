/*
 * Lists permission actions, each constructor argument marking whether that action is an offline
 * one. The flag is fixed per constant and read back through isOffline.
 */
package com.lanberix.streamline.co_core.ext;

public enum PermissionAction {
    UNKNOWN(false),
    CREATE(false),
    CREATE_OFFLINE(true),
    UPDATE(false),
    UPDATE_OFFLINE(true),
    DELETE(false),
    DELETE_OFFLINE(true),
    VIEW_ATTACHMENT(false),
    CREATE_ATTACHMENT(false),
    UPDATE_ATTACHMENT(false),
    CREATE_ATTACHMENT_OFFLINE(true),
    DELETE_ATTACHMENT(false),
    DELETE_ATTACHMENT_OFFLINE(true),
    ACCESS(true),
    CREATE_PHOTO(false);

    /**
     * Set once per constant by the constructor, so the false initializer is always overwritten.
     */
    private boolean offline = false;

    PermissionAction(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }
}
