/*
 * Three severity levels, ordered from informational to error.
 */
package com.lanberix.streamline.co_core.action;

public enum ActionMessageType {
    INFO,
    WARNING,
    ERROR
}
