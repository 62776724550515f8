/*
 * Contract for a job that runs one auto-save pass.
 */
package com.lanberix.streamline.jobs.autosave;

public interface AutoSaveJob {
    void execute();
}
