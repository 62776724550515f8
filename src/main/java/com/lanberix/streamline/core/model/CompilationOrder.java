/*
 * Stores a compilation as a row in the compilation table, adding a parent template reference and a
 * list of actions to the id and hash it inherits. The actions are kept in one serialized column,
 * which goes through each CompilationAction's Externalizable methods. Of the fields declared here,
 * only the actions are written to JSON; the parent is only read from it.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "compilation")
public class CompilationOrder extends CompilationHead implements Externalizable {
    public static final String KEY_ACTIONS = "actions",
            KEY_TEMPLATE_PARENT = "parent";

    /**
     * As a foreign field without auto refresh, only the parent's id is loaded from the row; its
     * other fields stay unfilled until refreshed.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_TEMPLATE_PARENT)
    @DatabaseField(columnName = KEY_TEMPLATE_PARENT, foreign = true, foreignAutoRefresh = false)
    protected Template parent;

    @Expose
    @SerializedName(KEY_ACTIONS)
    @DatabaseField(columnName = KEY_ACTIONS, dataType = DataType.SERIALIZABLE)
    protected ArrayList<CompilationAction> compilationActions = new ArrayList<>(0);

    /**
     * Getters and Setters
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public List<CompilationAction> getCompilationActions() {
        // Returns the live list, so changes made by the caller alter this order directly.
        return compilationActions;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setCompilationActions(List<CompilationAction> actions) {
        // A null or empty argument leaves the current actions in place instead of clearing them.
        if (actions == null || actions.isEmpty()) {
            return;
        }
        // Copies the list so later changes to the caller's list do not reach this order.
        this.compilationActions = new ArrayList<>(actions);
    }

    public TemplateBase getParent() {
        return parent;
    }

    public void setParent(TemplateBase parent) {
        // Keeps only the parent's id and hash in a new Template with an empty list; a null parent
        // throws NullPointerException.
        this.parent = new Template(parent.id, parent.hash, Collections.EMPTY_LIST);
    }

    /**
     * @return Constructed String representation of this object
     */
    @Override
    public String toString() {
        return "CompilationOrder{" +
                "actions count=" + getCompilationActions() +
                ", parent=" + (parent == null ? "null" : parent.toString()) +
                "}";
    }
}
