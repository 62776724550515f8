/*
 * Folder node (type SET) in a flex form tree, holding an ordered list of child items. Most queries
 * walk that tree depth-first, recursing into each child that reports SET, which must therefore be
 * a FlexFolder. These queries answer whether editable mandatory items are filled, count mandatory
 * leaves and search names or types. Children change only through add, addAll, insert, setContent
 * and remove, because getContent returns a read-only view. Java externalization keeps only the id,
 * and the inventory and changeName flags are plain markers kept for callers.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.widget.NavigationPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FlexFolder extends FlexBase implements FlexContainer, NavigationPanel.Item, Externalizable {
    public static final String KEY_CONTENT = "objects";

    @SerializedName(KEY_CONTENT)
    @Expose
    protected ArrayList<FlexBase> content;

    private boolean inventoryGroup;
    private boolean inventoryObject;
    private boolean inventoryProperty;
    private boolean inventorySlot;
    private boolean changeName;

    public FlexFolder() {
        changeName = false;
        content = new ArrayList<>();
    }

    /**
     * True as soon as any one direct child is empty, not only when all are; a folder with no
     * children is not empty.
     */
    @Override
    public boolean isEmpty() {
        for (FlexBase flexBase : content) {
            if (flexBase.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FlexType getType() {
        return FlexType.SET;
    }

    /**
     * Only a leaf that is empty, editable and mandatory makes the folder unfilled. Locked, NA or
     * hidden empty items are ignored, and a folder with no children counts as filled.
     */
    public boolean isFilled() {
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                // Any child that reports SET must be a FlexFolder or this cast throws
                // ClassCastException; the same holds for every recursive method below.
                FlexFolder data = (FlexFolder) flexBase;
                if (!data.isFilled())
                    return false;
            } else if (flexBase.isEmpty() && flexBase.isEditAvailable() && flexBase.isMandatory()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only leaves are tested for mandatory; a sub-folder's own mandatory flag, which defaults to
     * true, is never consulted.
     */
    public boolean hasMandatoryObjects() {
        boolean result = false;
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder data = (FlexFolder) flexBase;
                if (data.hasMandatoryObjects()) {
                    return true;
                }
            } else if (flexBase.isMandatory()) {
                return true;
            }
        }
        return result;
    }

    /**
     * Returns true whenever the folder has at least one child, and false only for an empty folder;
     * the hidden flag is not consulted.
     */
    public boolean hasVisibleObjects() {
        boolean result = false;
        if (content.iterator().hasNext()) {
            FlexBase flexBase = content.iterator().next();
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder data = (FlexFolder) flexBase;
                if (data.hasVisibleObjects()) {
                    return true;
                }
            }
            return true;
        }
        return result;
    }

    /**
     * Counts mandatory leaves at every depth; for example, two mandatory leaves plus a sub-folder
     * holding one mandatory and one optional leaf give 3.
     */
    public int getMandatoryObjectsCount() {
        int result = 0;
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder data = (FlexFolder) flexBase;
                result += data.getMandatoryObjectsCount();
            } else if (flexBase.isMandatory()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Uses the same leaf test as isFilled, returning false for the first empty, editable,
     * mandatory leaf at any depth.
     */
    public boolean allMandatoryObjectsFilled() {
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder data = (FlexFolder) flexBase;
                if (!data.allMandatoryObjectsFilled()) {
                    return false;
                }
            } else if (flexBase.isMandatory() && flexBase.isEditAvailable() && flexBase.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive substring match against the names of folders and leaves alike, so every
     * child name must be non-null. An empty text matches any folder with at least one child.
     */
    public boolean hasObjectsWithText(String text) {
        boolean result = false;
        for (FlexBase flexBase : content) {
            String name = flexBase.getName().toLowerCase();
            if (name.contains(text.toLowerCase())) {
                return true;
            }
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder data = (FlexFolder) flexBase;
                if (data.hasObjectsWithText(text)) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Folders are never compared themselves, so asking for SET always returns false.
     */
    public boolean hasObjectsWithType(FlexType type) {
        boolean result = false;
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder data = (FlexFolder) flexBase;
                if (data.hasObjectsWithType(type)) {
                    return true;
                }
            } else {
                if (flexBase.getType() == type)
                    return true;
            }
        }
        return result;
    }

    /**
     * A null or empty list is ignored and the current children are kept, so this cannot be used to
     * clear the folder. Otherwise the elements are copied into the folder's own list.
     */
    public void setContent(List<FlexBase> flexBases) {
        if (flexBases == null || flexBases.isEmpty()) {
            return;
        }
        content.clear();
        content.addAll(flexBases);
    }

    /**
     * Copies only id and name; the copy has no children and default flags.
     */
    public FlexFolder cloneHeader() {
        FlexFolder result = new FlexFolder();
        result.setId(id);
        result.setName(name);
        return result;
    }

    @Override
    public void add(FlexBase object) {
        content.add(object);
    }

    @Override
    public void addAll(List<FlexBase> objects) {
        if (objects == null || objects.isEmpty())
            return;
        content.addAll(objects);
    }

    public void setInventorySlot(boolean inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    public void setInventoryProperty(boolean inventoryProperty) {
        this.inventoryProperty = inventoryProperty;
    }

    @Override
    public void insert(int position, FlexBase object) {
        // ArrayList.add throws IndexOutOfBoundsException unless 0 <= position <= size.
        content.add(position, object);
    }

    @Override
    public List<FlexBase> getContent() {
        // Read-only live view: later changes through add or remove show up in it, but callers
        // cannot modify it.
        return Collections.unmodifiableList(content);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    public boolean isInventoryProperty() {
        return inventoryProperty;
    }

    /**
     * Matches by id rather than by reference and removes only the first direct child found,
     * without searching sub-folders. Children's ids must be non-null for equals to be called.
     */
    public void remove(FlexBase flexBase) {
        Iterator<FlexBase> iter = content.iterator();
        while (iter.hasNext()) {
            FlexBase flexBaseNow = iter.next();
            if (flexBaseNow.getId().equals(flexBase.getId())) {
                iter.remove();
                break;
            }
        }
    }

    public boolean isInventorySlot() {
        return inventorySlot;
    }

    public boolean isInventoryObject() {
        return inventoryObject;
    }

    public boolean isInventoryGroup() {
        return inventoryGroup;
    }

    public boolean isChangeName() {
        return changeName;
    }

    public void setInventoryObject(boolean inventoryObject) {
        this.inventoryObject = inventoryObject;
    }

    public void setInventoryGroup(boolean inventoryGroup) {
        this.inventoryGroup = inventoryGroup;
    }

    public void setChangeName(boolean changeName) {
        this.changeName = changeName;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Only the id comes back; the public no-arg constructor runs first, so content is empty
        // and the flags keep their defaults.
        id = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(id);
    }
}
