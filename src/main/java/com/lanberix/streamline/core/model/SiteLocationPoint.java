/*
 * Adds a set of cell identifiers to LocationPoint. Gson writes the set under "cgi", and the
 * Externalizable methods write it after the parent's fields, using a size prefix.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.utils.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashSet;

@DatabaseTable(tableName = "sitelocationpoint")
public class SiteLocationPoint extends LocationPoint implements Externalizable {

    @Expose
    @SerializedName("cgi")
    protected HashSet<String> cell;

    public SiteLocationPoint() {
        super();
        // Starts with an empty set, so getCell and readExternal can add to it without a null
        // check.
        cell = new HashSet<>(3);
    }

    @Override
    public String toString() {
        return Converter.toJSON(this);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // An empty HashSet hashes to 0, so every point without cells hashes to 0 whatever its
        // parent hash.
        result *= cell.hashCode();
        return result;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The count is written first, and the set only when it is non-empty; readExternal reads
        // the object only when the count is above 0, so both sides must keep this order.
        out.writeInt(cell.size());
        if (!cell.isEmpty()) {
            out.writeObject(cell);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        int cSize = in.readInt();
        if (cSize > 0) {
            // Adds to the existing set instead of replacing it.
            cell.addAll((Collection<String>) in.readObject());
        }
    }

    public HashSet<String> getCell() {
        return cell;
    }
}
