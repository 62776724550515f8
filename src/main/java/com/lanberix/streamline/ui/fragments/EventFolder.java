/*
 * Wraps a FlexFolder and its saved list position as a navigation panel item, with Externalizable
 * serialization of both parts.
 */
package com.lanberix.streamline.ui.fragments;

import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.ui.widget.NavigationPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EventFolder implements NavigationPanel.Item, Externalizable {

    public FlexFolder flexFolder;
    public AdapterViewPosition adapterViewPosition;

    /**
     * Externalizable deserialization needs this public no-argument constructor before readExternal
     * fills the fields.
     */
    public EventFolder(){}

    public EventFolder(FlexFolder flexFolder) {
        // Starts with a new AdapterViewPosition when no saved position is given.
        this(flexFolder, new AdapterViewPosition());
    }

    public EventFolder(FlexFolder flexFolder, AdapterViewPosition adapterViewPosition) {
        this.flexFolder = flexFolder;
        this.adapterViewPosition = adapterViewPosition;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Reads the two objects in the order writeExternal writes them.
        flexFolder = (FlexFolder) objectInput.readObject();
        adapterViewPosition = (AdapterViewPosition) objectInput.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(flexFolder);
        objectOutput.writeObject(adapterViewPosition);
    }

    @Override
    public String getTitle() {
        // The title is the folder's name, so flexFolder must be set.
        return flexFolder.getName();
    }
}
