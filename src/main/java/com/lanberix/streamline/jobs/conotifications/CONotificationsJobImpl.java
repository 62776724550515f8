/*
 * Each execute builds a fresh BY_INTERVAL notification sync task and calls its run method
 * directly, on the caller's thread.
 */
package com.lanberix.streamline.jobs.conotifications;

import com.lanberix.streamline.co_core.notification.CONotificationsSyncTask;

public class CONotificationsJobImpl implements CONotificationsJob {

    @Override
    public void execute() {
        CONotificationsSyncTask coNotificationsSyncTask = new CONotificationsSyncTask(CONotificationsSyncTask.Type.BY_INTERVAL);
        coNotificationsSyncTask.run();
    }
}
