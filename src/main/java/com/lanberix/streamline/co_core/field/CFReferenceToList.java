/*
 * Models a field whose value is a list of referenced record ids, stored as a text array such as
 * "[3, 7]". getValueBySpecifyType resolves the ids, and isEmpty, containsInValue,
 * getValueAsPartOfString and setDefaultValue all build on it. It reads the ids from the value
 * string when that string is a well-formed integer array. Otherwise it reads them from the default
 * value, which holds a JSON array of ReferenceToListValue entries. writeExternal and readExternal
 * append this class's fields after the superclass's fields, and both methods must use the same
 * order.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co_core.CustomFillParameterData;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.utils.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class CFReferenceToList extends CField implements Externalizable {

    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_VIEW_MC = "view_mc";
    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_VIEW_NAME = "view_name";
    public static final String KEY_QUALIFIER = "qualifier";
    public static final String KEY_DISPLAY_FORMAT = "display_format";

    @Expose
    @SerializedName(KEY_CO_ID)
    private int coID;

    @Expose
    @SerializedName(KEY_VIEW_ID)
    private int viewID;

    @Expose
    @SerializedName(KEY_VIEW_NAME)
    private String viewName = "";

    @Expose
    @SerializedName(KEY_DISPLAY_FORMAT)
    private String displayFormat = "";

    @Expose
    @SerializedName(KEY_QUALIFIER)
    private String qualifier = "";

    private List<CustomFillParameterData> data = new ArrayList<>(0);

    public CFReferenceToList() {
        super();
    }

    public CFReferenceToList(final CField toClone) {
        super(toClone);
    }

    @Override
    public CFType getType() {
        return CFType.REFERENCE_TO_LIST;
    }

    @Override
    public void setDefaultValue(final String defaultValue) {
        super.setDefaultValue(defaultValue);

        // After the default is stored, the resolved ids are written back as the value in
        // Arrays.toString form. For example, with an empty value and a default of [{"id":5,...}],
        // the value becomes "[5]". That form, with a comma and a space, still matches the regex in
        // getValueBySpecifyType.
        final Object specifiedValue = getValueBySpecifyType();
        if (specifiedValue != null) {
            setValue(Arrays.toString((int[])specifiedValue));
        }
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        final CFReferenceToList rtl = new CFReferenceToList(this);

        rtl.setCoID(getCoID());
        rtl.setViewID(getViewID());
        rtl.setViewName(getViewName());
        rtl.setDisplayFormat(getDisplayFormat());
        // setData stores the reference it is given, so the clone and the original share one data
        // list object.
        rtl.setQualifier(qualifier);
        rtl.setData(data);

        return rtl;
    }

    @Override
    public String getDefaultValue() {
        // A bare default such as {"id":5} becomes [{"id":5}] so it parses as a JSON array. A
        // default that contains either bracket anywhere is returned unchanged, and a null default
        // stays null.
        if (defaultValue != null && !defaultValue.contains("[") && !defaultValue.contains("]")) {
            return "[" + defaultValue + "]";
        }

        return defaultValue;
    }

    @Override
    public Object getValueBySpecifyType() {
        final String value = getValue();
        // Accepts "[]", "[4]", "[1,2]" and "[1,  2]". Rejects negatives, a space before a comma or
        // after "[", and a trailing comma.
        final String regex = "^\\[(([0-9]+,( )*)*[0-9]+)?\\]$";

        // A matching value always wins over the default. "[]" yields an empty int array here, not
        // null.
        if (!TextUtils.isEmpty(value) && value.matches(regex)) {
            final Integer[] list = Converter.fromJSON(Integer[].class, value);
            final int[] array = new int[list.length];
            for (int i = 0; i < list.length; i++) {
                array[i] = list[i];
            }
            return array;
        } else if (!TextUtils.isEmpty(defaultValue)) {
            // Arrays.asList is fixed-size, so the entries are copied into a LinkedList that the
            // filter can remove from.
            final List<ReferenceToListValue> rtlValues = new LinkedList<>(Arrays.asList(getReferenceToListValues(getDefaultValue())));
            // Keeps only entries with a nonzero id whose visual value is not "No Access".
            CollectionUtils.filter(rtlValues, (Predicate<ReferenceToListValue>) item -> item.id != 0 && !Objects.equals(item.visualValue, "No Access"));

            if (rtlValues.isEmpty()) {
                // When every entry is filtered out, the method returns null rather than an empty
                // array, and isEmpty treats both alike.
                return null;
            }

            final int[] result = new int[rtlValues.size()];
            for (int i = 0; i < rtlValues.size(); i++) {
                result[i] = rtlValues.get(i).id;
            }

            return result;
        }

        return null;
    }

    private ReferenceToListValue[] getReferenceToListValues(final String json) {
        try {
            return Converter.fromJSON(ReferenceToListValue[].class, json);
        } catch (final Exception e) {
            // Any parse failure gives an empty array, so a malformed default behaves like a
            // default with no entries.
            return new ReferenceToListValue[0];
        }
    }

    @Override
    public String getValueAsPartOfString(final String quoteCharacter) {
        // quoteCharacter is ignored. The ids come out unquoted as "[1, 2]", or as the bare word
        // null when nothing resolves.
        final Object specifiedValue = getValueBySpecifyType();
        if (specifiedValue == null) {
            return "null";
        }
        return Arrays.toString((int[])specifiedValue);
    }

    @Override
    public String getVisualValue() {
        // The visual text comes only from the default. A value string set directly is not
        // consulted here.
        if (TextUtils.isEmpty(defaultValue) || defaultValue.equals("[]")) {
            return super.getVisualValue();
        } else {
            // Unlike getValueBySpecifyType, this path does not filter, so entries with id 0 or "No
            // Access" are also joined. Entries "A" and "B" give "A, B", and an unparsable default
            // gives "".
            final ReferenceToListValue[] rtlValues = getReferenceToListValues(getDefaultValue());
            final StringBuilder visualValueBuilder = new StringBuilder();

            for (int i = 0; i < rtlValues.length; i++) {
                final ReferenceToListValue rtlValue = rtlValues[i];
                visualValueBuilder.append(rtlValue.visualValue);

                if (i < rtlValues.length - 1) {
                    visualValueBuilder.append(", ");
                }
            }

            return visualValueBuilder.toString();
        }
    }

    /**
     * Returns null for an empty default and an empty fixed-size list when parsing fails.
     */
    public List<ReferenceToListValue> getDefaultValueAsRTL() {
        if (!TextUtils.isEmpty(defaultValue)) {
            final ReferenceToListValue[] rtlValues = getReferenceToListValues(getDefaultValue());
            return Arrays.asList(rtlValues);
        }

        return null;
    }

    @Override
    public boolean isEmpty() {
        final int[] value = (int[]) getValueBySpecifyType();

        return (value == null || value.length == 0);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    public boolean containsInValue(final int instanceID) {
        final int[] checked = (int[]) getValueBySpecifyType();
        if (checked == null || checked.length == 0) {
            return false;
        }

        for (final int i : checked) {
            if (i == instanceID) {
                return true;
            }
        }

        return false;
    }

    public void setCoID(final int coID) {
        this.coID = coID;
    }

    public int getCoID() {
        return coID;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(final String displayFormat) {
        this.displayFormat = displayFormat;
    }

    public void setQualifier(final String qualifier) {
        this.qualifier = qualifier;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setData(final List<CustomFillParameterData> data) {
        this.data = data;
    }

    public List<CustomFillParameterData> getData() {
        return data;
    }

    /**
     * Assigns a new list instead of clearing the current one, so a list shared with a clone is
     * left intact.
     */
    public void clearData() {
        data = new ArrayList<>(0);
    }

    public int getViewID() {
        return viewID;
    }

    public void setViewID(final int viewID) {
        this.viewID = viewID;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(final String viewName) {
        this.viewName = viewName;
    }

    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        // The order is superclass, coID, viewID, viewName, displayFormat, qualifier, then data,
        // and readExternal reads back in exactly this order.
        super.writeExternal(objectOutput);

        objectOutput.writeInt(coID);
        objectOutput.writeInt(viewID);
        objectOutput.writeUTF(viewName);
        objectOutput.writeUTF(displayFormat);
        objectOutput.writeUTF(qualifier);

        final List<CustomFillParameterData> data = this.data;
        // A null list is written as an empty ArrayList, so the reader always receives a list
        // object.
        objectOutput.writeObject(data == null ? new ArrayList<CustomFillParameterData>(0) : data);
    }

    @Override
    public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);

        coID = objectInput.readInt();
        viewID = objectInput.readInt();
        viewName = objectInput.readUTF();
        displayFormat = objectInput.readUTF();
        qualifier = objectInput.readUTF();

        final Object obj = objectInput.readObject();
        // Anything that is not an ArrayList, including null, becomes a fresh empty list. The cast
        // is unchecked.
        if (obj instanceof ArrayList) {
            data = (ArrayList<CustomFillParameterData>) obj;
        } else {
            data = new ArrayList<>(0);
        }
    }
}
