package com.lanberix.streamline.co_core.ext.core_assignment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Value of a connector graph field (its JSON text): the items of the graph as a flat list whose
 * parent_id builds the tree root, middle, end, and the links between end items.
 */
public class ConnectorGraphValue {

    @Expose
    @SerializedName("items")
    private ArrayList<GraphItem> items = new ArrayList<>();

    @Expose
    @SerializedName("links")
    private ArrayList<LinkItem> links = new ArrayList<>();

    private transient boolean parentsResolved;

    public ArrayList<LinkItem> getLinks() {
        if (links == null) links = new ArrayList<>();
        return links;
    }

    public void setLinks(ArrayList<LinkItem> links) {
        this.links = links;
    }

    private ArrayList<GraphItem> items() {
        if (items == null) items = new ArrayList<>();
        if (!parentsResolved) {
            for (GraphItem item : items) {
                item.parentItem = item.parentId == null ? null : find(item.parentId);
            }
            parentsResolved = true;
        }
        return items;
    }

    private GraphItem find(String id) {
        for (GraphItem item : items) {
            if (id.equals(item.id)) return item;
        }
        return null;
    }

    public GraphItem findItemById(String id) {
        if (id == null) return null;
        items();
        return find(id);
    }

    /**
     * A new list of the items without a parent.
     */
    public List<GraphItem> getRootItems() {
        List<GraphItem> result = new ArrayList<>();
        for (GraphItem item : items()) {
            if (item.parentItem == null) result.add(item);
        }
        return result;
    }

    private boolean hasChildren(GraphItem parent) {
        for (GraphItem item : items()) {
            if (item.parentItem == parent) return true;
        }
        return false;
    }

    /**
     * A new list of the children of the item that have children of their own.
     */
    public ArrayList<GraphItem> getMidItemsFor(GraphItem parent) {
        ArrayList<GraphItem> result = new ArrayList<>();
        for (GraphItem item : items()) {
            if (item.parentItem == parent && hasChildren(item)) result.add(item);
        }
        return result;
    }

    /**
     * A new list of the children of the item that have no children: the ends links attach to.
     */
    public ArrayList<GraphItem> getEndItemsFor(GraphItem parent) {
        ArrayList<GraphItem> result = new ArrayList<>();
        for (GraphItem item : items()) {
            if (item.parentItem == parent && !hasChildren(item)) result.add(item);
        }
        return result;
    }

    /**
     * True when the item or one of its parents is collapsed, so the item has no view.
     */
    public boolean isCollapsed(GraphItem item) {
        items();
        for (GraphItem each = item; each != null; each = each.parentItem) {
            if (Boolean.TRUE.equals(each.collapsed)) return true;
        }
        return false;
    }

    public boolean isLinked(GraphItem item) {
        for (LinkItem link : getLinks()) {
            if (item.id != null && (item.id.equals(link.from) || item.id.equals(link.to))) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    /**
     * Both values have the same links, in any order and either direction.
     */
    public boolean isSameByLinks(ConnectorGraphValue other) {
        if (other == null) return false;
        List<LinkItem> mine = getLinks();
        List<LinkItem> theirs = other.getLinks();
        if (mine.size() != theirs.size()) return false;
        for (LinkItem link : mine) {
            boolean found = false;
            for (LinkItem each : theirs) {
                if (link.connectsSame(each)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Every item has the same collapsed flag in both values.
     */
    public boolean isCollapsingStateSame(ConnectorGraphValue other) {
        if (other == null) return false;
        for (GraphItem item : items()) {
            GraphItem same = other.findItemById(item.id);
            Boolean theirs = same == null ? null : same.collapsed;
            if (item.collapsed == null ? theirs != null : !item.collapsed.equals(theirs)) return false;
        }
        return true;
    }
}
