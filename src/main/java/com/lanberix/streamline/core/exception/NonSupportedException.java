/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.lanberix.streamline.core.exception;

public class NonSupportedException extends RuntimeException {
    public NonSupportedException(String msg) {
        super(msg);
    }
}
