/*
 * Describes a list layout that ORMLite stores in table customlayout and Gson maps by the KEY_
 * names: a grid of cells and its width, grouping, a content sort and field alignment.
 * filterCondition is stored in the database but has no @Expose; it holds the sort in use, which
 * resetCustomFilter seeds from contentSort and the layout sort getters and setters read and
 * change. clone copies enough that editing the clone's filter sort leaves the original's filter
 * untouched.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.ext.Align;
import com.lanberix.streamline.co_core.ext.FilterCondition;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.ext.SortCondition;
import com.lanberix.streamline.co_core.field.CFBase;

import java.util.ArrayList;

@DatabaseTable(tableName = "customlayout")
public class CustomLayout extends CustomObjectDependency implements Cloneable {

    public static final String KEY_NAME = "name";
    public static final String KEY_CELLS = "grid";
    public static final String KEY_GRID_WIDTH = "grid_width";
    public static final String KEY_GROUP_BY = "group_by";
    public static final String KEY_IS_GROUPED = "is_grouped";
    public static final String KEY_SORT_CONDITION = "sort";
    public static final String KEY_CUSTOM_FILTER = "custom_filter";
    public static final String KEY_FIELDS_ALIGNMENT = "fields_alignment";

    @Expose
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    public String name;

    @Expose
    @SerializedName(KEY_GRID_WIDTH)
    @DatabaseField(columnName = KEY_GRID_WIDTH)
    public int gridWidth;

    @Expose
    @SerializedName(KEY_CELLS)
    @DatabaseField(columnName = KEY_CELLS, dataType = DataType.SERIALIZABLE)
    public ArrayList<LayoutCell> cells;

    @Expose
    @SerializedName(KEY_GROUP_BY)
    @DatabaseField(columnName = KEY_GROUP_BY)
    public int groupBy;

    @Expose
    @SerializedName(KEY_IS_GROUPED)
    @DatabaseField(columnName = KEY_IS_GROUPED)
    public boolean isGrouped;

    @Expose
    @SerializedName(KEY_SORT_CONDITION)
    @DatabaseField(columnName = KEY_SORT_CONDITION, dataType = DataType.SERIALIZABLE)
    public SortCondition contentSort = new SortCondition();

    /**
     * Given a value here so the sort accessors below can be used right after construction.
     */
    @DatabaseField(columnName = KEY_CUSTOM_FILTER, dataType = DataType.SERIALIZABLE)
    public FilterCondition filterCondition = new FilterCondition();

    @Expose
    @SerializedName(KEY_FIELDS_ALIGNMENT)
    @DatabaseField(columnName = KEY_FIELDS_ALIGNMENT)
    public Align fieldsAlignment;

    public void resetCustomFilter() {
        // A null contentSort is replaced first, so it is non-null afterwards; the new
        // FilterCondition also drops any previous filter type and keyword.
        if(contentSort == null) {
            contentSort = new SortCondition();
        }

        this.filterCondition = new FilterCondition();
        // Assigns a copy of the field object that contentSort holds, so setSortingFieldID
        // leaves contentSort's field id alone.
        this.filterCondition.sortCondition.direction = contentSort.direction;
        this.filterCondition.sortCondition.field = copyOf(contentSort.field);
    }

    /**
     * Null stays null; otherwise a new CFBase built from the given one.
     */
    private static CFBase copyOf(CFBase field) {
        return field == null ? null : new CFBase(field);
    }

    public LayoutSortOrder getLayoutOrder() {
        return filterCondition.sortCondition.direction;
    }

    public int getLayoutSortingFieldID() {
        // Requires the filter sort to have a field; after resetCustomFilter it is null whenever
        // contentSort.field was null.
        return filterCondition.sortCondition.field.getId();
    }

    public void setLayoutSortDirection(LayoutSortOrder direction) {
        this.filterCondition.sortCondition.direction = direction;
    }

    public void setSortingFieldID(int id) {
        // Changes the id on the filter's own field copy; contentSort and any clone keep theirs.
        this.filterCondition.sortCondition.field.setId(id);
    }

    @Override
    public CustomLayout clone() {
        try {
            CustomLayout result = (CustomLayout) super.clone();

            // The cell list is new, but its LayoutCell objects are shared with the original.
            if (cells != null) {
                result.cells = new ArrayList<>(cells);
            }

            // contentSort is shared, not copied, so changes to its direction or field show in both
            // layouts.
            if (contentSort != null) {
                result.contentSort = contentSort;
            }

            if (filterCondition != null) {
                // Rebuilt field by field so the clone's sort direction and field can change
                // without touching the original's filter.
                result.filterCondition = new FilterCondition();
                result.filterCondition.type = filterCondition.type;
                result.filterCondition.keyWord = filterCondition.keyWord;
                result.filterCondition.sortCondition.direction = filterCondition.sortCondition.direction;
                result.filterCondition.sortCondition.field = copyOf(filterCondition.sortCondition.field);
            }

            return result;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Clone not supported", e);
        }
    }
}
