package com.lanberix.streamline.core.controller.presenter;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.entity.Resource;

import java.util.List;

public interface SyncResourcesProvider {

    /**
     * Statuses are classified by comparing their icon to these ids, so each of the three must stay
     * distinct. The in-progress one is an animation resource, not a drawable.
     */
    public final static int ICON_IN_PROGRESS = R.anim.spinner_small;

    public final static int ICON_COMPLETED = R.drawable.ic_status_small_done;

    public final static int ICON_WAITING = R.drawable.ic_status_small_waiting;

    /**
     * Return sync resources statuses for show on UI.
     *
     * @return The List of sync resources statuses
     */
    List<ResourceStatus> getResourcesForShow();

    /**
     * Return string sync statuses from all sync resources statuses.
     *
     * @return The status of sync.
     */
    String getStatus();

    int getStatusIcon();

    void clear();

    /**
     * Loads persisted statuses; if nothing is stored, the current in-memory state is kept.
     */
    void restoreState();

    boolean isBeingSynchronised(String server, Resource resource);

    void initialize();

}
