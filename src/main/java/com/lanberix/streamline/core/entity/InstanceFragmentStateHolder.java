/*
 * Keeps a fragment's last saved group and each group's list position, and writes them through
 * Externalizable as a string followed by the map.
 */
package com.lanberix.streamline.core.entity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class InstanceFragmentStateHolder implements Externalizable {

    /*
     * Last saved group for the fragment
     */
    public String lastSavedGroup;

    /*
     * List view positions on the current screen, keyed by group
     */
    private HashMap<String, ListViewPosition> listPositions = new HashMap<>(3);

    /**
     * An existing entry is updated in place, so a ListViewPosition already handed out by
     * getListViewPositionForGroup sees the new values.
     */
    public void saveListPosition(String group, int position, int top) {
        ListViewPosition currentPosition = listPositions.get(group);

        if (currentPosition == null) {
            listPositions.put(group, new ListViewPosition(position, top));

        } else {
            currentPosition.index = position;
            currentPosition.top = top;

        }
    }

    public ListViewPosition getListViewPositionForGroup(String group) {
        ListViewPosition listViewPosition = listPositions.get(group);

        // An unknown group gets a fresh (0, 0) position that is not stored, so changes made to it
        // are lost.
        if (listViewPosition == null) {
            listViewPosition = new ListViewPosition(0, 0);
        }

        return listViewPosition;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Reads in the order writeExternal writes; a null group was written as "", so it comes
        // back as "" rather than null.
        this.lastSavedGroup = objectInput.readUTF();
        this.listPositions = (HashMap<String, ListViewPosition>) objectInput.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.lastSavedGroup == null ? "" : this.lastSavedGroup);
        objectOutput.writeObject(this.listPositions);
    }
}
