/*
 * Contract for the job that checks for a newer app version.
 */
package com.lanberix.streamline.jobs.version;

public interface CheckNewVersionJob{
    void execute();
}
