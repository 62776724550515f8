/*
 * Session states paired with integer codes, so raw numeric values can be compared with isEqual.
 */
package com.lanberix.streamline.core.model;

public enum SessionStatus {

    FOR_APPROVAL(0),
    APPROVED(1),
    SUSPENDED(2);

    private int code;

    private SessionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isEqual(int code) {
        return this.code == code;
    }
}
