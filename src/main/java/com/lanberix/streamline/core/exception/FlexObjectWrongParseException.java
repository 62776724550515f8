/*
 * Unchecked exception that can be created with or without a message.
 */
package com.lanberix.streamline.core.exception;

public class FlexObjectWrongParseException extends RuntimeException {
    public FlexObjectWrongParseException() {
        super();
    }

    public FlexObjectWrongParseException(String msg) {
        super(msg);
    }
}
