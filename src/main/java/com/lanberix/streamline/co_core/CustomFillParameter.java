/*
 * Holds the value of one custom field while it is edited and sent. setField fills it from a
 * CField, the getters turn the stored value into a string or an integer list, and
 * writeExternal/readExternal persist it through Java serialization. The value and old value are
 * either a String or, for REFERENCE_TO_LIST fields, an ArrayList<Integer>, which may also arrive
 * as a JSON array string. The read and edit methods handle both forms. For REFERENCE_TO_LIST
 * fields the default value is a JSON array of ReferenceToListValue entries, edited by
 * addToDefaultValue and removeFromDefaultValue. fieldType steers every one of these branches, so
 * it should be set before values are read or changed.
 */
package com.lanberix.streamline.co_core;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.CustomFillParameterEqualsBuilder;
import com.lanberix.streamline.utils.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomFillParameter implements Externalizable {

    public static final String KEY_ALIAS = "alias";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ID = "id";
    public static final String KEY_DATA = "data";
    public static final String KEY_DEFAULT_VALUE = "default_value";
    private static final String KEY_OLD_VALUE = "old_value";
    /**
     * Marker written in place of null strings and objects by writeExternal and mapped back to null
     * by readExternal and readObject. toString also prints it for nulls.
     */
    private static final String NULL_VALUE = "null_value";

    @Expose
    @SerializedName(KEY_ID)
    public int id;

    @Expose
    @SerializedName(KEY_ALIAS)
    public String alias;

    /**
     * Either a String or an ArrayList<Integer>. The list form is used for REFERENCE_TO_LIST
     * fields, which may instead hold a JSON array string.
     */
    @Expose
    @SerializedName(KEY_VALUE)
    private Object value;

    @Expose(serialize = false)
    @SerializedName(KEY_OLD_VALUE)
    private Object oldValue;

    /**
     * For REFERENCE_TO_LIST fields this is a JSON array of ReferenceToListValue entries, whose ids
     * getValueAsRTL returns when value is null.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_DEFAULT_VALUE)
    private String defaultValue;

    @Expose(serialize = false)
    @SerializedName(KEY_DATA)
    protected List<CustomFillParameterData> data;

    /**
     * Set only by setField, setFieldType, update or readExternal. getType replaces a null with
     * UNKNOWN.
     */
    private CFType fieldType;

    public CustomFillParameter() {

        alias = "";
        value = null;
        oldValue = null;
        defaultValue = "";
        data = new ArrayList<>(0);
    }

    /**
     * Skips the no-arg constructor, so only what setField assigns is set. In particular, data
     * stays null for types other than REFERENCE and REFERENCE_TO_LIST.
     */
    public CustomFillParameter(CField cField) {
        setField(cField);
    }

    /**
     * Overwrites all state from the field, including value and data. An empty initial value
     * becomes a null old value, and a null default becomes an empty string.
     */
    public void setField(CField cField) {

        id = cField.getId();
        alias = cField.getAlias();
        fieldType = cField.getType();
        value = prepareValue(cField);
        defaultValue = cField.getDefaultValue() == null ?
                "" : cField.getDefaultValue();
        oldValue = TextUtils.isEmpty(cField.getInitialValue()) ?
                null : cField.getInitialValue();
        data = prepareData(cField);
    }

    /**
     * For REFERENCE_TO_LIST the field's typed value is an int[], which is boxed into an ArrayList,
     * so {3, 7} becomes the list [3, 7]; a null array leaves the result null. Other types keep
     * cField.getValue() as it is.
     */
    private Object prepareValue(CField cField) {

        Object result = null;
        // pass reference to list values
        if (cField.getType() == CFType.REFERENCE_TO_LIST) {

            Object arrayList =  cField.getValueBySpecifyType();

            if (arrayList != null) {

                int[] value = (int[]) arrayList;
                ArrayList<Integer> values = new ArrayList<>(value.length);
                for(int anInt : value) {

                    values.add(anInt);
                }
                result = values;
            }
        } else {

            result = cField.getValue();
        }

        return result;
    }

    /**
     * REFERENCE fields wrap their single data entry in a fixed-size list, or an empty list when it
     * is null. Types other than the two reference types keep the current data field unchanged.
     */
    private List<CustomFillParameterData> prepareData(CField cField) {

        if (cField.getType() == CFType.REFERENCE_TO_LIST)
            return ((CFReferenceToList) cField).getData();
        else if (cField.getType() == CFType.REFERENCE) {

            CustomFillParameterData paramData = ((CFReference) cField).getData();
            return paramData != null ? Arrays.asList(paramData) : new ArrayList<CustomFillParameterData>(0);
        }

        return data;
    }

    /**
     * @return actual value of this field - may be null
     */
    public Object getOriginValue() {

        return value;
    }

    /**
     * Returns null for a null value or one whose string form is empty. An ArrayList value of a
     * REFERENCE_TO_LIST field is rendered with Arrays.toString, so [3, 7] gives "[3, 7]", and an
     * empty list gives "[]" rather than null.
     */
    public String getValue() {

        // Not null check
        if (value == null) {

            return null;
        }
        // Empty str check
        if (value.toString().length() == 0) {

            return null;
        }

        String result = null;
        // pass reference to list values
        if (fieldType != null && fieldType == CFType.REFERENCE_TO_LIST) {

            if (!(value instanceof String)) {

                ArrayList<Integer> arrayList = (ArrayList<Integer>) value;
                result = Arrays.toString(arrayList.toArray());
            }
        }

        return result != null ? result : value.toString();
    }

    /**
     * Returns null for fields that are not REFERENCE_TO_LIST. A string value is parsed as a JSON
     * integer array into a new list, while a list value is returned itself, so changes to it
     * change this parameter. Only a null value falls back to the ids in the default value; an
     * empty-string value gives an empty list even when a default exists.
     */
    public ArrayList<Integer> getValueAsRTL() {

        if (fieldType != null && fieldType == CFType.REFERENCE_TO_LIST) {

            if (value != null && !TextUtils.isEmpty(value.toString())) {

                if (value instanceof String) {

                    Integer[] rtlArray = Converter.fromJSON(Integer[].class, value.toString());
                    return new ArrayList<>(Arrays.asList(rtlArray));
                } else {

                    return (ArrayList<Integer>) value;
                }
            } else if (value == null && !TextUtils.isEmpty(defaultValue)) {

                ReferenceToListValue[] rtlArray = Converter.fromJSON(ReferenceToListValue[].class, getDefaultValue());
                ArrayList<Integer> array = new ArrayList<>(rtlArray.length);

                for (ReferenceToListValue rtl : rtlArray) {

                    array.add(rtl.id);
                }

                return array;
            } else
                return new ArrayList<>(0);
        } else {

            return null;
        }
    }

    /**
     * Same rules as getValue, applied to the old value.
     */
    public String getOldValue() {

        if (oldValue == null) {

            return null;
        }
        if (oldValue.toString().length() == 0) {

            return null;
        }

        String result = null;
        if (fieldType != null && fieldType == CFType.REFERENCE_TO_LIST) {

            if (!(oldValue instanceof String)) {

                ArrayList<Integer> arrayList = (ArrayList<Integer>) oldValue;
                result = Arrays.toString(arrayList.toArray());
            }
        }

        return result != null ? result : oldValue.toString();
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public Object getValueAsObject() {

        return value;
    }

    public Object getOldValueAsObject() {

        return oldValue;
    }

    public void setValue(String value) {

        this.value = value;
    }

    public void setValue(ArrayList<Integer> value) {

        this.value = value;
    }

    public void setOldValue(String oldValue) {

        this.oldValue = oldValue;
    }

    public void setOldValue(ArrayList<Integer> oldValue) {

        this.oldValue = oldValue;
    }

    /**
     * Does nothing unless the type is REFERENCE_TO_LIST. A JSON string value is parsed and
     * replaced by a list, so "[1,2]" plus 5 stores the list [1, 2, 5]. A list value is appended to
     * in place, and duplicates are not checked.
     */
    public void addToValue(int instanceId) {

        if (fieldType != null && fieldType == CFType.REFERENCE_TO_LIST) {

            if (value == null || value.toString().isEmpty()) {

                value = new ArrayList<>(1);
            }
            // if looks like json string
            ArrayList<Integer> values;
            if (value instanceof String) {

                Integer[] rtlValues = Converter.fromJSON(Integer[].class, value.toString());
                values = new ArrayList<Integer>(Arrays.asList(rtlValues));
            } else
                values = (ArrayList<Integer>) value;

            values.add(instanceId);
            setValue(values);
        }
    }

    /**
     * Parses the default JSON, appends the entry and stores the re-serialized JSON. It does not
     * check whether the id is already present.
     */
    public void addToDefaultValue(ReferenceToListValue referenceToListValue) {

        if (fieldType != null && fieldType == CFType.REFERENCE_TO_LIST) {

            ArrayList<ReferenceToListValue> values;
            if (!TextUtils.isEmpty(getDefaultValue())) {

                ReferenceToListValue[] valInMass = Converter.fromJSON(ReferenceToListValue[].class, getDefaultValue());
                values = new ArrayList<>(valInMass.length + 1);
                for (ReferenceToListValue rtl : valInMass) {

                    values.add(rtl);
                }

                values.add(referenceToListValue);

            } else {

                values = new ArrayList<>(1);
                values.add(referenceToListValue);
            }

            setDefaultValue(Converter.toJSON(values));
        }
    }

    /**
     * Drops every entry whose id matches, so duplicates go too. An empty default becomes the JSON
     * of an empty list.
     */
    public void removeFromDefaultValue(int instanceId) {

        if (fieldType != null && fieldType == CFType.REFERENCE_TO_LIST) {

            ArrayList<ReferenceToListValue> values = new ArrayList<>(0);
            if (!TextUtils.isEmpty(getDefaultValue())) {

                ReferenceToListValue[] valInMass = Converter.fromJSON(ReferenceToListValue[].class, getDefaultValue());
                values = new ArrayList<>(Math.max(valInMass.length - 1, 0));
                for (ReferenceToListValue rtl : valInMass) {
                    if (rtl.id != instanceId) {
                        values.add(rtl);
                    }
                }
            }

            setDefaultValue(Converter.toJSON(values));
        }
    }

    public void setDefaultValue(String defaultValue) {

        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setData(List<CustomFillParameterData> data) {

        this.data = data;
    }

    public List<CustomFillParameterData> getData() {
        return this.data;
    }

    public CFType getType() {

        if (fieldType == null) {
            fieldType = CFType.UNKNOWN;
        }
        return fieldType;
    }

    public void setFieldType(CFType type) {
        this.fieldType = type;
    }

    /**
     * Copies references, so both objects share the same value list and data list afterwards.
     */
    public void update(CustomFillParameter field) {

        id = field.id;
        alias = field.alias;
        defaultValue = field.defaultValue;
        fieldType = field.fieldType;
        value = field.value;
        oldValue = field.oldValue;
        data = field.data;
    }

    /**
     * Keeps the current value as the old one. data becomes an immutable empty list, so adding to
     * getData() afterwards throws UnsupportedOperationException.
     */
    public void clear() {

        oldValue = value;
        value = null;
        defaultValue = "";
        data = Collections.emptyList();
    }

    /**
     * The order of writes must match readExternal exactly. A null alias is written as an empty
     * string and a null type as UNKNOWN, so both read back non-null.
     */
    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {

        oos.writeInt(this.id);
        oos.writeUTF(this.alias != null ? this.alias : "");
        // null values are written as a marker string
        SerializationUtils.writeUTF(oos, this.defaultValue != null ? this.defaultValue : NULL_VALUE);
        oos.writeObject(this.fieldType != null ? this.fieldType : CFType.UNKNOWN);

        // REFERENCE_TO_LIST values go through writeObject, so a list keeps its type. Other types
        // are flattened to strings, so any non-string value reads back as its toString form.
        if (this.fieldType == CFType.REFERENCE_TO_LIST) {

            oos.writeObject(this.value != null ? this.value : NULL_VALUE);
            oos.writeObject(this.oldValue != null ? this.oldValue : NULL_VALUE);
        } else {

            SerializationUtils.writeUTF(oos, this.value != null ? this.value.toString() : NULL_VALUE);
            SerializationUtils.writeUTF(oos, this.oldValue != null ? this.oldValue.toString() : NULL_VALUE);
        }

        oos.writeObject(this.data != null ? this.data : new ArrayList<>(0));
    }

    /**
     * Reads fields in the order writeExternal wrote them. The data list is copied into a new
     * ArrayList, so it is mutable even if clear had stored an immutable one.
     */
    @Override
    public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {

        this.id = ois.readInt();
        this.alias = ois.readUTF();

        String rawDef = SerializationUtils.readUTF(ois);
        this.defaultValue = rawDef.equals(NULL_VALUE) ? null : rawDef;
        this.fieldType = (CFType) ois.readObject();

        if (this.fieldType == CFType.REFERENCE_TO_LIST) {

            this.value = readObject(ois);
            this.oldValue = readObject(ois);
        } else {

            String rawVal = SerializationUtils.readUTF(ois);
            this.value = rawVal.equals(NULL_VALUE) ? null : rawVal;
            rawVal = SerializationUtils.readUTF(ois);
            this.oldValue = rawVal.equals(NULL_VALUE) ? null : rawVal;
        }

        this.data = new ArrayList<CustomFillParameterData>((List) ois.readObject());
    }

    /**
     * @return String value of all fields of this object
     */
    @Override
    public String toString() {

        String v = this.value == null ? NULL_VALUE : this.value.toString();
        String o = this.oldValue == null ? NULL_VALUE : this.oldValue.toString();
        String d = this.defaultValue == null ? NULL_VALUE : this.defaultValue;
        String dv = this.data != null ? Converter.toJSON(this.data) : NULL_VALUE;

        if (this.fieldType != null) {

            // Prints only the first three characters of the type's string form as a short tag.
            return String.format(Locale.US, "%d %s %s: %s o: %s d: %s data: %s", this.id, this.alias, this.fieldType.toString().substring(0, 3), v, o, d, dv);
        } else {

            return String.format(Locale.US, "%d %s: %s o: %s d: %s data: %s", this.id, this.alias, v, o, d, dv);
        }
    }

    /**
     * Checks that two CustomFillParameter objects are equal or not
     */
    @Override
    public boolean equals(final Object that) {

        if (that == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a CustomFillParameter. The
        // field-by-field comparison is left to CustomFillParameterEqualsBuilder.
        if (that.getClass() != CustomFillParameter.class) {
            return false;
        }

        final CustomFillParameter obj = (CustomFillParameter) that;
        return new CustomFillParameterEqualsBuilder(this, obj).equals();
    }

    @Override
    public int hashCode() {

        return getId();
    }

    /**
     * Used for REFERENCE_TO_LIST values, which writeExternal wrote as objects; the marker string
     * maps back to null.
     */
    private Object readObject(ObjectInput ois) throws ClassNotFoundException, IOException {

        Object res = ois.readObject();
        return res.equals(NULL_VALUE) ? null : res;
    }
}
