/*
 * Carries one resource's update state for a server: the resource, its sync stage, and a message
 * the constructor leaves null for later setting.
 */
package com.lanberix.streamline.core.controller.listener.entity;

import com.lanberix.streamline.core.entity.Resource;

public class ResourceUpdateStatus {

    public String server;
    public String message;
    public Resource resource;
    public SyncStatus syncStatus;

    public ResourceUpdateStatus(String server, Resource resource, SyncStatus syncStatus) {
        this.server = server;
        this.resource = resource;
        this.syncStatus = syncStatus;
    }
}
