/*
 * Single-method contract for running one resource sync pass.
 */
package com.lanberix.streamline.jobs.resource;

public interface ResourceSyncJob {
    void execute();
}
