/*
 * Remembers the selected pager page and, for each page index, the scroll position of that page's
 * list. Both are written through Externalizable in a fixed order: the int position first, then the
 * sparse array.
 */
package com.lanberix.streamline.core.entity;

import com.lanberix.streamline.utils.SerializableSparseArray;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PagesStateHolder implements Externalizable {
    public int viewPagePosition;
    private SerializableSparseArray listPositions = new SerializableSparseArray<>();

    /**
     * An existing entry is updated in place, so the stored object keeps its identity; only a page
     * seen for the first time gets a new entry.
     */
    public void saveListPosition(int index, int firstVisiblePosition, int childTop) {
        ListViewPosition position = (ListViewPosition) listPositions.get(index);
        if (position == null) {
            listPositions.put(index, new ListViewPosition(firstVisiblePosition, childTop));
        } else {
            position.index = firstVisiblePosition;
            position.top = childTop;
        }
    }

    /**
     * A page with nothing saved gets a fresh (0, 0) position that is not put into the array, so
     * changes made to it are not kept.
     */
    public ListViewPosition getListViewPositionForPage(int pageIndex) {
        ListViewPosition result = (ListViewPosition) listPositions.get(pageIndex);
        if (result == null) {
            result = new ListViewPosition(0, 0);
        }
        return result;
    }

    /**
     * Must read in the same order writeExternal writes, or the int and the object would be
     * misread.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        viewPagePosition = in.readInt();
        listPositions = (SerializableSparseArray) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(viewPagePosition);
        out.writeObject(listPositions);
    }

}
