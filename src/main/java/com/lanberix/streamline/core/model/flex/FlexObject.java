/*
 * Holds an identified object with a mutable list of flex attributes. A transient flag records
 * whether an attribute was deleted since the list was last replaced or cleared.
 * hasOrHadAnyAttribute combines the live list with that flag, so an object whose attributes were
 * all deleted still reports having had some. Lookups and value changes act on the first attribute
 * of a type, and most of them throw NoSuchElementException instead of returning null when nothing
 * matches. Equality and hashing use only id, so id must be set before either is used.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class FlexObject implements Serializable {

    static final long serialVersionUID = -1056261119989155119L;

    public static final String KEY_ID = "id";
    public static final String KEY_ATTRIBUTES = "attributes";

    @Expose
    @SerializedName(KEY_ID)
    protected String id;

    @Expose
    @SerializedName(KEY_ATTRIBUTES)
    protected List<FlexAttribute> attributes;

    /**
     * Being transient, this flag is dropped by serialization and reads back as false.
     * deleteAttribute sets it, and replacing or clearing the list resets it.
     */
    private transient boolean hadAttributeWhichWasRemoved;

    public List<FlexAttribute> getAttributes() {
        // A null list is exposed as an immutable empty list, so inserts must go through
        // addAttribute. A non-null list is returned live, so changes made through it show up here.
        if (attributes == null) {
            return Collections.emptyList();
        }
        return attributes;
    }

    public void setAttributes(List<FlexAttribute> attributes) {
        setAttributesEx(attributes, false);
    }

    public void setAttributesEx(List<FlexAttribute> attributes, boolean needRemove) {
        // A non-empty input is copied into a new LinkedList, so later changes to the caller's list
        // do not reach this object. A null or empty input is ignored unless needRemove is true, in
        // which case the current list is emptied in place.
        if (attributes != null && !attributes.isEmpty()) {
            this.attributes = new LinkedList<>(attributes);
            hadAttributeWhichWasRemoved = false;
        } else if (needRemove) {
            if (this.attributes != null) {
                this.attributes.clear();
            }
            hadAttributeWhichWasRemoved = false;
        }
    }

    public void addAttribute(FlexAttributeType ft) {
        addAttribute(new FlexAttribute(ft));
    }

    public void addAttribute(FlexAttribute flexItem) {
        if (attributes == null) {
            attributes = new LinkedList<>();
        }
        attributes.add(flexItem);
    }

    public boolean hasAnyAttribute() {
        return attributes != null && !attributes.isEmpty();
    }

    public boolean hasOrHadAnyAttribute() {
        return hasAnyAttribute() || hadAttributeWhichWasRemoved;
    }

    protected boolean isHadAttributeWhichWasRemoved() {
        return hadAttributeWhichWasRemoved;
    }

    protected void setHadAttributeWhichWasRemoved(boolean hadAttributeWhichWasRemoved) {
        this.hadAttributeWhichWasRemoved = hadAttributeWhichWasRemoved;
    }

    public boolean hasAttribute(FlexAttributeType attr) {
        if (!hasAnyAttribute()) {
            return false;
        }

        for (FlexAttribute a : getAttributes()) {
            if (attr == a.getType()) {
                return true;
            }
        }

        return false;
    }

    public void deleteAttributeIfPresented(FlexAttributeType attr) {
        if (hasAttribute(attr)) {
            deleteAttribute(attr);
        }
    }

    public void deleteAttribute(FlexAttributeType attr) {
        if (!hasAnyAttribute()) {
            throw new IllegalArgumentException("Attempt delete attribute in empty list");
        }

        boolean wasItemDeleted = false;
        // Walks the live list and removes every attribute of the type, not just the first. Removal
        // goes through the iterator so the loop does not fail with a
        // ConcurrentModificationException.
        for (Iterator<FlexAttribute> it = getAttributes().iterator(); it.hasNext();) {
            FlexAttribute item = it.next();
            if (attr == item.getType()) {
                wasItemDeleted = true;
                it.remove();
                hadAttributeWhichWasRemoved = true;
            }
        }

        // Throws when nothing matched, so deleteAttributeIfPresented is the call to use when
        // absence is acceptable.
        if (!wasItemDeleted) {
            throw new NoSuchElementException("Attempt remove attribute which not exist");
        }
    }

    public void removeAllAttributes() {

        // Does nothing when there are no attributes and none was removed. Otherwise it empties the
        // list and clears the removal flag.
        if (hasOrHadAnyAttribute()) {
            if (this.attributes != null) {
                this.attributes.clear();
            }
            hadAttributeWhichWasRemoved = false;
        }
    }

    public FlexAttribute getAttributeByType(FlexAttributeType type) {
        if (hasAnyAttribute()) {
            for (FlexAttribute fa : getAttributes()) {
                if (type == fa.getType()) {
                    return fa;
                }
            }
        }

        throw new NoSuchElementException("Attempt take attribute which not found");
    }

    public List<FlexAttribute> getAttributesByType(FlexAttributeType type) {
        List<FlexAttribute> result = new ArrayList<>();

        if (hasAnyAttribute()) {
            for (FlexAttribute fa : getAttributes()) {
                if (type == fa.getType()) {
                    result.add(fa);
                }
            }
        } else {
            // Unlike getAttributeByType, a non-empty list with no match returns an empty result;
            // only an object with no attributes at all throws.
            throw new NoSuchElementException("Attempt take attribute which not found");
        }

        return result;
    }

    public void changeAttributeValue(FlexAttributeType type, String value) {
        if (hasAnyAttribute()) {
            for (FlexAttribute fa : getAttributes()) {
                if (type == fa.getType()) {
                    // Only the first attribute of the type receives the value; later ones of the
                    // same type keep theirs.
                    fa.setValue(value);
                    return;
                }
            }
        }

        throw new NoSuchElementException("Attempt set value for attribute which not found");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when id is null, and equals has the same requirement.
        int result = id.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FlexObject)) {
            return false;
        }

        FlexObject that = (FlexObject) o;

        if (!id.equals(that.id)) {
            return false;
        }

        return true;
    }
}
