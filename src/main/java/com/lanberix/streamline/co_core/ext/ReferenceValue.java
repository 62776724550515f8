/*
 * Holds a reference entry: id, class id, alias, fill parameters and name, mapped both to database
 * columns through ORMLite and to JSON through Gson. It serves as a variant item for the variant
 * dialog, as an autocomplete entry and as a fill-parameter holder. The name is returned as value,
 * visual and main string. It converts to a CustomInstance with time zero, and equality and hash go
 * by id only.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferenceValue implements VariantDialogFragment.VariantGroup.VariantItem,
        AutoCompleteAdapter.AutoCompletable, CustomFillParameterHolder {

    public static final String KEY_ID = "id";
    public static final String KEY_DYNAMIC = "dynamic";
    public static final String KEY_NAME = "name";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_CO_ALIAS = "co_alias";


    @DatabaseField(columnName = "id")
    @SerializedName(KEY_ID)
    @Expose
    public int id;

    @DatabaseField(columnName = "co_id")
    @SerializedName(KEY_CO_ID)
    @Expose
    public Integer coId;

    @DatabaseField(columnName = "dynamic")
    @SerializedName(KEY_DYNAMIC)
    @Expose
    public List<CustomFillParameter> dynamic;

    @DatabaseField(columnName = "co_alias")
    @SerializedName(KEY_CO_ALIAS)
    @Expose
    public String coAlias;

    @DatabaseField(columnName = "name")
    @SerializedName(KEY_NAME)
    @Expose
    public String name;

    /**
     * Starts with an empty parameter list, while the other constructors take the holder's list.
     */
    public ReferenceValue() {
        dynamic = new ArrayList<>();
    }

    /**
     * Uses the instance's own class id as coId.
     */
    public ReferenceValue(CustomInstance value, String visualString) {
        this(value.getCoID(), value, visualString);
    }

    /**
     * Copies id and parameters from the holder. coAlias is left null.
     */
    public ReferenceValue(int coId, CustomFillParameterHolder parameterHolder, String visualString) {
        this.id = parameterHolder.getID();
        this.coId = coId;
        this.dynamic = parameterHolder.getFillParameters();
        this.name = visualString;
    }

    /**
     * Time is fixed at 0L because this type has no time field; status is NOT_DEFINED and the name
     * becomes the server-generated name.
     */
    public CustomInstance toCustomInstance(String owner, int coId) {
        CustomInstance instance = new CustomInstance(owner, coId, this.id, 0L, this.dynamic, InstanceStatuses.NOT_DEFINED);
        instance.setServerGeneratedName(name);
        return instance;
    }

    @Override
    public String getValueFromString() {
        return name;
    }

    @Override
    public int getVariantId() {
        return id;
    }

    /**
     * A reference value has no sub-variants, so an empty list is returned.
     */
    @Override
    public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getSubVariants() {
        return Collections.emptyList();
    }

    /**
     * coId is a boxed Integer and may be null, as after the no-argument constructor. Returning 0
     * in that case avoids unboxing null.
     */
    @Override
    public int getResourceId() {
        return coId != null ? coId : 0;
    }

    @Override
    public String getVisualString() {
        return name;
    }

    @Override
    public String getMainString() {
        return name;
    }

    /**
     * There are no additional strings, so the shared empty array is returned.
     */
    @Override
    public String[] getAdditionalStrings() {
        return Constants.ZERO_LENGTH_STRING_ARRAY;
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Compares through that.getID(), which returns id, so only ids matter; hashCode returns the id
     * to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ReferenceValue))
            return false;
        ReferenceValue that = (ReferenceValue) o;
        return this.id == that.getID();
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public List<CustomFillParameter> getFillParameters() {
        return dynamic;
    }

    @Override
    public void setFillParameters(ArrayList<CustomFillParameter> fillParameters) {
        this.dynamic = fillParameters;
    }
}
