/*
 * Unchecked exception with only the implicit no-argument constructor, so no message.
 */
package com.lanberix.streamline.core.exception;

public class UserNotAuthenticatedException extends RuntimeException {
}
