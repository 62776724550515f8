/*
 * Describes one form of a custom object: its identity, flags, ordering, field list, tab layout,
 * and linked flexible, related and reference-to-list items. Each list and the data visual are
 * stored as serialized blobs in the customform table and are filled from JSON by Gson. The lookup
 * methods scan these lists. makeFilledForm orders a caller's fields by the form's field ids, and
 * the find methods return the first matching entry or null. tabs, order, condition and dataVisual
 * start as null, so code reaching them must allow for that.
 */
package com.lanberix.streamline.co_core.form;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomObjectDependency;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.ReferenceToListFormItem;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CField;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "customform")
public class CustomForm extends CustomObjectDependency {

    public static final String KEY_HASH = "hash";
    //Form name
    public static final String KEY_NAME = "name";
    public static final String KEY_VISUALIZATION = "visualization";
    //Is form readonly?
    public static final String KEY_READ_ONLY = "read_only";
    //Is form should needed show progress
    public static final String KEY_SHOW_PROGRESS = "show_progress";
    public static final String KEY_ORDER = "order";
    public static final String KEY_CONDITION = "condition";



    public static final String KEY_FLEXIBLE = "flexible";
    public static final String KEY_RELATED = "related";
    public static final String KEY_REFERENCE_TO_LIST = "reference_to_list";
    public static final String KEY_FIELDS = "fields";

    //Data visual
    public static final String KEY_DATA_VISUAL = "data_visual";

    @Expose
    @SerializedName(KEY_HASH)
    @DatabaseField(columnName = KEY_HASH)
    public String hash;

    @Expose
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    public String name;

    @Expose
    @SerializedName(KEY_SHOW_PROGRESS)
    @DatabaseField(columnName = KEY_SHOW_PROGRESS)
    public boolean showProgress;

    @Expose
    @SerializedName(KEY_READ_ONLY)
    @DatabaseField(columnName = KEY_READ_ONLY)
    public boolean readOnly;

    @Expose
    @SerializedName(KEY_FLEXIBLE)
    @DatabaseField(columnName = KEY_FLEXIBLE, dataType = DataType.SERIALIZABLE)
    public ArrayList<CustomFlexibleItem> flexibleList;

    @Expose
    @SerializedName(KEY_RELATED)
    @DatabaseField(columnName = KEY_RELATED, dataType = DataType.SERIALIZABLE)
    public ArrayList<CustomRelatedItem> relatedList;

    @Expose
    @SerializedName(KEY_REFERENCE_TO_LIST)
    @DatabaseField(columnName = KEY_REFERENCE_TO_LIST, dataType = DataType.SERIALIZABLE)
    public ArrayList<ReferenceToListFormItem> referenceToList;

    @Expose
    @SerializedName(KEY_VISUALIZATION)
    @DatabaseField(columnName = KEY_VISUALIZATION, dataType = DataType.SERIALIZABLE)
    public ArrayList<CustomFormTab> tabs;

    @Expose
    @SerializedName(KEY_ORDER)
    @DatabaseField(columnName = KEY_ORDER)
    public Integer order;

    @Expose
    @SerializedName(KEY_CONDITION)
    @DatabaseField(columnName = KEY_CONDITION)
    public String condition;

    @Expose
    @SerializedName(KEY_FIELDS)
    @DatabaseField(columnName = KEY_FIELDS, dataType = DataType.SERIALIZABLE)
    public ArrayList<CFBase> fields;

    @Expose
    @SerializedName(KEY_DATA_VISUAL)
    @DatabaseField(columnName = KEY_DATA_VISUAL, dataType = DataType.SERIALIZABLE)
    public DataVisualItem dataVisual;


    /**
     * Uses -1 as the id until a real one is set.
     */
    public CustomForm() {
        this(-1);
    }

    public CustomForm(int id) {
        super();

        setId(id);
        // These four lists are created here, so a freshly built form has non-null fields,
        // flexibleList, relatedList and referenceToList.
        flexibleList = new ArrayList<>(2);
        relatedList = new ArrayList<>(2);
        referenceToList = new ArrayList<>(2);
        fields = new ArrayList<>(10);
    }

    /**
     * Copies into the existing list instead of swapping references, then trims its capacity; the
     * argument must not be null.
     */
    public void setFields(List<CFBase> fields) {
        this.fields.clear();
        this.fields.addAll(fields);
        this.fields.trimToSize();
    }

    /**
     * Returns the entries of allFields whose ids appear in this form, in the form's own field
     * order. For example, form ids [3, 1] against allFields with ids [1, 2, 3] give [3, 1]. Ids
     * with no match are skipped.
     */
    public List<CField> makeFilledForm(List<CField> allFields) {
        List<CField> filledFieldList = new ArrayList<>(fields.size());
        for (CFBase cFBase : fields) {
            CField field = CollectionUtils.find(allFields, COPredicates.fieldById(cFBase.getId()));
            if(field!=null) {
                filledFieldList.add(field);
            }
        }
        //If no form field matched - return all fields
        if (filledFieldList.size() == 0) {
            return allFields;
        }
        return filledFieldList;
    }

    /**
     * True when any base entry in fields carries this id.
     */
    public boolean containsField(final int fieldId) {
        return CollectionUtils.find(fields, COPredicates.cfieldBaseById(fieldId))!=null;
    }

    public ReferenceToListFormItem findReferenceToListFormItem(final int toListID) {
        // A null list is treated like no match and returns null.
        if (referenceToList == null) {
            return null;
        }
        return CollectionUtils.find(referenceToList, COPredicates.rtlFormItemsByFieldId(toListID));
    }

    public CustomRelatedItem findRelatedItem(final long itemId) {
        // Compares each related item's id directly with itemId; the first match wins, and null is
        // returned if there is none.
        return CollectionUtils.find(relatedList, item -> item.id == itemId);
    }

    /**
     * Searches only the top-level columns of each tab, in tab order, and returns the first whose
     * alias equals the argument. Subcolumns are not searched, and a column with a null alias never
     * matches.
     */
    public CustomFormColumn findColumn(final String alias) {
        if (tabs == null || tabs.isEmpty()) {
            return null;
        }
        for (CustomFormTab tab : tabs) {
            for (CustomFormColumn customFormColumn : tab.columns) {
                if (customFormColumn.alias != null && customFormColumn.alias.equals(alias)) {
                    return customFormColumn;
                }
            }
        }
        return null;
    }

    public CustomFlexibleItem getFlexibleItem(final long objectId) {
        // Skips null items and items without an id before the comparison unboxes the id; the first
        // match wins.
        return CollectionUtils.find(this.flexibleList, item -> item != null && item.getId() != null && item.getId() == objectId);
    }

}
