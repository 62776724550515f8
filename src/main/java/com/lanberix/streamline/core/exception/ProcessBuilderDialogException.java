/*
 * Unchecked exception carrying only a message; no throws clause needed.
 */
package com.lanberix.streamline.core.exception;

public class ProcessBuilderDialogException extends RuntimeException {
    public ProcessBuilderDialogException(String msg) {
        super(msg);
    }
}
