/*
 * Abstract base that adds a name and string value and default-value pairs to CFBase. It also holds
 * initial copies of both, which Gson reads from JSON but never writes out. The subclasses above
 * build typed views on these raw strings, and several of them override the setters. writeExternal
 * and readExternal append the five strings after CFBase's data in one fixed order.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.utils.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class CFSubject extends CFBase implements Externalizable {

    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value"; // field value
    public static final String KEY_DEFAULT = "default"; // field default value
    public static final String KEY_INITIAL_VALUE = "initial_value";
    public static final String KEY_INITIAL_DEFAULT = "initial_default";

    @Expose
    @SerializedName(KEY_NAME)
    protected String name = "";

    @Expose
    @SerializedName(KEY_VALUE)
    protected String value;

    @Expose
    @SerializedName(KEY_DEFAULT)
    protected String defaultValue = "";

    /**
     * serialize = false means Gson fills this field when parsing but leaves it out of the JSON it
     * produces.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_INITIAL_VALUE)
    protected String initialValue = "";

    @Expose(serialize = false)
    @SerializedName(KEY_INITIAL_DEFAULT)
    protected String initialDefaultValue = "";

    public CFSubject() {
        // A field created without an id gets -1.
        this(-1);
    }

    public CFSubject(final int id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void clear() {
        // The value is cleared before the default. So when a subclass's setDefaultValue derives
        // the value, as CFReferenceToList does, it sees an empty value and falls back to the
        // now-empty default.
        setValue("");
        setDefaultValue("");
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(final String initialValue) {
        this.initialValue = initialValue;
    }

    public String getInitialDefaultValue() {
        return initialDefaultValue;
    }

    public void setInitialDefaultValue(final String initialDefaultValue) {
        this.initialDefaultValue = initialDefaultValue;
    }

    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);

        // A null name is written as "", so it reads back as "" rather than null. The other four
        // strings go through the SerializationUtils helpers instead of writeUTF.
        objectOutput.writeUTF(name == null ? "" : name);
        SerializationUtils.writeString(objectOutput, value);
        SerializationUtils.writeString(objectOutput, defaultValue);
        SerializationUtils.writeString(objectOutput, initialValue);
        SerializationUtils.writeString(objectOutput, initialDefaultValue);
    }

    @Override
    public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);

        // Reads must mirror writeExternal's order exactly: name, value, default, initial value,
        // initial default.
        name = objectInput.readUTF();
        value = SerializationUtils.readString(objectInput);
        defaultValue = SerializationUtils.readString(objectInput);
        initialValue = SerializationUtils.readString(objectInput);
        initialDefaultValue = SerializationUtils.readString(objectInput);
    }
}
