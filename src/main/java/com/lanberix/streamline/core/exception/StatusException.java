package com.lanberix.streamline.core.exception;

import com.lanberix.streamline.core.controller.ResponseStatusProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Internal status exception.
 * Provides {@link #getStatus()} and {@link #getMessage()} to detect what happened,
 * and is externalizable.
 */
public class StatusException extends BreakOperationException implements Externalizable {

    protected int status;
    protected String message;

    /**
     * Externalizable needs this public no-arg constructor to rebuild instances before readExternal
     * runs.
     */
    public StatusException() {
        this("");
    }

    /**
     * Creates an exception with custom message.
     * By default status code is <code>-1</code>.
     *
     * @param msg message
     */
    public StatusException(String msg) {
        this(msg, -1);
    }

    /**
     * Creates an exception with custom status code and default message.
     *
     * @param status predefined status code
     */
    public StatusException(int status) {
        this("", status);
    }

    /**
     * Creates an exception with custom status code and custom message.
     *
     * @param status predefined status code
     * @param msg    message that describes the breaking operation.
     */
    public StatusException(String msg, int status) {
        super(msg);
        this.status = status;
        this.message = msg;
    }


    /**
     * @return predefined status code
     */
    public int getStatus() {
        return status;
    }

    /**
     * Indicates if server has become unavailable, by analyzing {@link #getStatus()}
     *
     * @return true if based on status exception is caused by network problems
     */
    public boolean isThrownByNetworkProblems() {
        // status codes reported for network failures
        return getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE
                || getStatus() == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK
                || getStatus() == ResponseStatusProvider.CODE_REQUEST_FORBIDDEN;
    }

    /**
     * Returns the field, because readExternal restores only the field and not Throwable's own
     * message.
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Equal when status and message match. Two null messages count as equal.
     */
    @Override
    public boolean equals(Object otherStatus) {
        if (otherStatus == null) {
            return false;
        }
        if (!(otherStatus instanceof StatusException)) {
            return false;
        }
        if (otherStatus == this) {
            return true;
        }

        StatusException castedStatus = (StatusException) otherStatus;
        boolean messageEquals = (getMessage() == null)
                ? (castedStatus.getMessage() == null)
                : getMessage().equals(castedStatus.getMessage());

        return castedStatus.getStatus() == getStatus()
                && messageEquals;
    }

    /**
     * Uses the same fields as equals, so equal exceptions share a hash code.
     */
    @Override
    public int hashCode() {
        int hashCode = status;
        if (getMessage() != null) {
            hashCode += getMessage().hashCode();
        }
        return hashCode;
    }

    /**
     * Must read in the order writeExternal writes: status, then message.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        status = in.readInt();
        message = in.readUTF();
    }

    /**
     * writeUTF needs a non-null message.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(status);
        out.writeUTF(message);
    }
}
