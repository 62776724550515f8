/*
 * Defines four privilege levels: read only, read-write, admin and none.
 */
package com.lanberix.streamline.co_core.ext;

public enum PrivilegeLevel {
    READ_ONLY, READ_WRITE, ADMIN, NONE
}
