/*
 * Contract for a job that syncs custom instances.
 */
package com.lanberix.streamline.jobs.cisync;

public interface CustomInstanceSyncJob {
    void execute();
}
