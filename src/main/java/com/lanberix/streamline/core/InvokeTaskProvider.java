package com.lanberix.streamline.core;

/**
 * Interface for implementing scheduled actions
 */
public interface InvokeTaskProvider {

    /**
     * Performs the scheduled action
     */
    void perform();
}
