/*
 * Three sync stages, from waiting through in progress to completed.
 */
package com.lanberix.streamline.core.controller.listener.entity;

public enum SyncStatus {
    WAITING_FOR_SYNC,
    SYNC_IN_PROGRESS,
    SYNC_COMPLETED
}
