/*
 * Holds one compilation step, made of a template, a target path and an insert type, and maps it
 * both to JSON through the Gson annotations and to Java serialization through Externalizable. The
 * two routes differ: JSON carries the whole template, while writeExternal writes only the path,
 * the insert type name and the template id, so readExternal rebuilds a TemplateBase from that id
 * alone with an empty second argument.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Single compilation step: a template inserted at a path.
 *
 * @see CompilationOrder
 */
public class CompilationAction implements Externalizable {
    public static final String KEY_PATH = "path",
            KEY_INSERT_TYPE = "insert",
            KEY_TEMPLATE = "template";

    @Expose
    @SerializedName(KEY_TEMPLATE)
    protected TemplateBase template;

    @Expose
    @SerializedName(KEY_PATH)
    protected String path;

    @Expose
    @SerializedName(KEY_INSERT_TYPE)
    protected CompilationInsertType insertType;

    public void setTemplate(TemplateBase template) {
        this.template = template;
    }

    public TemplateBase getTemplate() {
        return template;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setInsertType(CompilationInsertType insertType) {
        this.insertType = insertType;
    }

    public CompilationInsertType getInsertType() {
        return insertType;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // All three fields must be set first, because writeUTF throws NullPointerException on a
        // null string and the calls below dereference insertType and template.
        out.writeUTF(path);
        out.writeUTF(insertType.name());
        out.writeUTF(template.getTemplateId());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal wrote: path, insert type name, template id.
        path = in.readUTF();
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        insertType = CompilationInsertType.valueOf(in.readUTF());
        template = new TemplateBase(in.readUTF(), "");
    }
}
