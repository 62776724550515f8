package com.lanberix.streamline.co_core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The filter panel's sort choice (setSortingFieldID) works on the custom filter; a reset brings
 * back the layout's own sort.
 */
public class CustomLayoutTest {

    @Test
    public void resetAfterChoosingAnotherSortFieldRestoresTheLayoutSort() {
        CustomLayout layout = new CustomLayout();
        layout.contentSort.field.setId(11);

        layout.resetCustomFilter();
        layout.setSortingFieldID(12);
        layout.resetCustomFilter();

        assertEquals(11, layout.getLayoutSortingFieldID());
        assertEquals(11, layout.contentSort.field.getId());
    }
}
