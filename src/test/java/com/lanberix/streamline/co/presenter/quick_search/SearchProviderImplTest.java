/*
 * Robolectric test that SearchProviderImpl.filterByQuery keeps only the record whose label text
 * contains the query, from two records whose single layout cell is a label without a field.
 */
package com.lanberix.streamline.co.presenter.quick_search;

import static org.junit.Assert.assertEquals;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Quick search in the reference pickers (SearchProviderImpl.filterByQuery) over records whose
 * layout has a label cell, a cell without a field.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderImplTest {

    @Test
    public void recordsWithALabelCellAreFilteredByQuery() {
        SearchProviderImpl search = new SearchProviderImpl(LoggerFactory.getLogger(SearchProviderImplTest.class), new RecordsCacheImpl());
        RecordItem pump = record(101, "Pump station");
        RecordItem valve = record(102, "Valve 7");

        // The query is lower case while the label is Pump station, so the match is expected to
        // ignore case, and Valve 7 must drop out.
        List<RecordItem> found = search.filterByQuery(Arrays.asList(pump, valve), "pump");

        assertEquals(Collections.singletonList(pump), found);
    }

    private static RecordItem record(int id, String label) {
        // A LABEL cell with a display name and no field; the model is an empty CustomObject, and
        // the instance is on model 1 with the given id.
        LayoutCell cell = new LayoutCell();
        cell.type = LayoutCellVisibilityType.LABEL;
        cell.displayName = label;
        return new RecordItem(new CustomObject(), new CustomInstance("server", 1, id), Collections.singletonList(cell));
    }
}
