/*
 * Lets a SparseArray go through Java serialization by writing its entries by hand. writeObject
 * stores the entry count, then each key and value in index order, and readObject reads them back
 * in that same order and puts them. SparseArray itself is not Serializable, so its no-arg
 * constructor runs on deserialization and readObject starts from an empty array.
 */
package com.lanberix.streamline.utils;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseArray that Java serialization can write: keys and values are written as pairs (values
 * must be Serializable).
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    public SerializableSparseArray() {
        super();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int size = size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeInt(keyAt(i));
            out.writeObject(valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            E value = (E) in.readObject();
            put(key, value);
        }
    }
}
