/*
 * Holds a filter type, a keyword and a sort condition, starting as SKIP with an empty keyword and
 * a new sort condition, and saves them by Java externalization.
 */
package com.lanberix.streamline.co_core.ext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FilterCondition implements Externalizable {

    public SortCondition sortCondition = new SortCondition();
    public String        keyWord       = "";
    public FilterType    type          = FilterType.SKIP;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The type is stored by enum name, so renaming a FilterType constant makes valueOf fail on
        // data written earlier.
        out.writeUTF(type.name());
        out.writeUTF(keyWord);
        out.writeObject(sortCondition);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in write order: type name, keyword, sort condition.
        String filterType = in.readUTF();
        type = FilterType.valueOf(filterType);
        keyWord = in.readUTF();
        sortCondition = (SortCondition) in.readObject();
    }

}
