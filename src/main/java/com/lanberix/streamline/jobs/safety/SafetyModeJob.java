/*
 * Single-method contract for running one safety mode pass.
 */
package com.lanberix.streamline.jobs.safety;

public interface SafetyModeJob {
    void execute();
}
