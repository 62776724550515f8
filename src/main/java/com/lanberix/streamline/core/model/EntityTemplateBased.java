/*
 * Keeps two sets of dynamic parameters for a template-based entity, one received from the server
 * and one of local changes, both stored as serialized columns. addFlexDynamic first removes any
 * local entry with the same id, which keeps a single local entry per id when entries are added
 * that way. getMergedDynamicParameters adds the local entries to a HashSet before the server ones;
 * since HashSet.add keeps an element already present, the local entry wins whenever FlexDynamic
 * equality treats two entries as equal.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.flex.FlexDynamic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base for all {@link Template} based entities
 */
@DatabaseTable(tableName = "entitytemplatebased")
public class EntityTemplateBased extends UserDependency {
    public static final String KEY_DYNAMIC_PARAMETERS = "dynamic",
            KEY_DYNAMIC_CHANGED = "dynamic_changed";
    /**
     * Set of dynamic parameters, stored on the server
     */
    @Expose(serialize = false)
    @SerializedName(KEY_DYNAMIC_PARAMETERS)
    @DatabaseField(columnName = KEY_DYNAMIC_PARAMETERS, dataType = DataType.SERIALIZABLE)
    protected HashSet<FlexDynamic> serverDynamicParameters = new HashSet<>();
    /**
     * List of locally changed dynamic parameters
     */
    @DatabaseField(columnName = KEY_DYNAMIC_CHANGED, dataType = DataType.SERIALIZABLE)
    protected ArrayList<FlexDynamic> localDynamicParameters = new ArrayList<>();
    protected Template template;

    public Collection<FlexDynamic> getDynamicParametersFromServer() {
        // The view wraps the current set; setDynamicFromServer replaces that set, so a view taken
        // earlier keeps showing the old entries.
        return Collections.unmodifiableSet(serverDynamicParameters);
    }

    public boolean containsServerDynamicWithId(String id) {
        // Linear scan that stops at the first match and returns false on an empty set; an entry
        // with a null id throws NullPointerException.
        for (FlexDynamic dynamic : serverDynamicParameters) {
            if (dynamic.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public List<FlexDynamic> getDynamicParametersFromLocal() {
        return Collections.unmodifiableList(localDynamicParameters);
    }

    public Set<FlexDynamic> getMergedDynamicParameters() {
        final Set<FlexDynamic> merged = new HashSet<>();
        for (FlexDynamic dynamic : localDynamicParameters) {
            merged.add(dynamic);
        }
        for (FlexDynamic dynamic : serverDynamicParameters) {
            merged.add(dynamic);
        }
        return merged;
    }

    public void setDynamicFromServer(Collection<FlexDynamic> dynamic) {
        // Copies into a new set, so entries that are equal collapse into one; a null collection
        // throws NullPointerException.
        this.serverDynamicParameters = new HashSet<>(dynamic);
    }

    public void setDynamicChanged(Collection<FlexDynamic> dynamic) {
        // Copies into a new list, keeping the given order and any duplicates.
        this.localDynamicParameters = new ArrayList<>(dynamic);
    }

    public void cancelParameter(FlexDynamic parameter) {
        cancelParameter(parameter.getId());
    }

    public void cancelParameter(String parameterId) {
        // The iterator's own remove is used so the list can shrink during the loop without
        // ConcurrentModificationException.
        final Iterator<FlexDynamic> changesIterator = localDynamicParameters.iterator();

        while (changesIterator.hasNext()) {
            FlexDynamic toTest = changesIterator.next();
            if (toTest.getId().equals(parameterId)) {
                changesIterator.remove();
                // Stops after the first match, so only one local entry with that id is removed.
                break;
            }
        }
    }

    public void addFlexDynamic(FlexDynamic parameter) {
        // Removing first makes this a replace: with a local entry of id x, adding another entry of
        // id x leaves just the new one, at the end of the list.
        cancelParameter(parameter);
        localDynamicParameters.add(parameter);
    }

    /**
     * Getters and setters
     */
    public void setTemplate(Template template) {
        this.template = template;
    }

    public Template getTemplate() {
        return this.template;
    }
}
