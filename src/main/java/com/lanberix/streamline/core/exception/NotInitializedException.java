/*
 * Unchecked exception with a message and a fixed serialVersionUID of 1.
 */
package com.lanberix.streamline.core.exception;

public class NotInitializedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotInitializedException(String aMessage) {
        super(aMessage);
    }
}
