package com.lanberix.streamline.co.delegates;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;

import java.util.List;

/**
 * Syncs a custom object's visible views by kind: map, calendar and grid views.
 */
public interface VisibleViewsSynchroniser {
    void syncMapViews(String server, CustomObject co);

    List<CustomInstance> syncCalendarViews(String server, CustomObject co);

    /**
     * Sync grid views.
     *
     * @param serverName server name
     * @param customObject customObject
     * @return sync result
     */
    List<CustomInstance> syncGridViews(String serverName, CustomObject customObject);

    /**
     * Sync grid views.
     *
     * @param server server name
     * @param customObject customObject
     * @param conditions filter conditions sent with the request
     * @return sync result
     */
    List<CustomInstance> syncGridViews(String server, CustomObject customObject, String conditions);

    void scheduleSyncAllVisibleViews(String server, int coId);

    void sync(String server, int coId, int viewId, CustomInstance instance);

    /**
     * Same as the overload above but with the id of a view to skip. Both only schedule the sync and return
     * nothing.
     */
    void scheduleSyncAllVisibleViews(String server, int coId, int ignoreView);
}
