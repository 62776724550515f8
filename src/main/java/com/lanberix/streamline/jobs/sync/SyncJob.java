/*
 * Contract for the background event sync job, run through execute.
 */
package com.lanberix.streamline.jobs.sync;

public interface SyncJob{
    void execute();
}
