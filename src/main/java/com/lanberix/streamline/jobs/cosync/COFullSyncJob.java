/*
 * Contract for a job that runs a full background custom-object sync.
 */
package com.lanberix.streamline.jobs.cosync;

public interface COFullSyncJob {
    void execute();
}
