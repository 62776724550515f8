/*
 * Pairs an index with a top value and writes them as two ints, index first, which readExternal
 * must read back in that same order.
 */
package com.lanberix.streamline.core.entity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ListViewPosition implements Externalizable {

    public int index;
    public int top;

    public ListViewPosition() {
        // public no-arg constructor required by Externalizable
    }

    public ListViewPosition(int index, int top) {
        this.index = index;
        this.top = top;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        this.index = objectInput.readInt();
        this.top = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(index);
        objectOutput.writeInt(top);
    }
}
