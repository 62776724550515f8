/*
 * Declares the lookup of calendar items for unsynchronized records within a date period.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.streamline.co_core.CustomCalendarViewItem;

import java.util.Date;
import java.util.List;

public interface CalendarRecordsRetriever {
    List<CustomCalendarViewItem> findNotSynchronized(String host, int coId, int viewId, Date first, Date last);
}
