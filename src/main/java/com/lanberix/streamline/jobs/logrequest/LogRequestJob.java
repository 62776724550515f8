/*
 * Contract for a job that handles log requests from the server.
 */
package com.lanberix.streamline.jobs.logrequest;

public interface LogRequestJob {
    void execute();
}
