/*
 * Contract for a job that restarts media transfers when executed.
 */
package com.lanberix.streamline.jobs.media;

public interface RestartMediaJob {
    void execute();
}
