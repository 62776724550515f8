/*
 * Extends OfflineRequestWatcher with keeping Request objects, sending the kept ones, and stopping.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.net.json.Request;

public interface OfflineProvider extends OfflineRequestWatcher{

    void keepRequest(Request request);

    void sendKeptRequests();

    void stopWork();
}
