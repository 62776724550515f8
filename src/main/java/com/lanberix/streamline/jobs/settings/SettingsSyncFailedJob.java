/*
 * Contract for the job that re-runs settings sync, through execute.
 */
package com.lanberix.streamline.jobs.settings;

public interface SettingsSyncFailedJob{
    void execute();
}
