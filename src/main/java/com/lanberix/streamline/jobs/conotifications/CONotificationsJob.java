/*
 * Contract for a job that runs a custom-object notification sync when executed.
 */
package com.lanberix.streamline.jobs.conotifications;

public interface CONotificationsJob {
    void execute();
}
