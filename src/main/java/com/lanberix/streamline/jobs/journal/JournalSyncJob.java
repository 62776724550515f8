/*
 * Contract for a job that syncs journal data when executed.
 */
package com.lanberix.streamline.jobs.journal;

public interface JournalSyncJob {
    void execute();
}
