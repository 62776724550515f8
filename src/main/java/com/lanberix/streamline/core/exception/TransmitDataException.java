/*
 * Checked subtype of BreakOperationException; catching that type also catches this.
 */
package com.lanberix.streamline.core.exception;

public class TransmitDataException extends BreakOperationException {
    public TransmitDataException(String msg) {
        super(msg);
    }
}
