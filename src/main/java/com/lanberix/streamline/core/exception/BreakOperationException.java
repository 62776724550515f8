/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.lanberix.streamline.core.exception;

public class BreakOperationException extends Exception {
    public BreakOperationException(String msg) {
        super(msg);
    }
}
