/*
 * Contract for a job that works through queued log requests.
 */
package com.lanberix.streamline.jobs.lrqueue;

public interface LogRequestQueueJob {
    void execute();
}
