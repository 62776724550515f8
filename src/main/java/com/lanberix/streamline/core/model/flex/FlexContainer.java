/*
 * Operations for an object that holds an ordered list of flex items, supporting append, bulk
 * append, positional insert and a content getter.
 */
package com.lanberix.streamline.core.model.flex;

import java.util.List;

public interface FlexContainer {
    void add(FlexBase object);

    void addAll(List<FlexBase> objects);

    void insert(int position, FlexBase object);

    List<FlexBase> getContent();
}
