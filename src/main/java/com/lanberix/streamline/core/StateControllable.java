package com.lanberix.streamline.core;

/**
 * Helper for implementing objects that can be saved and restored
 */
public interface StateControllable {

    /**
     * Makes logic for restoring data from corresponding caching entity
     */
    void restoreState();

    /**
     * Makes logic for saving object to corresponding caching entity
     */
    void saveState();
}
