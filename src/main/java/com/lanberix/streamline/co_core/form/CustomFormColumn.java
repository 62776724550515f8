/*
 * Models one column of a form tab: its title, field entries, reference-to-list definitions,
 * optional appearance and embedded view, and nested subcolumns that are themselves columns. It is
 * persisted only through Externalizable, where writeExternal and readExternal must keep the same
 * field order and the same presence flags. Nested subcolumns are written with writeObject, so each
 * one goes through this same pair recursively.
 */
package com.lanberix.streamline.co_core.form;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class CustomFormColumn implements Externalizable {

    /**
     * Written in place of a null title, because writeUTF cannot take null.
     */
    private static final String NULL_STRING = "null";

    public static final String KEY_TITLE = "title";
    public static final String KEY_FIELDS = "fields";
    public static final String KEY_SUBCOLUMNS = "columns";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_APPEARANCE = "appearance";
    public static final String KEY_RTL_DEF = "rtl_def";
    public static final String KEY_SHOW_LABELS = "show_labels";
    public static final String KEY_EMBEDDED_VIEW = "embedded_view";

    public boolean showLabels;

    public String title;

    public ArrayList<ReferenceToListDefinition> referenceToListDefinitions;

    public FormAppearance formAppearance;

    public EmbeddedView embeddedView;

    /**
     * visible is not part of the binary form, so a column that has been read back keeps the
     * constructor's true.
     */
    public boolean visible;
    public String alias;

    public ArrayList<ColumnField> fields;
    public ArrayList<CustomFormColumn> subcolumns;

    public CustomFormColumn() {
        showLabels = true;
        visible = true;
        alias = "";

        fields = new ArrayList<>(5);
        subcolumns = new ArrayList<>(0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        alias = input.readUTF();

        // A null title is written as the NULL_STRING marker
        String str = input.readUTF();
        // A stored title whose text equals the marker also reads back as null.
        title = str.equals(NULL_STRING) ? null : str;
        fields = (ArrayList<ColumnField>) input.readObject();
        referenceToListDefinitions = (ArrayList<ReferenceToListDefinition>) input.readObject();
        showLabels = input.readBoolean();

        // Each optional object is preceded by a boolean. The object is read only when that flag is
        // true; otherwise the field stays null.
        boolean hasAppearance = input.readBoolean();

        if (hasAppearance) {
            formAppearance = (FormAppearance) input.readObject();
        }

        boolean hasEmbeddedView = input.readBoolean();
        if (hasEmbeddedView) {
            embeddedView = (EmbeddedView) input.readObject();
        }

        subcolumns = (ArrayList<CustomFormColumn>) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // alias must be non-null here, unlike title, which is replaced by the marker.
        output.writeUTF(alias);
        output.writeUTF(title == null ? NULL_STRING : title);
        output.writeObject(fields);
        output.writeObject(referenceToListDefinitions);
        output.writeBoolean(showLabels);
        boolean hasAppearance = formAppearance != null;
        output.writeBoolean(hasAppearance);
        if (hasAppearance) {
            output.writeObject(formAppearance);
        }
        output.writeBoolean(embeddedView != null);
        if (embeddedView != null) {
            output.writeObject(embeddedView);
        }
        output.writeObject(subcolumns);
    }
}
