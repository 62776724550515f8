/*
 * Holds one tab of a form layout, with its alias, title, columns and an optional appearance,
 * written and read in that same order through Externalizable.
 */
package com.lanberix.streamline.co_core.form;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class CustomFormTab implements Externalizable {

    public static final String KEY_TITLE = "title";
    public static final String KEY_COLUMNS = "columns";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_APPEARANCE = "appearance";

    public String alias;
    public String title;
    public FormAppearance formAppearance;
    public ArrayList<CustomFormColumn> columns;

    /**
     * Starts alias and title empty, matching what a null value becomes when written.
     */
    public CustomFormTab() {
        alias = "";
        title = "";

        columns = new ArrayList<>(3);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Both strings come back non-null, since writeExternal replaces null with an empty string.
        alias = input.readUTF();
        title = input.readUTF();
        columns = (ArrayList<CustomFormColumn>) input.readObject();

        // The appearance follows a presence flag; when the flag is false, formAppearance keeps its
        // null default.
        boolean hasAppearance = input.readBoolean();

        if (hasAppearance) {
            formAppearance = (FormAppearance) input.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(alias == null ? "" : alias);
        output.writeUTF(title == null ? "" : title);
        output.writeObject(columns);
        boolean hasAppearance = formAppearance != null;
        output.writeBoolean(hasAppearance);
        if (hasAppearance) {
            output.writeObject(formAppearance);
        }
    }
}
