/*
 * Stores one old-catalogue product both as a Gson-parsed JSON object and as an ORMLite row, and
 * feeds it to the autocomplete adapter. The main string is the name, the extra string is the
 * number, and the visual string joins both. Equality and hashing use only id, the table's key
 * column, so two copies of a product with different names still count as equal.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.flex.FlexObjectType;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.utils.Constants;

/**
 * A product of the old inventory catalogue, synced under "body" of the products reply and kept per
 * user for the bar-code autocomplete (searched by name and number).
 */
@DatabaseTable(tableName = "inventoryoldproductelement")
public class InventoryOldProductElement extends UserDependency implements AutoCompleteAdapter.AutoCompletable {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_TYPE = "type";

    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(id = true, columnName = KEY_ID)
    private String id;

    @Expose
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_NUMBER)
    @DatabaseField(columnName = KEY_NUMBER)
    private String number;

    /**
     * The object type name, e.g. "loose_item" (see FlexObjectType).
     */
    @Expose
    @SerializedName(KEY_TYPE)
    @DatabaseField(columnName = KEY_TYPE)
    private String type;

    public InventoryOldProductElement() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A null type gives false without calling FlexObjectType.getType.
     */
    public boolean isLooseItem() {
        return type != null && FlexObjectType.getType(type) == FlexObjectType.LOOSE_ITEM;
    }

    @Override
    public String getMainString() {
        return name;
    }

    @Override
    public String[] getAdditionalStrings() {
        // A null number gives the shared empty array rather than an array holding null.
        return number != null ? new String[]{number} : Constants.ZERO_LENGTH_STRING_ARRAY;
    }

    @Override
    public int getResourceId() {
        return 0;
    }

    @Override
    public String getVisualString() {
        // For name "Drill" and number "A12" this gives "Drill (A12)"; with no number it gives only
        // the name, which may itself be null.
        return number != null ? String.format("%s (%s)", name, number) : name;
    }

    @Override
    public boolean equals(Object other) {
        // Two elements whose ids are both null are equal, since Objects.equals(null, null) is
        // true.
        return other instanceof InventoryOldProductElement && java.util.Objects.equals(((InventoryOldProductElement) other).id, id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with the null-safe comparison in
        // equals.
        return id != null ? id.hashCode() : 0;
    }
}
