/*
 * Records one pending change made while offline: its kind, the StatusException it ended with if
 * syncing failed, and optional parent ids. writeExternal writes the type, then a presence flag and
 * the exception, then a presence flag and the attributes. readExternal must read them back in
 * exactly that order. equals and hashCode look only at the type and the exception, so two edits
 * with different attributes still compare equal.
 */
package com.lanberix.streamline.co_core;

import com.lanberix.streamline.core.exception.StatusException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OfflineEdit implements Externalizable {

    public enum Type {
        NONE,
        CREATE,
        UPDATE,
        DELETE,
        DUPLICATE,
        LINK,
        UTILS_CMD_RUN_ASYNC
    }

    private Type type;
    private StatusException exception;
    private OfflineEditAttributes attributes;

    /**
     * Externalizable deserialization needs this public no-arg constructor; a fresh edit starts as
     * NONE with no exception and no attributes.
     */
    public OfflineEdit() {
        this(Type.NONE);
    }

    public OfflineEdit(Type type) {
        this.type = type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public StatusException getException() {
        return exception;
    }

    public void setException(StatusException exception) {
        this.exception = exception;
    }

    public void setAttributes(OfflineEditAttributes attributes) {
        this.attributes = attributes;
    }

    public OfflineEditAttributes getAttributes() {
        return attributes;
    }

    /**
     * The only test is whether an exception is set, so clearing the exception with
     * setException(null) makes the edit count as error-free again.
     */
    public boolean isSyncedWithError() {
        return getException() != null;
    }

    /**
     * Attributes are ignored here. Two edits are equal when their types match and their exceptions
     * are either both null or equal according to the exception's own equals.
     */
    @Override
    public boolean equals(Object object) {
        boolean areSame = false;
        if (object == null) {
            areSame = false;
        } else if (!(object instanceof OfflineEdit)) {
            areSame = false;
        } else if (object == this) {
            areSame = true;
        } else {
            OfflineEdit offlineEdit = (OfflineEdit) object;
            boolean areSameExceptions;
            if (getException() == null) {
                if (offlineEdit.getException() == null) {
                    areSameExceptions = true;
                } else {
                    areSameExceptions = false;
                }
            } else {
                areSameExceptions = getException().equals(offlineEdit.getException());
            }
            if (offlineEdit.getType() == this.getType() && areSameExceptions) {
                areSame = true;
            }
        }
        return areSame;
    }

    @Override
    public int hashCode() {
        // This agrees with equals by using only the type and the exception. A null exception adds
        // nothing, so an edit with no exception hashes to its type's hash alone.
        return getException() != null ? getType().hashCode() + getException().hashCode() : getType().hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The type is written with writeObject, so it is read back as an object and cast.
        type = (Type) in.readObject();

        boolean exceptionExists;
        exceptionExists = in.readBoolean();
        // When the flag is false the field is left untouched; on an instance made by the no-arg
        // constructor it stays null.
        if (exceptionExists) {
            exception = (StatusException) in.readObject();
        }

        boolean attributesExists = in.readBoolean();
        if (attributesExists) {
            OfflineEditAttributes attr = (OfflineEditAttributes) in.readObject();
            attributes = attr;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(getType());

        StatusException exc = exception;
        boolean exceptionExists = exc != null;
        out.writeBoolean(exceptionExists);
        if (exceptionExists) {
            out.writeObject(exc);
        }

        boolean attributesExist = attributes != null;
        out.writeBoolean(attributesExist);
        if (attributesExist) {
            out.writeObject(attributes);
        }
    }

}
