/*
 * Plain data holder for one tracked activity: its id, title, icon path and order, optional start
 * and end times, and optional child activities.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import java.util.Date;
import java.util.List;

public class ActivityTrackerItem {
    public int id;
    public String title;
    public String parentActivity;
    public Date startTime;
    public Date endTime;
    public String iconServerRelativePath;
    public int order;
    public List<ActivityTrackerItem> subItems;

    boolean withSubActivities() {
        return subItems != null && !subItems.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the id, so an adapter's remove matches an item regardless of its
        // title or times.
        ActivityTrackerItem item = (ActivityTrackerItem) obj;
        return this.id == item.id;
    }

    @Override
    public String toString() {
        return  String.format("Tracker item, id: %s, title: %s, start: %s, end: %s", id, title, startTime, endTime);
    }
}
