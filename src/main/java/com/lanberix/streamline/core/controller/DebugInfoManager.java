/*
 * Declares one call that posts a timed delay under a category and action.
 */
package com.lanberix.streamline.core.controller;

public interface DebugInfoManager {

    void postStopwatch(String category, String action, long delay);
}
