/*
 * Holds three optional parent ids (field, co, ci) and writes them in Externalizable form. Each id
 * is written as a boolean presence flag followed by the boxed Integer when present, always in the
 * order field, co, ci. readExternal reads the same sequence, so a null id writes only false and
 * comes back as null.
 */
package com.lanberix.streamline.co_core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OfflineEditAttributes implements Externalizable {

    public Integer parentFieldId;
    public Integer parentCoId;
    public Integer parentCiId;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        boolean parentFieldExists = parentFieldId != null;
        out.writeBoolean(parentFieldExists);
        if (parentFieldExists) {
            out.writeObject(parentFieldId);
        }

        boolean parentCoExists = parentCoId != null;
        out.writeBoolean(parentCoExists);
        if (parentCoExists) {
            out.writeObject(parentCoId);
        }

        boolean parentCiExists = parentCiId != null;
        out.writeBoolean(parentCiExists);
        if (parentCiExists) {
            out.writeObject(parentCiId);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        // The order here must match writeExternal. Reading the co or ci flag first would take a
        // boolean from the wrong slot and break the stream.
        boolean parentFieldExists = in.readBoolean();
        if (parentFieldExists) {
            parentFieldId = (Integer) in.readObject();
        }

        boolean parentCoExists = in.readBoolean();
        if (parentCoExists) {
            parentCoId = (Integer) in.readObject();
        }

        boolean parentCiExists = in.readBoolean();
        if (parentCiExists) {
            parentCiId = (Integer) in.readObject();
        }
    }

}
