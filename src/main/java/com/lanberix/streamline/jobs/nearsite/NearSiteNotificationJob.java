/*
 * Single-method contract for running one near-site job check.
 */
package com.lanberix.streamline.jobs.nearsite;

public interface NearSiteNotificationJob {
    void execute();
}
