package com.lanberix.streamline.core.controller;

/**
 * General interface for all providers that start background synchronizations
 */
public interface BackgroundAction {

    /**
     * Starts provider background synchronization
     */
    void startBackgroundAction();
}
