package com.lanberix.streamline.core.controller;

/**
 * Helper interface that enables to sync providers hash data before sync all data
 */
public interface HashStateProvider extends SyncStateProvider {

    /**
     * Saves current object state as hash
     */
    @Override
    void saveState();

    /**
     * Restores current object from saved hash
     */
    @Override
    void restoreState();
}
