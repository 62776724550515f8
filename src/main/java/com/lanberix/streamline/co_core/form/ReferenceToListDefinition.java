/*
 * Holds an alias, column and order string for a reference-to-list entry, written and read as three
 * UTF strings in that order.
 */
package com.lanberix.streamline.co_core.form;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReferenceToListDefinition implements Externalizable {

    public static final String KEY_ALIAS = "alias";
    public static final String KEY_COLUMN = "column";
    public static final String KEY_ORDER = "order";

    public String alias;

    public String column;

    public String order;

    /**
     * All three start empty rather than null, since writeUTF cannot write null.
     */
    public ReferenceToListDefinition() {
        alias = "";
        column = "";
        order = "";
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        alias = input.readUTF();
        column = input.readUTF();
        order = input.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(alias);
        output.writeUTF(column);
        output.writeUTF(order);
    }
}
