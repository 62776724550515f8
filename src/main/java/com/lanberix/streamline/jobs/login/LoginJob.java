/*
 * Contract for a job that starts background sync tied to login.
 */
package com.lanberix.streamline.jobs.login;

public interface LoginJob {
    void execute();
}
