/*
 * Holds a list's first visible item index and that row's top offset, and serializes both as two
 * ints through Externalizable, written and read in the same order: position first, then top.
 */
package com.lanberix.streamline.ui.fragments;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Helper class for persistance of List View top scroll position;
 */
public class AdapterViewPosition implements Externalizable {

    public int firstVisiblePosition;
    public int top;

    /**
     * Externalizable needs this public no-argument constructor to create the object before
     * readExternal fills it; it starts at position 0 with offset 0.
     */
    public AdapterViewPosition() {
        this(0, 0);
    }

    public AdapterViewPosition(int firstVisiblePosition, int top) {
        this.firstVisiblePosition = firstVisiblePosition;
        this.top = top;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        firstVisiblePosition = input.readInt();
        top = input.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(firstVisiblePosition);
        output.writeInt(top);
    }
}
