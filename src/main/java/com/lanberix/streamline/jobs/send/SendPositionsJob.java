/*
 * Contract for a background job run through its single execute method.
 */
package com.lanberix.streamline.jobs.send;

public interface SendPositionsJob{
    void execute();
}
