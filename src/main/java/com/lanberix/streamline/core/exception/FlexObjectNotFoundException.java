/*
 * Unchecked exception with a detail message; callers need not declare it.
 */
package com.lanberix.streamline.core.exception;

public class FlexObjectNotFoundException extends RuntimeException {
    public FlexObjectNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
